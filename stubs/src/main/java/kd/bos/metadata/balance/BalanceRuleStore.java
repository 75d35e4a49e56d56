// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.balance;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;

/**
 * The design tables of update rules: one row per rule in t_bal_updateruledesign (the columns the
 * module and the bal_balanceupdaterule entity read, the developer data and the rule body as
 * JSON) and one row per language of its name in t_bal_updateruledesign_l.
 */
final class BalanceRuleStore {

    static final String TABLE = "t_bal_updateruledesign";
    static final String LOCALE_TABLE = "t_bal_updateruledesign_l";
    static final DBRoute ROUTE = DBRoute.meta;

    private static final String[][] COLUMNS = {
        {"FNUMBER", "VARCHAR(100)"}, {"FNAME", "VARCHAR(255)"}, {"FBALANCETABLENUMBER", "VARCHAR(100)"},
        {"FSOURCEENTITYNUMBER", "VARCHAR(100)"}, {"FBIZAPPID", "VARCHAR(100)"}, {"FENABLE", "VARCHAR(10)"},
        {"FISV", "VARCHAR(100)"}, {"FDEVTYPE", "VARCHAR(10)"}, {"FMASTERID", "VARCHAR(36)"},
        {"FPARENTID", "VARCHAR(36)"}, {"FINHERITPATH", "VARCHAR(1000)"}, {"FEXTLEVEL", "INT DEFAULT 0"},
        {"FSYSSTATUS", "VARCHAR(10)"}, {"FCUSTSTATUS", "VARCHAR(10)"}, {"FVERSION", "BIGINT DEFAULT 0"},
        {"FDATA", "CLOB"}, {"FCREATEDATE", "TIMESTAMP"}, {"FMODIFYDATE", "TIMESTAMP"},
        {"FMODIFIERID", "VARCHAR(36)"}
    };

    private static volatile boolean tablesReady;

    private BalanceRuleStore() {
    }

