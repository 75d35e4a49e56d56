// Stand-in of the platform: only what the balance module calls.
package kd.bos.exception;

/**
 * Messages for failed remote calls, by the failure's code.
 */
public class DubboErrorCode {
    private static final int NETWORK = 1;
    private static final int TIMEOUT = 2;
    private static final int BIZ = 3;
    private static final int FORBIDDEN = 4;
    private static final int SERIALIZATION = 5;

    private DubboErrorCode() {
    }

    /**
     * The message for a failed call of the api of an app: what went wrong, the app, and the log id
     * to look the call up by.
     */
    public static String getMsgByCode(int code, String apiName, String appIdName, String logId, Throwable e) {
        String reason;
        switch (code) {
            case NETWORK:
                reason = "network error";
                break;
            case TIMEOUT:
                reason = "timed out";
                break;
            case BIZ:
                reason = "business error";
                break;
            case FORBIDDEN:
                reason = "no provider available";
                break;
            case SERIALIZATION:
                reason = "serialization error";
                break;
            default:
                reason = "unknown error";
                break;
        }
        String detail = e == null ? null : e.getMessage();
        return "Call of " + apiName + " in " + appIdName + " failed (" + reason + ", code " + code + ", logId "
            + logId + ")" + (detail == null ? "" : ": " + detail);
    }
}
