/*
 * Stand-in for the remoting library, which no registry serves: a failed connect or call.
 */
package com.taobao.remoting;

public class RemotingException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemotingException(String message) {
        super(message);
    }

    public RemotingException(String message, Throwable cause) {
        super(message, cause);
    }
}
