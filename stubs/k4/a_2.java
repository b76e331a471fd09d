// Stand-in for the form-POST client (not served): sends the form through the OkHttpClient it is given, answers on the main thread.
package k4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import m4.e_2;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import p4.p_2;

public class a_2 {
    private static OkHttpClient client;

    public static void a(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static Builder b(String url) {
        return new Builder(url);
    }

    public static class Builder {
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();
        private e_2 priority = e_2.HIGH;

        Builder(String url) {
            this.url = url;
        }

        public Builder s(String key, String value) {
            form.add(key, value);
            return this;
        }

        public Builder u(e_2 priority) {
            this.priority = priority;
            return this;
        }

        public FormRequest t() {
            return new FormRequest(this);
        }
    }

    public static class FormRequest {
        private final Builder builder;

        FormRequest(Builder builder) {
            this.builder = builder;
        }

        public void p(p_2 listener) {
            Handler main = new Handler(Looper.getMainLooper());
            Request request;
            try {
                request = new Request.Builder().url(builder.url).tag(e_2.class, builder.priority).post(builder.form.build()).build();
            } catch (RuntimeException e) {
                main.post(() -> listener.a(new o4.a_2(0, "connectionError")));
                return;
            }
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> listener.a(new o4.a_2(0, "connectionError")));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        String body = r.body().string();
                        if (r.isSuccessful()) {
                            main.post(() -> listener.b(body));
                        } else {
                            main.post(() -> listener.a(new o4.a_2(r.code(), "responseFromServerError")));
                        }
                    } catch (IOException e) {
                        onFailure(call, e);
                    }
                }
            });
        }
    }
}
