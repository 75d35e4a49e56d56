// Stand-in of the platform: only what the balance module calls.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a SQL text piece by piece with its bound values. Each appended piece is separated from
 * the previous one by a space; appendIn writes "col IN (?,...)" and binds the values.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder() {
    }

    public SqlBuilder append(String piece, Object... values) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(piece);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    public SqlBuilder appendIn(String col, Object[] values) {
        StringBuilder in = new StringBuilder(col).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        in.append(')');
        return append(in.toString(), values);
    }

    public SqlBuilder appendSqlBuilder(SqlBuilder other) {
        return append(other.sql.toString(), other.params.toArray());
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
