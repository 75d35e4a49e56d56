/*
 * SQL text constants for the T_BAL_UPDATING table and snapshot deletion, using positional
 * parameters.
 */
package kd.bos.bal.business.core;

public class BalSQL {
    public static final String ADD_UPDATING = "INSERT INTO T_BAL_UPDATING (FID,FBILLID,FDB,FAPP,FBAL,FRULEID,FBILLENTITY" +
            ",FCREATETIME,FTXID,FCREATERID,FINSTANCEID,FOPFLAG) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ";

    public static final String GET_UPDATING_BY_TIME = "SELECT DISTINCT TOP 50000 FTXID,FBILLENTITY,FINSTANCEID,FCREATETIME " +
            "FROM T_BAL_UPDATING WHERE FBAL = ?  AND FDB = ? AND FAPP = ? AND FCREATETIME < ?  ORDER BY FTXID ASC ";

    /**
     * Pages through at most 50000 distinct rows per call, ordered by FTXID, continuing after the
     * last transaction id read.
     */
    public static final String GET_UPDATING_BY_TIME_AND_TXID = "SELECT DISTINCT TOP 50000 FTXID,FBILLENTITY,FINSTANCEID,FCREATETIME " +
            "FROM T_BAL_UPDATING WHERE FBAL = ?  AND FDB = ? AND FAPP = ? AND FCREATETIME < ? AND FTXID > ? ORDER BY FTXID ASC ";

    /**
     * Format template: the first %s is the table name, and the second is the condition applied to
     * FUPDATETIME.
     */
    public static final String DEL_TP_SNAPSHOT = "DELETE FROM %s WHERE FUPDATETIME %s ";
}
