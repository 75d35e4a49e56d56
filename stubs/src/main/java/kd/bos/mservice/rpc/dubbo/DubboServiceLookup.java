// Stand-in of the platform: only what the balance module calls.
package kd.bos.mservice.rpc.dubbo;

import kd.bos.exception.ErrorCode;

/**
 * Looks up remote services.
 */
public class DubboServiceLookup {
    private static final ErrorCode ERROR_CODE = new ErrorCode("bos.mservice.lookup", "%s");

    private DubboServiceLookup() {
    }

    /**
     * The code of a failed lookup or call; its message is the text given with it.
     */
    public static ErrorCode getErrorCode() {
        return ERROR_CODE;
    }
}
