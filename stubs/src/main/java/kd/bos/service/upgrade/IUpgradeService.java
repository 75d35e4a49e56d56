// Stand-in of the platform: only what the balance module calls.
package kd.bos.service.upgrade;

/**
 * Work an app does around running one of its SQL scripts at deploy.
 */
public interface IUpgradeService {

    /**
     * Before the script runs; by default there is nothing to do.
     */
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    /**
     * After the script has run.
     */
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
