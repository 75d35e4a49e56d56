// Stand-in of the platform: only what the balance module calls.
package kd.bos.exception;

/**
 * A business error whose message is shown to the user as it is.
 */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("bos.bizException", message));
    }
}
