package com.github.shadowsocks.http.handler;

import org.json.JSONObject;

/**
 * Answer of a backend call, delivered on the main thread: the reply's data object on status code
 * 0, otherwise the status or HTTP code (-1 when no answer came) and the cause.
 */
public abstract class JSONResponseHandler {

    /**
     * response is null when the reply has no data object.
     */
    public abstract void onSuccess(JSONObject response);

    public abstract void onFailure(int code, Throwable throwable);
}
