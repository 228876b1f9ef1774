/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.github.shadowsocks.http.exception;

public class ApiRuntimeException extends RuntimeException {

    public ApiRuntimeException(String message) {
        super(message);
    }

}
