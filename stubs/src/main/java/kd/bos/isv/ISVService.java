// Stand-in of the platform: only what the balance module calls.
package kd.bos.isv;

import kd.bos.entity.ISVInfo;

/**
 * The developer (ISV) this environment belongs to.
 */
public class ISVService {

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
