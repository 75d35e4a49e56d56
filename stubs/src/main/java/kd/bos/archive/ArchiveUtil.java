// Stand-in of the platform: only what the balance module calls.
package kd.bos.archive;

/**
 * Helpers of the archive service.
 */
public class ArchiveUtil {

    public static String wrapSQL(String sql, boolean checkExists, boolean dialect) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
