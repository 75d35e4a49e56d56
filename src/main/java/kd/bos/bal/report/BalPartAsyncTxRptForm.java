/*
 * Report form logic that offers as db_s choices the databases of the OccDBInfo records matching
 * type 2. It limits the balancetb_s picker to the balName values of those records. Before each
 * query it packs the picked table id and the chosen databases into a BalPartAsyncTxRptParam. The
 * database list is read once per page and kept in the page cache, so the drop-down setup and every
 * later query use the same list.
 */
package kd.bos.bal.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.FormUtil;
import kd.bos.bal.common.OccDBInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class BalPartAsyncTxRptForm extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    private static final String FS_COL_BAL = "balancetb_s";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed so that beforeF7Select is called when the balancetb_s picker opens.
        FormUtil.addF7Listener(this, FS_COL_BAL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the drop-down when the form's data is first created; each option uses the database
        // key as both caption and value.
        initDBKeys();
    }

    private void initDBKeys() {
        List<ComboItem> combos = new ArrayList<>(16);
        String[] dbKeys = getDbKeys();
        for (String dbKey : dbKeys) {
            combos.add(new ComboItem(new LocaleString(dbKey), dbKey));
        }
        ComboEdit item = this.getView().getControl("db_s");
        item.setComboItems(combos);
    }

    private String[] getDbKeys() {
        //放到页面缓存里，避免每次重新查询
        String dbStrs = getPageCache().get("db_keys");
        // The first call queries the keys, caches them joined by commas and returns the array
        // directly; later calls rebuild the array from the cached string.
        if (dbStrs == null) {
            String[] dbkeys = getOccDBInfo().toArray(new String[0]);
            dbStrs = String.join(",", dbkeys);
            getPageCache().put("db_keys", dbStrs);
            return dbkeys;
        }
        // An empty cache entry means no keys were found. It is checked on its own because
        // "".split(",") yields one empty string, not an empty array.
        return "".equals(dbStrs) ? new String[0] : dbStrs.split(",");
    }

    private Collection<String> getOccDBInfo() {
        QFilter fs = new QFilter("type", "=", "2");
        Set<OccDBInfo> occInfos = BalUtil.getOccDBInfoWithBalDb(fs);
        // Collected into a set, so a database shared by several records appears only once.
        return occInfos.stream().map(v -> v.occDb).collect(Collectors.toSet());
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        BalPartAsyncTxRptParam param = new BalPartAsyncTxRptParam();
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObject entity = data.getDynamicObject(FS_COL_BAL);
        if (entity != null) {
            param.setBal(entity.getString("id"));
        }
        String dbs = data.getString("db_s");
        Set<String> dbSet = BalUtil.splitCombColToList(dbs);
        // With nothing picked in db_s the query covers every cached database; for example, an
        // empty selection with cached "a,b" sends ["a","b"].
        param.setDbKeys(dbSet.isEmpty() ? this.getDbKeys() : dbSet.toArray(new String[0]));
        // Stored under the parameter class's full name so that the query side can fetch it by that
        // same key.
        queryParam.getCustomParam().put(BalPartAsyncTxRptParam.class.getName(), param);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        switch (name) {
            case FS_COL_BAL:
                beforeSelectBal(event);
                break;
            default:
                break;
        }
    }

    private void beforeSelectBal(BeforeF7SelectEvent event) {
        QFilter fs = new QFilter("type", "=", "2");
        Set<OccDBInfo> occInfos = BalUtil.getOccDBInfo(fs);
        List<String> balNames = occInfos.stream().map(v -> v.balName).collect(Collectors.toList());
        // When no records match, a filter comparing 1 with 2 is used, which no row meets, so the
        // picker shows nothing instead of every table.
        FormUtil.addF7Filter(event, balNames.isEmpty() ? new QFilter("1", "=", 2)
                                                       : new QFilter("id", "in", balNames));
    }

}
