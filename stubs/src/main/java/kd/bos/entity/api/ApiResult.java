// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.api;

import java.io.Serializable;

/**
 * What a web API call answers: success with data, or failure with a message and error code.
 */
public class ApiResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;
    private String errorCode;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult result = fail(message);
        result.errorCode = errorCode;
        return result;
    }

    /**
     * A failure caused by the exception; its message is the exception's.
     */
    public static ApiResult ex(Throwable e) {
        ApiResult result = new ApiResult();
        result.success = false;
        result.message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
