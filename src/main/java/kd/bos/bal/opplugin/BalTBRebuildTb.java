/*
 * Before the transaction, rebuilds the balance table for each record. It reads number and
 * tablename, looks up the entity metadata by number, and calls BalSpTbUpgrade.upgradeTB with the
 * number, the table name and that type's DB route key.
 */
package kd.bos.bal.opplugin;

import kd.bos.bal.mservice.BalSpTbUpgrade;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class BalTBRebuildTb extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("tablename");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        if(datas == null) {
            return;
        }
        for(DynamicObject data : datas) {
            rebuildTb(data);
        }
    }

    private void rebuildTb(DynamicObject data) {
        String bal = data.getString("number");
        String balTb = data.getString("tablename");
        // If number or tablename is blank, the record is skipped with no error.
        if(StringUtils.isAnyBlank(bal, balTb)) {
            return;
        }

        MainEntityType type = MetadataServiceHelper.getDataEntityType(bal);
        // If no metadata is found for the number, the record is skipped as well.
        if(type == null) {
            return;
        }
        // The route key comes from the metadata, so the upgrade targets that entity's database.
        new BalSpTbUpgrade().upgradeTB(bal, balTb, type.getDBRouteKey());
    }

}
