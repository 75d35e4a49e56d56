// Stand-in of the platform: only what the balance module calls.
package kd.bos.archive.tablemanager.meta;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

/**
 * Table structure read from the embedded database's information schema. A column definition is
 * "NAME TYPE [DEFAULT x] [NOT NULL]"; the primary key is not copied.
 */
class H2Meta implements Imeta {

    private static final String COLUMNS_SQL = "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, "
            + "NUMERIC_PRECISION, NUMERIC_SCALE, COLUMN_DEFAULT, IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS "
            + "WHERE TABLE_SCHEMA = SCHEMA() AND UPPER(TABLE_NAME) = ? ORDER BY ORDINAL_POSITION";

    @Override
    public List<String> queryColumns(DBRoute route, String table) {
        SqlParameter[] params = {new SqlParameter(":TABLE_NAME", Types.VARCHAR, table.toUpperCase(Locale.ENGLISH))};
        return DB.query(route, COLUMNS_SQL, params, (ResultSet rs) -> {
            List<String> columns = new ArrayList<>();
            while (rs.next()) {
                StringBuilder col = new StringBuilder(rs.getString("COLUMN_NAME")).append(' ');
                col.append(typeOf(rs.getString("DATA_TYPE"), rs.getObject("CHARACTER_MAXIMUM_LENGTH"),
                        rs.getObject("NUMERIC_PRECISION"), rs.getObject("NUMERIC_SCALE")));
                String def = rs.getString("COLUMN_DEFAULT");
                if (def != null) {
                    col.append(" DEFAULT ").append(def);
                }
                if ("NO".equalsIgnoreCase(rs.getString("IS_NULLABLE"))) {
                    col.append(" NOT NULL");
                }
                columns.add(col.toString());
            }
            return columns;
        });
    }

    private static String typeOf(String dataType, Object length, Object precision, Object scale) {
        switch (dataType.toUpperCase(Locale.ENGLISH)) {
            case "CHARACTER VARYING":
                return "VARCHAR(" + length + ")";
            case "CHARACTER":
                return "CHAR(" + length + ")";
            case "NUMERIC":
            case "DECIMAL":
                return "DECIMAL(" + precision + "," + scale + ")";
            default:
                return dataType;
        }
    }

    @Override
    public String createTableSql(String table, List<String> columns) {
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("no columns for table " + table);
        }
        return "CREATE TABLE " + table + " (" + String.join(", ", columns) + ")";
    }
}
