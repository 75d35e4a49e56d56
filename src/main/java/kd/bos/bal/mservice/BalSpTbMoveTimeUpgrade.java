/*
 * Upgrade step that runs after the SQL scripts and adds nullable FCREATETIME and FMOVETIME
 * timestamp columns to the _sp and _tp tables of each balance table listed in t_bal_balanceinfo
 * with fsysstatus and fistemplate '0'. The list is read on the sys.meta route, ordered by database
 * route, and each table is altered on the route recorded for its business app.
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

public class BalSpTbMoveTimeUpgrade implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (DataSet datas = DB.queryDataSet("BalSpTbMoveTimeUpgrade", DBRoute.of("sys.meta"),
                "SELECT B.fdbroute dbkey,A.ftablename baltb FROM t_bal_balanceinfo A inner join t_meta_bizapp B on A"
                        + ".fbizappid = B.FID where A.fsysstatus = '0' and A.fistemplate = '0' order by B.fdbroute");) {
            for (Row row : datas) {
                addTimeCol(row);
            }
        }
        return new UpgradeResult();
    }

    private void addTimeCol(Row row) {

        String balTb = row.getString("baltb");
        String dbkey = row.getString("dbkey");
        // Rows with no table name or no route are skipped.
        if (StringUtils.isAnyBlank(balTb, dbkey))
            return;
        DBRoute db = DBRoute.of(dbkey);

        addCol4Tb(balTb + "_sp", db);
        addCol4Tb(balTb + "_tp", db);

    }

    private void addCol4Tb(String tb, DBRoute db) {
        // Upper-casing with a fixed locale keeps the name the same for the existence check and the
        // catalog lookup, whatever the default locale is.
        tb = tb.toUpperCase(Locale.ENGLISH);

        // A missing _sp or _tp table is skipped, so a balance without it is left unchanged.
        if (!DB.exitsTable(db, tb))
            return;

        StringBuilder sql = new StringBuilder();
        // Each column is guarded by a catalog check, so the step can run again without failing on
        // columns that were already added.
        sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '").append(tb)
                .append("' AND KSQL_COL_NAME ='FCREATETIME') ");
        sql.append(" ALTER TABLE ").append(tb).append(" ADD ( FCREATETIME TIMESTAMP NULL DEFAULT NULL ) ");
        DB.execute(db, sql.toString());

        sql = new StringBuilder();
        sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '").append(tb)
                .append("' AND KSQL_COL_NAME ='FMOVETIME') ");
        sql.append(" ALTER TABLE ").append(tb).append(" ADD ( FMOVETIME TIMESTAMP NULL DEFAULT NULL ) ");
        DB.execute(db, sql.toString());

    }
}
