/*
 * Upgrade step that adds a nullable FMODIFYTIME timestamp column to the main table of each balance
 * listed in t_bal_balanceinfo with fsysstatus and fistemplate '0'. Each table is altered on the
 * database route of its business app.
 */
package kd.bos.bal.mservice;

import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang3.StringUtils;

public class BalTbModifyTimeUpgrade implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (DataSet datas = DB.queryDataSet("BalTbModifyTimeUpgrade", DBRoute.of("sys.meta"),
                "SELECT B.fdbroute dbkey,A.ftablename baltb FROM t_bal_balanceinfo A inner join t_meta_bizapp B on A.fbizappid = B.FID where A.fsysstatus = '0' and A.fistemplate = '0' order by B.fdbroute");) {
            for (Row row : datas) {
                addModifyTimeCol(row);
            }
        }
        return new UpgradeResult();
    }

    private void addModifyTimeCol(Row row) {
        String balTb = row.getString("baltb");
        String dbkey = row.getString("dbkey");
        // Rows with no table name or no route are skipped, and so are tables that do not exist on
        // their route.
        if (StringUtils.isAnyBlank(balTb, dbkey))
            return;
        DBRoute db = DBRoute.of(dbkey);
        // 转换为大写
        balTb = balTb.toUpperCase(Locale.ENGLISH);

        if (!DB.exitsTable(db, balTb))
            return;

        StringBuilder sql = new StringBuilder();
        // The KSQL_USERCOLUMNS check skips the ALTER when FMODIFYTIME already exists, so the step
        // can be run again.
        sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '").append(balTb)
                .append("' AND KSQL_COL_NAME ='FMODIFYTIME') ");
        sql.append(" ALTER TABLE ").append(balTb).append(" ADD ( FMODIFYTIME TIMESTAMP NULL DEFAULT NULL ) ");
        DB.execute(db, sql.toString());
    }
}
