// Stand-in of the platform: only what the balance module calls.
package kd.bos.exception;

import java.util.IllegalFormatException;

/**
 * The platform's exception; its message is the error code's message filled from the arguments.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    public KDException(ErrorCode errorCode, Object[] args, Throwable cause) {
        super(format(errorCode, args), cause);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }
}
