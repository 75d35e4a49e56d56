/*
 * Builds SQL statement arrays that create the stock tables: key column tables, update lock tables,
 * column backup tables, transaction tables and async info tables. executeDDL then runs such an
 * array in order inside a new transaction handle. Each builder upper-cases the table name and
 * derives the primary key and index names from it. Table and index creation is guarded by IF NOT
 * EXISTS checks against KSQL_USERTABLES and KSQL_INDEXES. The P_ALTERPK call is issued each time.
 */
package kd.bos.biz.balance.model;

import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class BalTbUtil {
	
	/**
	 * The table name is concatenated into the SQL text as is, apart from upper-casing. For
	 * "t_demo" this gives table T_DEMO and primary key PK_T_DEMO on FKEYCOL.
	 */
	static String[] getCreateKeycolTbSQL(String keycolTb) {
        // Locale.ENGLISH keeps upper-casing independent of the default locale, so names such as
        // "i" map to "I" everywhere. The existence checks compare against this upper-cased name.
        keycolTb = keycolTb.toUpperCase(Locale.ENGLISH);
	    // The first statement creates the table only if it is absent. The second passes the key
	    // name, the table and FKEYCOL to P_ALTERPK.
	    return new String[]{
	            "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + keycolTb + "') " +
	                " CREATE TABLE " + keycolTb + " (" +
	                "\tFKEYCOL VARCHAR(50) NOT NULL DEFAULT ' ' ) ",
                "EXEC P_ALTERPK 'PK_" + keycolTb + "', '" + keycolTb + "', 'FKEYCOL', '1' "
        };
    }

    /**
     * Produces the same statement shape as getCreateKeycolTbSQL: a single FKEYCOL VARCHAR(50)
     * column that is the primary key. Only the table name passed in differs.
     */
    static String[] getCreateUpdateLockTbSQL(String updateLockTb) {
        updateLockTb = updateLockTb.toUpperCase(Locale.ENGLISH);
        return new String[]{
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + updateLockTb + "') " +
                        " CREATE TABLE " + updateLockTb + " (" +
                        "\tFKEYCOL VARCHAR(50) NOT NULL DEFAULT ' ' ) ",
                "EXEC P_ALTERPK 'PK_" + updateLockTb + "', '" + updateLockTb + "', 'FKEYCOL', '1' "
        };
    }

    /**
     * Builds a FKEYCOL-keyed table with FID and an NCLOB FCOLBACK column. A third statement adds a
     * non-unique index IDX_<TB>_FCT on FID, so rows can be found by FID.
     */
    static String[] getCreateColBackSQL(String tb) {
        tb = tb.toUpperCase(Locale.ENGLISH);
        return new String[]{
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tb + "') " +
                " CREATE TABLE " + tb + " (" +
                "\tFKEYCOL VARCHAR(50) NOT NULL DEFAULT ' '," +
                "\tFID BIGINT NOT NULL DEFAULT '0',"+
                "\tFCOLBACK NCLOB  ) ",
                "EXEC P_ALTERPK 'PK_" + tb + "', '" + tb + "', 'FKEYCOL', '1' ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + tb + "_FCT') " +
                "CREATE INDEX IDX_" + tb + "_FCT ON " + tb + " (FID) "
        };
    }
    
    /**
     * The transaction table is keyed by FTXID. Its index IDX_<TB>_FCT covers FPUBLISHTIME, despite
     * the _FCT suffix.
     */
    public static String[] getCreateTxTbSQL(String txTb) {
    	 txTb = txTb.toUpperCase(Locale.ENGLISH);
    	 return new String[]{
                 "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + txTb + "') " +
                 "CREATE TABLE " + txTb + " (" +
                 " FTXID BIGINT NOT NULL DEFAULT '0'," +
                 "FBAL VARCHAR(36) NOT NULL DEFAULT ' '," +
                 "FDB VARCHAR(20) NOT NULL DEFAULT ' '," +
                 "FXDBFLAG INT NOT NULL DEFAULT '0'," +
                 "FCREATERID BIGINT NOT NULL DEFAULT '0'," +
                 "FCREATETIME TIMESTAMP NULL DEFAULT NULL," +
                 "FPUBLISHTIME TIMESTAMP NULL DEFAULT NULL) ",
                 "EXEC P_ALTERPK 'PK_" + txTb + "', '" + txTb + "', 'FTXID', '1' ",
                 "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + txTb + "_FCT') " +
                         "CREATE INDEX IDX_" + txTb + "_FCT ON " + txTb + " ( FPUBLISHTIME) "
         };
     }
    
    /**
     * The temp async table is keyed by FID. It gets non-unique indexes on FBILLID (_BI) and on
     * FCREATETIME (_CT), so one bill may appear in many rows.
     */
    public static String[] getCreateTempAsyncInfoTbSQL(String tempAsyncInfoTb) {
   	 tempAsyncInfoTb = tempAsyncInfoTb.toUpperCase(Locale.ENGLISH);
   	 return new String[]{
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tempAsyncInfoTb + "') " +
                "CREATE TABLE " + tempAsyncInfoTb + " (" +
                " FID BIGINT NOT NULL DEFAULT '0'," +
                "FBILLID BIGINT NOT NULL DEFAULT '0'," +
                "FRULEID VARCHAR(36) NOT NULL DEFAULT ' '," +
                "FBAL VARCHAR(36) NOT NULL DEFAULT ' '," +
                "FBILLENTITY VARCHAR(36) NOT NULL DEFAULT ' '," +
                "FOP VARCHAR(36) NOT NULL DEFAULT ' '," +
                "FDB VARCHAR(20) NOT NULL DEFAULT ' '," +
                "FXDBFLAG INT NOT NULL DEFAULT '0'," +
                "FCREATERID BIGINT NOT NULL DEFAULT '0'," +
                "FCREATETIME TIMESTAMP NULL DEFAULT NULL," +
                "FPUBLISHTIME TIMESTAMP NULL DEFAULT NULL) ",
                "EXEC P_ALTERPK 'PK_" + tempAsyncInfoTb + "', '" + tempAsyncInfoTb + "', 'FID', '1' ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + tempAsyncInfoTb + "_BI') " +
                        "CREATE INDEX IDX_" + tempAsyncInfoTb + "_BI ON " + tempAsyncInfoTb + " ( FBILLID ) ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + tempAsyncInfoTb + "_CT') " +
                        "CREATE INDEX IDX_" + tempAsyncInfoTb + "_CT ON " + tempAsyncInfoTb + " ( FCREATETIME ) "
        };
    }
   
    /**
     * It has the same columns as the temp async table, but its indexes differ.
     */
    public static String[] getCreateAsyncInfoTbSQL(String asyncInfoTb) {
   	 asyncInfoTb = asyncInfoTb.toUpperCase(Locale.ENGLISH);
   	 // IDX_<TB>_BR is a UNIQUE index on (FBILLID, FRULEID), so inserting a second row for the same
   	 // bill and rule pair fails. There are also indexes on FPUBLISHTIME (_PT) and FCREATETIME
   	 // (_CT).
   	 return new String[]{
                "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + asyncInfoTb + "') " +
                "CREATE TABLE " + asyncInfoTb + " (" +
                " FID BIGINT NOT NULL DEFAULT '0'," +
                "FBILLID BIGINT NOT NULL DEFAULT '0'," +
                "FRULEID VARCHAR(36) NOT NULL DEFAULT ' '," +
                "FBAL VARCHAR(36) NOT NULL DEFAULT ' '," +
                "FBILLENTITY VARCHAR(36) NOT NULL DEFAULT ' '," +
                "FOP VARCHAR(36) NOT NULL DEFAULT ' '," +
                "FDB VARCHAR(20) NOT NULL DEFAULT ' '," +
                "FXDBFLAG INT NOT NULL DEFAULT '0'," +
                "FCREATERID BIGINT NOT NULL DEFAULT '0'," +
                "FCREATETIME TIMESTAMP NULL DEFAULT NULL," +
                "FPUBLISHTIME TIMESTAMP NULL DEFAULT NULL) ",
                "EXEC P_ALTERPK 'PK_" + asyncInfoTb + "', '" + asyncInfoTb + "', 'FID', '1' ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + asyncInfoTb + "_BR') " +
                        "CREATE UNIQUE INDEX IDX_" + asyncInfoTb + "_BR ON " + asyncInfoTb + " ( FBILLID, FRULEID) ",
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + asyncInfoTb + "_PT') " +
                        "CREATE INDEX IDX_" + asyncInfoTb + "_PT ON " + asyncInfoTb + " ( FPUBLISHTIME) ", 
                "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_" + asyncInfoTb + "_CT') " +
                        "CREATE INDEX IDX_" + asyncInfoTb + "_CT ON " + asyncInfoTb + " ( FCREATETIME) "
        };
    }

    /**
     * Statements run in array order, which matters: each builder puts CREATE TABLE before the key
     * and index statements that need the table.
     */
    public static void executeDDL(DBRoute db, String... sqls) {
        // The handle from TX.requiresNew is closed by try-with-resources after the loop, and also
        // when a statement throws. An exception stops the remaining statements and reaches the
        // caller.
        try (TXHandle tx = TX.requiresNew("executeDDL")) {
            for (String sql : sqls) {
                executeSingleSql(db, sql);
            }
        }
    }

    /**
     * Each statement goes to DB.execute on the given route, with no parameters.
     */
    private static void executeSingleSql(DBRoute db, String sql) {
        DB.execute(db, sql);
    }
    
}
