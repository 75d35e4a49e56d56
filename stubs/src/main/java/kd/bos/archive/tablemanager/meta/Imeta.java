// Stand-in of the platform: only what the balance module calls.
package kd.bos.archive.tablemanager.meta;

import java.util.List;

import kd.bos.db.DBRoute;

/**
 * Table structure of one database: the column definitions of a table and the DDL that creates a
 * table with given column definitions.
 */
public interface Imeta {

    List<String> queryColumns(DBRoute route, String table);

    String createTableSql(String table, List<String> columns);
}
