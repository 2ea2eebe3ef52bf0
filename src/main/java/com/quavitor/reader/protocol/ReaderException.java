/*
 * Unchecked exception that carries an ErrorCode with its message; the code-only constructor reuses
 * the code's description as the message, and the cause-wrapping constructor always records
 * DLL_INNER_ERROR.
 */
package com.quavitor.reader.protocol;

/**
 * 读写器操作异常
 */
public class ReaderException extends RuntimeException {

    private final ErrorCode errorCode;

    public ReaderException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ReaderException(ErrorCode errorCode) {
        super(errorCode.getDescription());
        this.errorCode = errorCode;
    }

    public ReaderException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = ErrorCode.DLL_INNER_ERROR;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
