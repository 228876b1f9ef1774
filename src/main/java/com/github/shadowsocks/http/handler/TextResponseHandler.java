package com.github.shadowsocks.http.handler;

/**
 * Answer of a backend call read as plain text, delivered on the main thread: the body on an HTTP
 * success, otherwise the HTTP code (-1 when no answer came) and the cause.
 */
public abstract class TextResponseHandler {

    /**
     * The body arrives unparsed; any 2xx reply counts.
     */
    public abstract void onSuccess(String response);

    public abstract void onFailure(int code, Throwable throwable);
}
