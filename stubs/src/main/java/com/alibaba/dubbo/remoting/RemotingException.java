// Stand-in of the platform: only what the balance module calls.
package com.alibaba.dubbo.remoting;

/**
 * A failure of the transport underneath a remote call.
 */
public class RemotingException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemotingException(String message, Throwable cause) {
        super(message, cause);
    }
}
