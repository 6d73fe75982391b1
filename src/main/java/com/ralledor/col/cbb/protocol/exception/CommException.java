/*
 * A checked exception that carries an int error code with its message. The code is set once at
 * construction, and callers read it through getErrorCode to tell kinds of failure apart.
 */
package com.ralledor.col.cbb.protocol.exception;

/**
 * <通信异常，携带错误码>
 */
public class CommException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    private final int errorCode;
    
    public CommException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
    
    public CommException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
}
