/*
 * Fills a display-only list of bill numbers before an update-log record is shown. It reads the
 * bill entity referenced by billname and the bracketed id list stored in billids_tag, then queries
 * that entity's billno values. It writes them comma-joined to billnos_tag and resets the dirty
 * flag, so the derived value does not count as a user edit.
 */
package kd.bos.bal.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额表更新流水编辑插件。
 * <p>
 * Edit plugin.
 */
public class BalanceLogEdit extends AbstractBasePlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        loadBillNos();
        // Clears the change flag that the setValue in loadBillNos would otherwise leave set on a
        // freshly opened record.
        this.getModel().setDataChanged(false);
    }

    /**
     * 加载单据编号。
     */
    private void loadBillNos() {
        DynamicObject data = this.getModel().getDataEntity();
        // 单据
        DynamicObject bill = data.getDynamicObject("billname");
        if (bill == null) {
            return;
        }
        // 单据Id
        String idStr = data.getString("billids_tag");
        if (StringUtils.isBlank(idStr)) {
            return;
        }
        // Strips the brackets, so "[101,102]" becomes "101,102" and then ids 101 and 102; "[]"
        // becomes blank and stops here.
        idStr = idStr.replace("[", "").replace("]", "");
        if (StringUtils.isBlank(idStr)) {
            return;
        }
        String[] idStrs = idStr.split(",");
        List<Long> ids = new ArrayList<>(idStrs.length);
        for (String stringId : idStrs) {
            ids.add(Long.valueOf(stringId));
        }
        String billEntity = bill.getString("id");
        MainEntityType type = MetadataServiceHelper.getDataEntityType(billEntity);
        IDataEntityProperty billNo = type.findProperty("billno");

        // Entities without a billno field are skipped, leaving billnos_tag as it was.
        if (billNo != null) {
            // 查询单据编号
            QFilter fs = new QFilter("id", "in", ids);
            StringBuilder nos = new StringBuilder();
            try (DataSet billNos = QueryServiceHelper.queryDataSet("loadBillNos", billEntity, "billno",
                    fs.toArray(), null)) {
                int i = 0;
                for (Row row : billNos) {
                    // Puts a comma before every number but the first; the order follows the query
                    // result, and ids with no matching bill add nothing.
                    if (i++ != 0) {
                        nos.append(',');
                    }
                    nos.append(row.getString("billno"));
                }
            }
            this.getModel().setValue("billnos_tag", nos.toString());
        }
    }
}
