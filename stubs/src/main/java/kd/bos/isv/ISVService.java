// Stand-in of the platform: only what the balance module calls.
package kd.bos.isv;

import kd.bos.entity.ISVInfo;

/**
 * The developer (ISV) this environment belongs to: the id the system property "kd.isv.id"
 * gives (default "dev").
 */
public class ISVService {
    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kd.isv.id", "dev"));
    }
}
