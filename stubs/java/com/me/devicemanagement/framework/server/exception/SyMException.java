// Stand-in of the host server framework: the host's checked exception.
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {

    public SyMException(String message) {
        super(message);
    }

    public SyMException(String message, Throwable cause) {
        super(message, cause);
    }
}
