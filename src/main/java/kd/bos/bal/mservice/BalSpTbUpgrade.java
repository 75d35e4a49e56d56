/*
 * Upgrade step that brings the TP table beside each balance's sparse table into the expected
 * shape. For each balance row it creates <table>_TP from the columns of <table>_SP when the TP
 * table is missing. It then adds four CHAR(1) flag columns defaulting to '0', makes FID the
 * single-column primary key and creates five indexes named after the balance number. Each balance
 * goes through createTB, which catches its failures so the rest still run. The collected messages
 * decide whether the UpgradeResult reports success.
 */
package kd.bos.bal.mservice;

import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 稀疏表调整
 */
public class BalSpTbUpgrade implements IUpgradeService {

    /**
     * 创建或更新稀疏表
     */
    public void upgradeTB(String bal, String balTb, String dbkey) {
        // The body runs inside a TX.notSupported scope, which keeps these DDL statements out of
        // any surrounding transaction.
        try (TXHandle tx = TX.notSupported("BalSpTbUpgrade.createTB")) {
            // Any blank argument ends the call without making changes.
            if (StringUtils.isBlank(bal))
                return;
            if (StringUtils.isBlank(balTb))
                return;
            if (StringUtils.isBlank(dbkey))
                return;

            // Upper-casing with a fixed locale keeps table and index names the same as the
            // literals compared in the catalog queries below.
            bal = bal.toUpperCase(Locale.ENGLISH);
            balTb = balTb.toUpperCase(Locale.ENGLISH);

            String spTb = balTb + "_SP";
            String tpTb = balTb + "_TP";
            DBRoute db = DBRoute.of(dbkey);

            // 判断稀疏表是否存在，否则无需执行
            if (!DB.exitsTable(db, spTb))
                return;

            // 创建TP表
            if (!DB.exitsTable(db, tpTb)) {
                // The column template is the table that DB.getOriginalsnapTableNameIfShardingTable
                // returns for the sparse table, upper-cased before its columns are read.
                String tab = DB.getOriginalsnapTableNameIfShardingTable(spTb);

                createTBLike(db, tpTb, tab.toUpperCase(Locale.ENGLISH));
            }

            // 确保表存在（异常时不会更新后续字段）
            if (!DB.exitsTable(db, tpTb))
                return;

            // 读取类型
            StringBuilder sql = new StringBuilder();
            // Each flag column is added only if KSQL_USERCOLUMNS lacks it, so repeating the
            // upgrade leaves existing columns alone; NOT NULL with default '0' gives rows already
            // in the table a value.
            sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '").append(tpTb)
                    .append("' AND KSQL_COL_NAME ='FREADTYPE') ");
            sql.append(" ALTER TABLE ").append(tpTb).append(" ADD (FREADTYPE CHAR(1) NOT NULL DEFAULT '0') ");
            DB.execute(db, sql.toString());

            // MoveType
            sql = new StringBuilder();
            sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '").append(tpTb)
                    .append("' AND KSQL_COL_NAME ='FMOVETYPE') ");
            sql.append(" ALTER TABLE ").append(tpTb).append(" ADD (FMOVETYPE CHAR(1) NOT NULL DEFAULT '0') ");
            DB.execute(db, sql.toString());

            // 是否同步
            sql = new StringBuilder();
            sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '").append(tpTb)
                    .append("' AND KSQL_COL_NAME ='FSYNC') ");
            sql.append(" ALTER TABLE ").append(tpTb).append(" ADD (FSYNC CHAR(1) NOT NULL DEFAULT '0') ");
            DB.execute(db, sql.toString());

            // 是否覆盖
            sql = new StringBuilder();
            sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '").append(tpTb)
                    .append("' AND KSQL_COL_NAME ='FCOVERFLAG') ");
            sql.append(" ALTER TABLE ").append(tpTb).append(" ADD (FCOVERFLAG CHAR(1) NOT NULL DEFAULT '0') ");
            DB.execute(db, sql.toString());

            // 修改主键为单键
            sql = new StringBuilder();
            // P_ALTERPK receives the constraint name PK_<tpTb>, the table, the key column FID and
            // '1'.
            sql.append(" EXEC P_ALTERPK 'PK_").append(tpTb).append("', '").append(tpTb).append("', 'FID', '1' ");
            DB.execute(db, sql.toString());

            // 索引
            // KEY
            sql = new StringBuilder();
            // Index names use the balance number rather than the table name; for balance "B1" this
            // creates IDX_B1_TPKC on FKEYCOL. Each index is guarded by a KSQL_INDEXES check, so
            // existing indexes are kept.
            sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_").append(bal)
                    .append("_TPKC') CREATE INDEX IDX_").append(bal).append("_TPKC ON ").append(tpTb)
                    .append(" ( FKEYCOL ) ");
            DB.execute(db, sql.toString());

            // BillID
            sql = new StringBuilder();
            sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_").append(bal)
                    .append("_TPBID') CREATE INDEX IDX_").append(bal).append("_TPBID ON ").append(tpTb)
                    .append(" ( FBILLID ) ");
            DB.execute(db, sql.toString());

            // EntryID
            sql = new StringBuilder();
            sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_").append(bal)
                    .append("_TPEID') CREATE INDEX IDX_").append(bal).append("_TPEID ON ").append(tpTb)
                    .append(" ( FENTRYID ) ");
            DB.execute(db, sql.toString());

            // 修改时间
            sql = new StringBuilder();
            sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_").append(bal)
                    .append("_TPUT') CREATE INDEX IDX_").append(bal).append("_TPUT ON ").append(tpTb)
                    .append(" ( FUPDATETIME ) ");
            DB.execute(db, sql.toString());

            // 编号
            sql = new StringBuilder();
            sql.append(" IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_").append(bal)
                    .append("_TPBNO') CREATE INDEX IDX_").append(bal).append("_TPBNO ON ").append(tpTb)
                    .append(" ( FBILLNO ) ");
            DB.execute(db, sql.toString());
        }
    }

