// Stand-in of the platform: only what the balance module calls.
package com.alibaba.dubbo.rpc;

/**
 * A failed remote call; the code tells what kind of failure it was.
 */
public class RpcException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int code;

    public RpcException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
