// Stand-in for the OkGo HTTP library: hands a GET to OkHttp and calls back on the main thread.
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class OkGo {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static final class GetRequest<T> {

        private final String url;

        GetRequest(String url) {
            this.url = url;
        }

        public void execute(final StringCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(main, callback, Response.<String>error(e));
                }

                @Override
                public void onResponse(Call call, okhttp3.Response raw) throws IOException {
                    String body = raw.body().string();
                    deliver(main, callback, raw.isSuccessful() ? Response.success(body)
                            : Response.<String>error(new IOException("HTTP " + raw.code())));
                }
            });
        }

        private static void deliver(Handler main, final StringCallback callback, final Response<String> response) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    // Only onSuccess or onError runs here; real OkGo also calls onStart before the
                    // request and onFinish after it.
                    if (response.getException() == null) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response);
                    }
                }
            });
        }
    }
}