    /** Creates the tables, or adds the columns missing from a table made from entity metadata. */
    static void ensureTables() {
        if (tablesReady) {
            return;
        }
        synchronized (BalanceRuleStore.class) {
            if (tablesReady) {
                return;
            }
            createTable(TABLE, COLUMNS);
            DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + LOCALE_TABLE + " (FPKID VARCHAR(36) NOT NULL PRIMARY KEY,"
                    + " FID VARCHAR(36) NOT NULL, FLOCALEID VARCHAR(10) NOT NULL, FNAME VARCHAR(255))");
            DB.execute(ROUTE, "CREATE INDEX IF NOT EXISTS IDX_BAL_UPDATERULEDESIGN_L_ID ON " + LOCALE_TABLE + " (FID)");
            tablesReady = true;
        }
    }

    /**
     * Creates the registry table keyed by FID with the columns (name, type), or adds the columns
     * missing from one made from entity metadata.
     */
    static void createTable(String table, String[][] columns) {
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + table + " (FID VARCHAR(100) NOT NULL PRIMARY KEY)");
        for (String[] col : columns) {
            DB.execute(ROUTE, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + col[0] + " " + col[1]);
        }
    }

    /** A stored row: the design columns and the rule body. */
    static final class Row {
        String id;
        String number;
        String balanceNumber;
        String billNumber;
        String bizappId;
        String isv;
        String devType;
        String masterId;
        String parentId;
        String inheritPath;
        int extLevel;
        long version;
        String data;
        Date createDate;
        Date modifyDate;
        String modifierId;
    }

    static Row find(String id) {
        List<Row> rows = select("FID = ?", id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    static Row findNumber(String number) {
        List<Row> rows = select("FNUMBER = ?", number);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The extension of a rule: the row whose master is the rule, with dev type "2". */
    static Row findExtension(String masterId) {
        List<Row> rows = select("FMASTERID = ? AND FDEVTYPE = '2' ORDER BY FEXTLEVEL DESC", masterId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    static List<Row> findBySourceBill(String billNumber) {
        return select("FSOURCEENTITYNUMBER = ? ORDER BY FNUMBER", billNumber);
    }

    static List<Row> findByBalance(String balanceNumber) {
        return select("FBALANCETABLENUMBER = ? ORDER BY FNUMBER", balanceNumber);
    }

    private static List<Row> select(String where, String value) {
        ensureTables();
        String sql = "SELECT FID, FNUMBER, FBALANCETABLENUMBER, FSOURCEENTITYNUMBER, FBIZAPPID, FISV, FDEVTYPE, "
                + "FMASTERID, FPARENTID, FINHERITPATH, FEXTLEVEL, FVERSION, FDATA, FCREATEDATE, FMODIFYDATE, "
                + "FMODIFIERID FROM " + TABLE + " WHERE " + where;
        SqlParameter[] params = {new SqlParameter(":value", Types.VARCHAR, value)};
        return DB.query(ROUTE, sql, params, (ResultSet rs) -> {
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Row row = new Row();
                row.id = rs.getString("FID");
                row.number = rs.getString("FNUMBER");
                row.balanceNumber = rs.getString("FBALANCETABLENUMBER");
                row.billNumber = rs.getString("FSOURCEENTITYNUMBER");
                row.bizappId = rs.getString("FBIZAPPID");
                row.isv = rs.getString("FISV");
                row.devType = rs.getString("FDEVTYPE");
                row.masterId = rs.getString("FMASTERID");
                row.parentId = rs.getString("FPARENTID");
                row.inheritPath = rs.getString("FINHERITPATH");
                row.extLevel = rs.getInt("FEXTLEVEL");
                row.version = rs.getLong("FVERSION");
                row.data = rs.getString("FDATA");
                row.createDate = rs.getTimestamp("FCREATEDATE");
                row.modifyDate = rs.getTimestamp("FMODIFYDATE");
                row.modifierId = rs.getString("FMODIFIERID");
                rows.add(row);
            }
            return rows;
        });
    }

    /** Replaces the rule's row and its locale rows. */
    static void write(Row row, String name, String sysStatus, String custStatus, LocaleString names) {
        ensureTables();
        SqlBuilder delete = new SqlBuilder().append("DELETE FROM " + TABLE + " WHERE FID = ?", row.id);
        DB.update(ROUTE, delete);
        SqlBuilder insert = new SqlBuilder().append("INSERT INTO " + TABLE + " (FID, FNUMBER, FNAME, "
                + "FBALANCETABLENUMBER, FSOURCEENTITYNUMBER, FBIZAPPID, FENABLE, FISV, FDEVTYPE, FMASTERID, FPARENTID, "
                + "FINHERITPATH, FEXTLEVEL, FSYSSTATUS, FCUSTSTATUS, FVERSION, FDATA, FCREATEDATE, FMODIFYDATE, "
                + "FMODIFIERID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                row.id, row.number, name, row.balanceNumber, row.billNumber, row.bizappId,
                "0".equals(sysStatus) && "1".equals(custStatus) ? "1" : "0", row.isv, row.devType, row.masterId,
                row.parentId, row.inheritPath, row.extLevel, sysStatus, custStatus, row.version, row.data,
                timestamp(row.createDate), timestamp(row.modifyDate), row.modifierId);
        DB.update(ROUTE, insert);

        DB.update(ROUTE, new SqlBuilder().append("DELETE FROM " + LOCALE_TABLE + " WHERE FID = ?", row.id));
        for (Map.Entry<String, String> entry : names.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            DB.update(ROUTE, new SqlBuilder().append("INSERT INTO " + LOCALE_TABLE
                    + " (FPKID, FID, FLOCALEID, FNAME) VALUES (?,?,?,?)",
                    String.valueOf(DB.genGlobalLongId()), row.id, entry.getKey(), entry.getValue()));
        }
    }

    private static Timestamp timestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }
}
