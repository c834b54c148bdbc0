package com.androidnetworking.error;

/**
 * Stand-in (see AndroidNetworking): a failed request. The error code is the HTTP status, 0 when no
 * response came; the error body is the response's body, or null.
 */
public class ANError extends Exception {

    private final int errorCode;
    private final String errorBody;

    public ANError(int errorCode, String errorBody, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
