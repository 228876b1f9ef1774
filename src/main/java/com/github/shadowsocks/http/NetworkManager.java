/*
 * A single shared instance sends form posts and plain gets through one OkHttp client. init must
 * run before any request, since it sets the client, the base URL and the context that postSync
 * uses. Each request starts from request(), which adds the stored token. Its answer flows into a
 * Reply subclass on OkHttp's thread: post's Reply unwraps the status envelope, get's passes the
 * raw text, and either hands the outcome to the caller's handler through main(). postSync skips
 * all of this and blocks the calling thread.
 */
package com.github.shadowsocks.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.github.shadowsocks.http.exception.ApiException;
import com.github.shadowsocks.http.handler.JSONResponseHandler;
import com.github.shadowsocks.http.handler.TextResponseHandler;
import com.github.shadowsocks.http.interceptor.CurlInterceptor;
import com.github.shadowsocks.http.interceptor.curl.Loggable;
import com.github.shadowsocks.utils.Lg;
import com.github.shadowsocks.utils.UserInfoUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import vpn.free.unblock.secure.flixvpn.proxy.R;

/**
 * Calls to the app's backend (base URL: resource api_base_url). Every request carries the stored
 * token in the header "token" and is logged as a curl line. Replies have the shape
 * {"status":{"code":0,"msg":"..."},"data":...}; answers reach the handlers on the main thread.
 */
public class NetworkManager {
    private static final String TAG = "NetworkManager";
    private static final NetworkManager INSTANCE = new NetworkManager();

    private OkHttpClient client;
    private String baseUrl;
    private Context appContext;

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    /**
     * A debuggable build counts as a test device.
     */
    public static boolean isTestDevice(Context context) {
        // Tests the debuggable bit of the application flags, so a build without that flag gives
        // false.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Each call replaces the base URL and the stored context, but the client and its curl-logging
     * interceptor are built only on the first call, so timeouts and interceptor stay as first set.
     */
    public void init(Context context, String region) {
        appContext = context.getApplicationContext();
        baseUrl = context.getString(R.string.api_base_url);
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new CurlInterceptor(new Loggable() {
                        @Override
                        public void log(String message) {
                            Lg.d(TAG, message);
                        }
                    }))
                    .build();
        }
        // The region is only logged here; nothing else in this class reads it.
        Lg.d(TAG, "init " + region + ", " + baseUrl);
    }

    public void post(Context context, String path, JSONResponseHandler handler) {
        post(context, path, new FormBody.Builder().build(), handler);
    }

    public void post(Context context, String path, RequestBody body, JSONResponseHandler handler) {
        post(context, path, body, Collections.<String, String>emptyMap(), handler);
    }

    /**
     * Extra headers are set with header(), which replaces one of the same name, so an entry named
     * token overrides the stored token.
     */
    public void post(Context context, String path, RequestBody body, Map<String, String> headers,
                     final JSONResponseHandler handler) {
        Request.Builder builder = request(context, path).post(body);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        client.newCall(builder.build()).enqueue(new Reply() {
            @Override
            void answered(String text) throws JSONException {
                // A body without status or its code throws JSONException, which Reply.onResponse
                // turns into failed with the HTTP code, e.g. 200.
                JSONObject json = new JSONObject(text);
                JSONObject status = json.getJSONObject("status");
                int code = status.getInt("code");
                // A nonzero status code, e.g. {"status":{"code":3,"msg":"x"}}, reaches onFailure
                // as code 3 with an ApiException whose message is x, even though HTTP succeeded.
                if (code != 0) {
                    failed(code, new ApiException(code, status.optString("msg")));
                    return;
                }
                final JSONObject data = json.optJSONObject("data");
                main(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(data);
                    }
                });
            }

            @Override
            void failed(final int code, final Throwable e) {
                main(new Runnable() {
                    @Override
                    public void run() {
                        handler.onFailure(code, e);
                    }
                });
            }
        });
    }

    public void get(Context context, String path, final TextResponseHandler handler) {
        // No status parsing here: any 2xx body goes to onSuccess as it is.
        client.newCall(request(context, path).get().build()).enqueue(new Reply() {
            @Override
            void answered(final String text) {
                main(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(text);
                    }
                });
            }

            @Override
            void failed(final int code, final Throwable e) {
                main(new Runnable() {
                    @Override
                    public void run() {
                        handler.onFailure(code, e);
                    }
                });
            }
        });
    }

    /**
     * Blocking POST with the stored token (for CallAPI, off the main thread); gives the reply text.
     */
    String postSync(String path, RequestBody body) throws IOException {
        // Runs on the calling thread and uses the context saved by init; try-with-resources closes
        // the response.
        try (Response response = client.newCall(request(appContext, path).post(body).build()).execute()) {
            // The result is the HTTP code and body in one string, e.g. "200 {...}", whatever the
            // status envelope says.
            return response.code() + " " + response.body().string();
        }
    }

    private Request.Builder request(Context context, String path) {
        // The URL is plain concatenation, so the slash between base URL and path must come from
        // one of them.
        return new Request.Builder()
                .url(baseUrl + path)
                .header("token", UserInfoUtil.INSTANCE.getToken(context));
    }

    /**
     * Reads an answer's text on OkHttp's thread; no answer (-1), an HTTP error or an unreadable
     * reply goes to failed.
     */
    private abstract static class Reply implements Callback {
        abstract void answered(String text) throws JSONException;

        abstract void failed(int code, Throwable e);

        @Override
        public void onFailure(Call call, IOException e) {
            // No response at all (connection error, timeout or cancel) is reported as code -1.
            failed(-1, e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            int httpCode = response.code();
            try {
                // The body is read before the success check, so a read error on either path
                // reports the HTTP code through the catch below.
                String text = response.body().string();
                if (response.isSuccessful()) {
                    answered(text);
                } else {
                    failed(httpCode, new IOException("HTTP " + httpCode + " " + response.message()));
                }
            } catch (IOException | JSONException e) {
                failed(httpCode, e);
            } finally {
                // Closing in finally releases the response on every path, even when a runtime
                // exception escapes a handler step.
                response.close();
            }
        }
    }

    private static void main(Runnable runnable) {
        // Each call makes a new main-looper Handler, so handlers run later on the main thread,
        // never inside the OkHttp callback.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
