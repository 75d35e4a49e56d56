// Stand-in of the platform: only what the balance module calls.
package kd.bos.archive.tablemanager.meta;

import kd.bos.db.DBRoute;

/**
 * Gives the table-structure reader of a database. Every route reaches the one embedded database.
 */
public class MetaFactory {

    public static Imeta getMeta(DBRoute route) {
        return new H2Meta();
    }
}
