// Stand-in of the platform: only what the balance module calls.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

public final class DB {

    private DB() {
    }

    public static void execute(DBRoute route, String sql) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static int update(DBRoute route, String sql) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static boolean exitsTable(DBRoute route, String table) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static boolean existColumn(DBRoute route, String table, String column) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static boolean isSharded(String table) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static String getOriginalsnapTableNameIfShardingTable(String table) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static long genGlobalLongId() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static long[] genGlobalLongIds(int count) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
