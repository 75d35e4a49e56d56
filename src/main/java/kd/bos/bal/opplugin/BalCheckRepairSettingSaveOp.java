/*
 * Validates the rule entries of a check-repair setting when it is saved, and fills in a default
 * number. An entry whose hasfilter is "A" must carry a recompute condition in billfs_tag. Every
 * other entry has billfs_tag cleared, so no stale condition is saved.
 */
package kd.bos.bal.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

public class BalCheckRepairSettingSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SettingSaveValidator());
    }

    private static class SettingSaveValidator extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] dataExts = getDataEntities();
            for (ExtendedDataEntity dataExt : dataExts) {
                checkData(dataExt);
            }
        }

        private void checkData(ExtendedDataEntity dataExt) {
            DynamicObject data = dataExt.getDataEntity();
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("ruleentry");
            String hasFilter = null;
            // The first "A" entry with a blank condition adds an error naming that rule and
            // returns. Later entries are then neither checked nor cleared, and "no" is not
            // defaulted.
            for (DynamicObject entry : entrys) {
                hasFilter = entry.getString("hasfilter");
                if (!"A".equals(hasFilter)) {
                    entry.set("billfs_tag", null);
                    continue;
                }
                if (StringUtils.isBlank(entry.getString("billfs_tag"))) {
                    String ruleNo = entry.getString("rule.number");
                    addErrorMessage(dataExt, ResManager.loadKDString("规则{0}，需设置重算条件。",
                            "BalCheckRepairSettingSaveOp_0", "bos-biz-balance", ruleNo));
                    return;
                }
            }

            // A blank "no" takes the value of bal.id; for example, a setting with no number and
            // bal.id 42 is saved with no "42".
            if (StringUtils.isBlank(data.getString("no"))) {
                data.set("no", data.getString("bal.id"));
            }
        }
    }
}
