// Stand-in of the platform: only what the balance module calls.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the platform's SQL dialect on H2: rewrites what H2 refuses (SELECT DISTINCT TOP n,
 * SELECT TOP m,n, INSERT without INTO) and carries out IF [NOT] EXISTS (...) guards and the
 * EXEC procedures P_ALTERPK and P_ALTERCOLUMN itself.
 */
final class Dialect {

    private static final Pattern MARKER = Pattern.compile("^\\s*/\\*dialect\\*/", Pattern.CASE_INSENSITIVE);
    private static final Pattern IF_EXISTS = Pattern.compile("^\\s*IF\\s+(NOT\\s+)?EXISTS\\s*\\(",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern EXEC = Pattern.compile("^\\s*EXEC(?:UTE)?\\s+(\\w+)\\s*(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // TOP m,n: m rows from row n (1-based).
    private static final Pattern TOP_FROM = Pattern.compile("^(\\s*SELECT\\s+(?:DISTINCT\\s+)?)TOP\\s+(\\d+)\\s*,\\s*(\\d+)\\s+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern DISTINCT_TOP = Pattern.compile("\\bSELECT\\s+DISTINCT\\s+TOP\\s+(\\d+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern INSERT = Pattern.compile("^(\\s*)INSERT\\s+(?!INTO\\b)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private Dialect() {
    }

    /** The statement as H2 takes it. */
    static String translate(String sql) {
        String s = MARKER.matcher(sql).replaceFirst("");
        Matcher m = TOP_FROM.matcher(s);
        if (m.find()) {
            long count = Long.parseLong(m.group(2));
            long from = Long.parseLong(m.group(3));
            s = m.replaceFirst(Matcher.quoteReplacement(m.group(1))).trim();
            if (s.endsWith(";")) {
                s = s.substring(0, s.length() - 1);
            }
            s += " OFFSET " + Math.max(0, from - 1) + " ROWS FETCH NEXT " + count + " ROWS ONLY";
        }
        s = DISTINCT_TOP.matcher(s).replaceAll("SELECT TOP $1 DISTINCT");
        return INSERT.matcher(s).replaceFirst("$1INSERT INTO ");
    }

    /** Runs one statement of any kind; the parameters are bound in order. */
    static void execute(Connection c, String sql, Object[] params) throws SQLException {
        String s = MARKER.matcher(sql).replaceFirst("");
        Matcher m = IF_EXISTS.matcher(s);
        if (m.find()) {
            int close = closingParen(s, m.end() - 1);
            boolean exists;
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery(translate(s.substring(m.end(), close)))) {
                exists = rs.next();
            }
            if (exists == (m.group(1) == null)) {
                execute(c, s.substring(close + 1), params);
            }
            return;
        }
        m = EXEC.matcher(s);
        if (m.find()) {
            procedure(c, m.group(1).toUpperCase(Locale.ENGLISH), stringArgs(m.group(2)));
            return;
        }
        try (PreparedStatement ps = c.prepareStatement(translate(s))) {
            bind(ps, params);
            ps.execute();
        }
    }

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, jdbcValue(params[i]));
        }
    }

    static Object jdbcValue(Object v) {
        if (v instanceof java.util.Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)
                && !(v instanceof java.sql.Time)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static int closingParen(String s, int open) throws SQLException {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')' && --depth == 0) {
                return i;
            }
        }
        throw new SQLException("Unbalanced parentheses: " + s);
    }

    /** 'a', 'b', ... as a list of strings. */
    private static List<String> stringArgs(String text) throws SQLException {
        List<String> args = new ArrayList<>();
        Matcher m = Pattern.compile("'((?:[^']|'')*)'").matcher(text);
        while (m.find()) {
            args.add(m.group(1).replace("''", "'"));
        }
        return args;
    }

    private static void procedure(Connection c, String name, List<String> args) throws SQLException {
        switch (name) {
            case "P_ALTERPK":
                alterPrimaryKey(c, args.get(0), args.get(1), args.get(2));
                break;
            case "P_ALTERCOLUMN":
                alterColumnNullable(c, args.get(0), args.get(1));
                break;
            default:
                throw new SQLException("Unknown procedure: " + name);
        }
    }

    /** P_ALTERPK 'PK_NAME', 'TABLE', 'COL1,COL2', flag: makes those columns the primary key. */
    private static void alterPrimaryKey(Connection c, String pkName, String table, String cols) throws SQLException {
        table = name(table);
        List<String> wanted = new ArrayList<>();
        for (String col : cols.split(",")) {
            wanted.add(name(col));
        }
        String current = null;
        List<String> currentCols = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT TC.CONSTRAINT_NAME, K.COLUMN_NAME"
                + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS TC JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K"
                + " ON K.CONSTRAINT_SCHEMA = TC.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME = TC.CONSTRAINT_NAME"
                + " WHERE TC.TABLE_SCHEMA = CURRENT_SCHEMA AND TC.TABLE_NAME = ?"
                + " AND TC.CONSTRAINT_TYPE = 'PRIMARY KEY' ORDER BY K.ORDINAL_POSITION")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    current = rs.getString(1);
                    currentCols.add(rs.getString(2));
                }
            }
        }
        if (currentCols.equals(wanted)) {
            return;
        }
        try (Statement st = c.createStatement()) {
            if (current != null) {
                st.execute("ALTER TABLE " + table + " DROP CONSTRAINT \"" + current + "\"");
            }
            st.execute("ALTER TABLE " + table + " ADD CONSTRAINT " + name(pkName) + " PRIMARY KEY ("
                    + String.join(",", wanted) + ")");
        }
    }

    /** P_ALTERCOLUMN 'TABLE', 'COLUMN', ...: the form the module uses makes the column nullable, default NULL. */
    private static void alterColumnNullable(Connection c, String table, String column) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("ALTER TABLE " + name(table) + " ALTER COLUMN " + name(column) + " SET NULL");
            st.execute("ALTER TABLE " + name(table) + " ALTER COLUMN " + name(column) + " SET DEFAULT NULL");
        }
    }

    private static String name(String s) throws SQLException {
        String n = s.trim().toUpperCase(Locale.ENGLISH);
        if (!NAME.matcher(n).matches()) {
            throw new SQLException("Not a plain name: " + s);
        }
        return n;
    }
}
