/*
 * Validates balance parameter configuration records at save time, and adjusts each record before
 * it is stored. The validator registered in onAddValidators handles the record with id 1 as the
 * system parameter. Every other record must reference a balance table, and that table's id becomes
 * the record's number.
 */
package kd.bos.bal.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 个性化参数配置
 */
public class BalConfigSave  extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BalConfigValidators());
    }

    private static class BalConfigValidators extends AbstractValidator {

        @Override
        public void validate() {
            ExtendedDataEntity[] extDatas = this.getDataEntities();

            for (ExtendedDataEntity extData : extDatas) {
                // Only id 1 takes this branch, and its bal is cleared, so the required-table check
                // below never applies to it.
                if (extData.getDataEntity().getLong("id") == 1) {
                    // 系统参数不需要校验，置空
                    extData.getDataEntity().set("bal", null);
                    // 系统参数标识
                    extData.getDataEntity().set("number", "SYS-PARAM");
                } else {
                    checkAndInitData(extData);
                }
            }
        }

        private void checkAndInitData(ExtendedDataEntity extData) {
            DynamicObject bal = extData.getDataEntity().getDynamicObject("bal");
            // A missing bal adds a fatal error. Otherwise number copies the table id, so two
            // configs on the same table get the same number.
            if (bal == null) {
                addFatalErrorMessage(extData, ResManager.loadKDString("个性化配置中余额表不能为空。",
                        "BalConfigSave_0", "bos-biz-balance"));
            } else {
                // 编码用余额表名
                extData.getDataEntity().set("number", bal.getString("id"));
            }

        }

    }
}
