// Stand-in of the platform: only what the balance module calls.
package kd.bos.exception;

import java.io.Serializable;

/**
 * A code with its message (the message may hold %s placeholders).
 */
public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
