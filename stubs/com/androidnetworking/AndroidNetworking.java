// Stand-in for the form-POST client (not served): sends the form through the OkHttpClient it is given, answers on the main thread.
package com.androidnetworking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AndroidNetworking {
    private static OkHttpClient client;

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static PostRequestBuilder post(String url) {
        return new PostRequestBuilder(url);
    }

    public static class PostRequestBuilder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();
        /**
         * Priority is only attached to the OkHttp request as a tag and nothing orders requests by
         * it, whereas the real library schedules its requests by priority.
         */
        private Priority priority = Priority.HIGH;

        PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value);
            return this;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    public static class ANRequest {
        private final PostRequestBuilder builder;

        ANRequest(PostRequestBuilder builder) {
            this.builder = builder;
        }

        public void getAsString(StringRequestListener listener) {
            Handler main = new Handler(Looper.getMainLooper());
            Request request;
            try {
                request = new Request.Builder().url(builder.url).tag(Priority.class, builder.priority).post(builder.form.build()).build();
            } catch (RuntimeException e) {
                main.post(() -> listener.onError(new ANError(0, "connectionError")));
                return;
            }
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> listener.onError(new ANError(0, "connectionError")));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        String body = r.body().string();
                        if (r.isSuccessful()) {
                            main.post(() -> listener.onResponse(body));
                        } else {
                            main.post(() -> listener.onError(new ANError(r.code(), "responseFromServerError")));
                        }
                    } catch (IOException e) {
                        onFailure(call, e);
                    }
                }
            });
        }
    }
}
