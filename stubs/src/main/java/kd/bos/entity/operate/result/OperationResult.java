// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.operate.result;

import java.io.Serializable;

/**
 * The outcome of an operation; a new result is a success until told otherwise.
 */
public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
