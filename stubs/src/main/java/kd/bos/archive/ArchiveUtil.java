// Stand-in of the platform: only what the balance module calls.
package kd.bos.archive;

import java.util.Locale;

/**
 * Utilities of the archive service.
 */
public class ArchiveUtil {

    private static final String CREATE_TABLE = "CREATE TABLE ";

    /**
     * Makes a CREATE TABLE statement safe to run again (checkExists) and marks it as written in the
     * database's own dialect (dialect), so that it passes untranslated.
     */
    public static String wrapSQL(String sql, boolean checkExists, boolean dialect) {
        String result = sql.trim();
        if (checkExists && result.toUpperCase(Locale.ENGLISH).startsWith(CREATE_TABLE)
                && !result.toUpperCase(Locale.ENGLISH).startsWith(CREATE_TABLE + "IF NOT EXISTS")) {
            result = CREATE_TABLE + "IF NOT EXISTS " + result.substring(CREATE_TABLE.length());
        }
        return dialect ? "/*dialect*/" + result : result;
    }
}
