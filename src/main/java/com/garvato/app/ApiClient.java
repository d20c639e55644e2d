/*
 * Sends asynchronous GET requests to a fixed list of mirror base addresses and hands a parsed JSON
 * object or an error message to a callback on the main thread. The public get starts at the first
 * mirror. A network failure or non-success status moves on to the next mirror, until the last one.
 * The static BASE_URL is shared by all instances and records the mirror that last returned a
 * response.
 */
package com.garvato.app;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiClient {
    /**
     * Mirrors are tried in this order, so the first entry is preferred.
     */
    private static final String[] BASE_URLS = {
            "https://c.video-api.example/api/app",
            "https://t.video-api.example/api/app",
            "https://video-site.example/api/app"
    };
    public static String BASE_URL = BASE_URLS[0];

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void get(String path, JsonCallback callback) {
        get(path, callback, 0);
    }

    // 请求失败时依次尝试下一个备用地址
    private void get(String path, JsonCallback callback, int index) {
        // The clamp keeps the index in range. Callers only recurse while index + 1 < length, so in
        // practice index is already within bounds.
        String baseUrl = BASE_URLS[Math.min(index, BASE_URLS.length - 1)];
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // A network error on the last mirror ends the chain and reports that exception's
                // message.
                if (index + 1 < BASE_URLS.length) {
                    get(path, callback, index + 1);
                } else {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // On the last mirror a non-success response is not retried; its body goes on to be
                // parsed as JSON like any other.
                if (!response.isSuccessful() && index + 1 < BASE_URLS.length) {
                    response.close();
                    get(path, callback, index + 1);
                    return;
                }
                // Recorded before parsing, so a mirror whose body fails to parse is still
                // recorded.
                BASE_URL = baseUrl;
                String body = response.body() == null ? "" : response.body().string();
                try {
                    JSONObject json = new JSONObject(body);
                    // The callback runs on the main thread, so implementations may touch views
                    // directly.
                    mainHandler.post(() -> callback.onSuccess(json));
                } catch (Exception e) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            }
        });
    }

    public interface JsonCallback {
        void onSuccess(JSONObject json);
        void onError(String message);
    }
}
