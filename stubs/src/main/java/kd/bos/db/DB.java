// Stand-in of the platform: only what the balance module calls.
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDSequence;

/**
 * SQL on the stand-in's one database (every route reaches it). Inside a transaction (TX) a call
 * runs on that transaction's connection, otherwise on an auto-commit connection of its own. The
 * platform's dialect is translated (see Dialect). Errors come as KDException with the
 * SQLException as cause.
 */
public final class DB {

    private static final ErrorCode SQL_ERROR = new ErrorCode("bos.db.sql", "%s");

    private DB() {
    }

    public static void execute(DBRoute route, String sql) {
        run(c -> {
            Dialect.execute(c, sql, null);
            return null;
        });
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        run(c -> {
            Dialect.execute(c, sql.getSql(), sql.getParams());
            return null;
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        run(c -> {
            try (PreparedStatement ps = c.prepareStatement(Dialect.translate(sql))) {
                for (Object[] row : params) {
                    Dialect.bind(ps, row);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    public static int update(DBRoute route, String sql) {
        return update(sql, null);
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(sql.getSql(), sql.getParams());
    }

    private static int update(String sql, Object[] params) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(Dialect.translate(sql))) {
                Dialect.bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(Dialect.translate(sql))) {
                Dialect.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return toDataSet(algoKey, rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /** Named parameters (:name) in the text are bound by name, otherwise the parameters go in order. */
    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        List<String> names = new ArrayList<>();
        String text = positional(sql, names);
        Object[] values = new Object[names.isEmpty() ? (params == null ? 0 : params.length) : names.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = names.isEmpty() ? params[i].value : byName(params, names.get(i)).value;
        }
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(Dialect.translate(text))) {
                Dialect.bind(ps, values);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                } catch (SQLException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new KDException(SQL_ERROR, new Object[] {e.getMessage()}, e);
                }
            }
        });
    }

    public static boolean exitsTable(DBRoute route, String table) {
        String sql = "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA"
                + " AND TABLE_TYPE = 'BASE TABLE' AND UPPER(TABLE_NAME) = ?";
        return exists(sql, table.toUpperCase(Locale.ENGLISH));
    }

    public static boolean existColumn(DBRoute route, String table, String column) {
        String sql = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA"
                + " AND UPPER(TABLE_NAME) = ? AND UPPER(COLUMN_NAME) = ?";
        return exists(sql, table.toUpperCase(Locale.ENGLISH), column.toUpperCase(Locale.ENGLISH));
    }

    /** No table is sharded in the stand-in. */
    public static boolean isSharded(String table) {
        return false;
    }

    /**
     * No table is sharded here, so the name always comes back as given.
     */
    public static String getOriginalsnapTableNameIfShardingTable(String table) {
        return table;
    }

    public static long genGlobalLongId() {
        return IDSequence.next();
    }

    public static long[] genGlobalLongIds(int count) {
        return IDSequence.next(count);
    }

    /** H2's message names the statement. */
    static RuntimeException error(SQLException e) {
        return new KDException(SQL_ERROR, new Object[] {e.getMessage()}, e);
    }

    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    private static <T> T run(Work<T> work) {
        try {
            Connection tx = TXManager.connection();
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = Database.open()) {
                return work.run(c);
            }
        } catch (SQLException e) {
            throw error(e);
        }
    }

    private static boolean exists(String sql, Object... params) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                Dialect.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        });
    }

    private static DataSet toDataSet(String algoKey, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        int[] jdbcTypes = new int[n];
        for (int i = 0; i < n; i++) {
            names[i] = md.getColumnLabel(i + 1);
            jdbcTypes[i] = md.getColumnType(i + 1);
            types[i] = dataType(jdbcTypes[i]);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = value(rs, i + 1, types[i]);
            }
            rows.add(row);
        }
        return Algo.create(algoKey).createDataSet(rows, RowMetaFactory.createRowMeta(names, types));
    }

    private static DataType dataType(int jdbcType) {
        switch (jdbcType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.DATE:
            case Types.TIME:
                return DataType.TimestampType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    /** The value in the Java type of its data type. */
    private static Object value(ResultSet rs, int col, DataType type) throws SQLException {
        if (type == DataType.LongType) {
            long v = rs.getLong(col);
            return rs.wasNull() ? null : v;
        }
        if (type == DataType.IntegerType) {
            int v = rs.getInt(col);
            return rs.wasNull() ? null : v;
        }
        if (type == DataType.BigDecimalType) {
            return rs.getBigDecimal(col);
        }
        if (type == DataType.TimestampType) {
            return rs.getTimestamp(col);
        }
        if (type == DataType.BooleanType) {
            boolean v = rs.getBoolean(col);
            return rs.wasNull() ? null : v;
        }
        Object v = rs.getObject(col);
        if (v instanceof Clob) {
            Clob clob = (Clob) v;
            return clob.getSubString(1, (int) clob.length());
        }
        return v instanceof byte[] || v == null ? v : v.toString();
    }

    /** ":name" outside quotes becomes "?"; the names are collected in order. */
    private static String positional(String sql, List<String> names) {
        StringBuilder b = new StringBuilder(sql.length());
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            }
            if (!quoted && ch == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                int end = i + 1;
                while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
                    end++;
                }
                names.add(sql.substring(i + 1, end));
                b.append('?');
                i = end - 1;
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    private static SqlParameter byName(SqlParameter[] params, String name) {
        for (SqlParameter p : params) {
            String pn = p.name.startsWith(":") ? p.name.substring(1) : p.name;
            if (pn.equalsIgnoreCase(name)) {
                return p;
            }
        }
        throw new IllegalArgumentException("No value for parameter :" + name);
    }
}
