package com.github.shadowsocks.http;

import android.os.AsyncTask;

import com.github.shadowsocks.utils.Lg;

import java.io.IOException;

import okhttp3.FormBody;

/**
 * The debug page's test post: one api/info call with the stored token, made off the main thread;
 * the answer (HTTP code and body, or the error) is logged.
 */
public class CallAPI extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // An empty form body still makes this a POST. An IOException becomes a "failed: "
            // line, so onPostExecute always has something to log.
            return NetworkManager.getInstance().postSync("api/info", new FormBody.Builder().build());
        } catch (IOException e) {
            return "failed: " + e;
        }
    }

    @Override
    protected void onPostExecute(String answer) {
        Lg.d("CallAPI", "api/info answer: " + answer);
    }
}
