/*
 * Lists up to 1000 key and id pairs from the column rollback table of the named balance table. The
 * list can be narrowed by key values and an id range. Each row is tagged with the table name in a
 * bal column.
 */
package kd.bos.bal.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询余额表列回退表中的记录，供手工还原。
 */
public class BalRecordRevertRpt extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object arg1) throws Throwable {

        final Map<String, Object> customParam = param.getCustomParam();

        String balName = (String) customParam.get("bal");
        // A missing or blank table name stops the query with a business error, because the
        // rollback table and the database route both come from it.
        if (StringUtils.isBlank(balName)) {
            throw new KDBizException(ResManager.loadKDString("余额表不能为空。", "BalRecordRevertRpt_0",
                    "bos-biz-balance"));
        }
        @SuppressWarnings("unchecked")
        final Set<String> keycols = (Set<String>) customParam.get("keycol");
        final BalanceTB bal = BalanceTB.getBalanceTB(balName);
        final DBRoute dbRoute = bal.getDbRoute();
        final String colBackTb = bal.getColBackTb();

        final String sql = "SELECT TOP 1000  FKEYCOL keycol,FID id FROM " + colBackTb;

        List<String> fsStr = new ArrayList<>(3);
        // A null or empty key set adds no key filter.
        if (keycols != null && keycols.isEmpty() == false) {

            final String keyFs = QFUtil.getIdsFilter(keycols, true);
            fsStr.add(" FKEYCOL " + keyFs);
        }
        final Long idFrom = (Long) customParam.get("idfrom");
        // Bounds that are null, zero or negative are ignored, so either end of the range can stay
        // open; with idfrom 5 and idto 0, only "FID >= 5" is added.
        if (idFrom != null && idFrom > 0) {
            fsStr.add(" FID >= " + idFrom);
        }
        final Long idTo = (Long) customParam.get("idto");
        if (idTo != null && idTo > 0) {
            fsStr.add(" FID <= " + idTo);
        }
        // Conditions are joined with AND, and the WHERE keyword is added only when at least one
        // condition exists.
        final String sql2 = fsStr.isEmpty() ? sql : sql + " WHERE " + String.join(" AND ", fsStr);
        // The constant bal column lets the form read the table name back from any selected row.
        return DB.queryDataSet("BalRecordRevertRpt.query", dbRoute, sql2).addField("'" + balName + "'", "bal");
    }

}
