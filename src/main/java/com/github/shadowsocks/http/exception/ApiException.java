package com.github.shadowsocks.http.exception;

/**
 * A reply whose status code is not 0; the message is the status msg of the backend.
 */
public class ApiException extends Exception {

    /**
     * NetworkManager builds this only for nonzero status codes.
     */
    public final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }
}