    private String createTB(Row row) {
        // Any Throwable from one balance is logged and turned into a message, so one failing table
        // does not stop the others; a null return means success.
        try {
            String bal = row.getString("bal");
            String balTb = row.getString("baltb");
            String dbkey = row.getString("dbkey");
            upgradeTB(bal, balTb, dbkey);
        } catch (Throwable e) {
            BalLogUtil.error("BalSpTbUpgrade.createTB ERROR ", e);
            return BalLogUtil.parseMsg(e, 2000);
        }
        return null;
    }

    /**
     * Builds a CREATE TABLE for tb from the columns Imeta reads off likeTb on the same route,
     * wraps it with ArchiveUtil.wrapSQL and then runs it.
     */
    public void createTBLike(DBRoute db, String tb, String likeTb) {

        Imeta meta = MetaFactory.getMeta(db);

        String createTableSql = meta.createTableSql(tb, meta.queryColumns(db, likeTb));

        DB.execute(db, ArchiveUtil.wrapSQL(createTableSql, true, true));

    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return null;
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        StringBuilder msgs = updateBalTpTb();

        UpgradeResult result = new UpgradeResult();
        // An empty buffer means every balance was processed without error; otherwise the joined
        // messages become the error info.
        if (msgs.length() == 0) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            result.setErrorInfo(msgs.toString());
        }
        return result;
    }

    private StringBuilder updateBalTpTb() {
        StringBuilder msgs = new StringBuilder();
        // Reads each balance whose fsysstatus and fistemplate are '0', with its number, table name
        // and database route, ordered by route.
        try (DataSet datas = DB.queryDataSet("BalSpTbUpgrade", DBRoute.of("sys.meta"),
                "SELECT B.fdbroute dbkey,A.ftablename baltb,A.fnumber bal FROM t_bal_balanceinfo A inner join "
                        + "t_meta_bizapp B on A.fbizappid = B.FID where A.fsysstatus = '0' and A.fistemplate = '0' "
                        + "order" + " by B.fdbroute");) {

            for (Row row : datas) {
                String msg = createTB(row);
                if (msg != null) {
                    // Each failure is written as a bal/baltb/dbkey line followed by its message,
                    // with lines separated by CRLF.
                    msgs.append(String.format("bal=%s,baltb=%s,dbkey=%s", row.get("bal"), row.get("baltb"),
                            row.get("dbkey"))).append("\r\n").append(msg).append("\r\n");
                }
            }
        }
        return msgs;
    }

}
