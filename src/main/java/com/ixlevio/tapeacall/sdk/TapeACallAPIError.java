package com.ixlevio.tapeacall.sdk;

/**
 * An error from a request: the server's API error, an HTTP status, or a negative local code.
 */
public class TapeACallAPIError {
    private String message;
    private int code;

    public TapeACallAPIError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
