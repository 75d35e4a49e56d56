// Stand-in of the platform: only what the balance module calls.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The one database behind every route: embedded H2 in MSSQLServer mode, in memory and kept open
 * for the JVM unless the system property kd.bos.db.url names another JDBC URL. On first use it
 * creates the catalog views the platform's DDL asks (KSQL_USERTABLES, KSQL_INDEXES,
 * KSQL_USERCOLUMNS) and runs the module's SQL scripts listed in sql/index.txt on the classpath.
 */
final class Database {

    static final String URL_PROPERTY = "kd.bos.db.url";
    // The lock timeout lets a transaction wait for lock rows (_kl) another one holds.
    static final String DEFAULT_URL = "jdbc:h2:mem:bos;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=30000";
    static final String SCRIPT_INDEX = "sql/index.txt";

    private static volatile String url;
    // Held open so that an in-memory database lives as long as the JVM.
    private static Connection keeper;

    private static final String[] CATALOG_VIEWS = {
        "CREATE OR REPLACE VIEW KSQL_USERTABLES AS SELECT TABLE_NAME KSQL_TABNAME"
            + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_TYPE = 'BASE TABLE'",
        "CREATE OR REPLACE VIEW KSQL_INDEXES AS SELECT INDEX_NAME KSQL_INDNAME, TABLE_NAME KSQL_TABNAME"
            + " FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_SCHEMA = CURRENT_SCHEMA",
        "CREATE OR REPLACE VIEW KSQL_USERCOLUMNS AS SELECT TABLE_NAME KSQL_COL_TABNAME, COLUMN_NAME KSQL_COL_NAME"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA"
    };

    private Database() {
    }

    /** A new connection in auto-commit mode. */
    static Connection open() throws SQLException {
        String u = url;
        if (u == null) {
            u = init();
        }
        return DriverManager.getConnection(u);
    }

    private static synchronized String init() throws SQLException {
        if (url != null) {
            return url;
        }
        String u = System.getProperty(URL_PROPERTY, DEFAULT_URL);
        Connection c = DriverManager.getConnection(u);
        try (Statement st = c.createStatement()) {
            for (String view : CATALOG_VIEWS) {
                st.execute(view);
            }
        }
        runScripts(c);
        keeper = c;
        url = u;
        return u;
    }

    /** Runs each script the index lists; statements end with ';' at the end of a line. */
    private static void runScripts(Connection c) throws SQLException {
        String index = readResource(SCRIPT_INDEX);
        if (index == null) {
            return;
        }
        for (String name : index.split("\\R")) {
            name = name.trim();
            if (name.isEmpty() || name.startsWith("#")) {
                continue;
            }
            String script = readResource("sql/" + name);
            if (script == null) {
                throw new SQLException("SQL script not found: sql/" + name);
            }
            for (String sql : script.split(";\\s*(\\R|$)")) {
                String stmt = stripLineComments(sql);
                if (!stmt.isEmpty()) {
                    Dialect.execute(c, stmt, null);
                }
            }
        }
    }

    private static String stripLineComments(String sql) {
        StringBuilder b = new StringBuilder();
        for (String line : sql.split("\\R")) {
            if (!line.trim().startsWith("--")) {
                b.append(line).append('\n');
            }
        }
        return b.toString().trim();
    }

    private static String readResource(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Database.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }
}
