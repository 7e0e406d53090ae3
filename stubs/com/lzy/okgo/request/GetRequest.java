/*
 * Runs a plain HttpURLConnection GET on a new thread; unlike OkGo, a non-2xx answer or I/O failure
 * is only logged here and no error callback is ever called.
 */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for OkGo's GetRequest: the query parameters, then a GET on a background thread whose
 * successful answer reaches the callback on the main thread. A failed request is logged.
 */
public class GetRequest<T> {
    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    public GetRequest(String url) {
        this.url = url;
    }

    public GetRequest<T> params(String key, String value) {
        params.put(key, value);
        return this;
    }

    public void execute(final StringCallback callback) {
        new Thread(() -> {
            try {
                StringBuilder query = new StringBuilder(url);
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.append(query.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(query.toString()).openConnection();
                conn.setConnectTimeout(20 * 1000);
                if (conn.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                in.close();
                final Response<String> response = new Response<>(body.toString("UTF-8"));
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(response));
            } catch (IOException e) {
                Log.e("OkGo", "GET " + url + " failed: " + e);
            }
        }).start();
    }
}
