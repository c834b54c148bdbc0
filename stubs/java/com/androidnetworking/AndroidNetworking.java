package com.androidnetworking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for Fast Android Networking, which no registry here serves. It keeps only what the app
 * calls and hands the work on to OkHttp (HTTP) and Gson (JSON). Requests run on OkHttp's threads;
 * every callback comes back on the main looper.
 */
public final class AndroidNetworking {

    private static OkHttpClient client;
    private static final Gson GSON = new Gson();

    private AndroidNetworking() {
    }

    /**
     * The context is ignored, and the only setup is a shared OkHttpClient with 15 s connect and 30
     * s read timeouts. The library's initialize uses the context to set up its HTTP cache.
     */
    public static synchronized void initialize(Context context) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
    }

    public static RequestBuilder get(String url) {
        return new RequestBuilder(url, false);
    }

    public static RequestBuilder post(String url) {
        return new RequestBuilder(url, true);
    }

    private static synchronized OkHttpClient client() {
        initialize(null);
        return client;
    }

    public static final class RequestBuilder {
        private String url;
        private final boolean post;
        private final Request.Builder request = new Request.Builder();
        private final FormBody.Builder form = new FormBody.Builder();

        private RequestBuilder(String url, boolean post) {
            this.url = url;
            this.post = post;
        }

        /** Replaces each {name} in the URL with the URL-encoded value. */
        public RequestBuilder addPathParameter(String name, String value) {
            String encoded = URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
            url = url.replace("{" + name + "}", encoded);
            return this;
        }

        public RequestBuilder addHeaders(String name, String value) {
            request.addHeader(name, value == null ? "" : value);
            return this;
        }

        /** A form field of a POST body. */
        public RequestBuilder addBodyParameter(String name, String value) {
            form.add(name, value == null ? "" : value);
            return this;
        }

        /**
         * The priority is dropped, so requests run in whatever order OkHttp takes them, whereas
         * the library queues requests by priority.
         */
        public RequestBuilder setPriority(Priority priority) {
            return this;
        }

        public BuiltRequest build() {
            request.url(url);
            if (post) {
                request.post(form.build());
            }
            return new BuiltRequest(request.build());
        }
    }

    public static final class BuiltRequest {
        private final Request request;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        private BuiltRequest(Request request) {
            this.request = request;
        }

        /** A 2xx JSON body parsed into type; any other status, or a body that doesn't parse, is an error. */
        public <T> void getAsObject(final Class<T> type, final ParsedRequestListener<T> listener) {
            client().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliverError(listener, new ANError(0, null, e.getMessage(), e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    ANError error;
                    try (ResponseBody body = response.body()) {
                        String text = body != null ? body.string() : "";
                        if (!response.isSuccessful()) {
                            error = new ANError(response.code(), text, "HTTP " + response.code(), null);
                        } else {
                            try {
                                final T parsed = GSON.fromJson(text, type);
                                if (parsed != null) {
                                    mainHandler.post(() -> listener.onResponse(parsed));
                                    return;
                                }
                                error = new ANError(response.code(), text, "empty body", null);
                            } catch (JsonParseException e) {
                                error = new ANError(response.code(), text, "parse error: " + e.getMessage(), e);
                            }
                        }
                    } catch (IOException e) {
                        error = new ANError(response.code(), null, e.getMessage(), e);
                    }
                    deliverError(listener, error);
                }
            });
        }

        /** Every HTTP response goes to onResponse, its body read in full; onError only when none came. */
        public void getAsOkHttpResponse(final OkHttpResponseListener listener) {
            client().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mainHandler.post(() -> listener.onError(new ANError(0, null, e.getMessage(), e)));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (ResponseBody body = response.body()) {
                        byte[] bytes = body != null ? body.bytes() : new byte[0];
                        final Response buffered = response.newBuilder()
                                .body(ResponseBody.create(bytes, body != null ? body.contentType() : null))
                                .build();
                        mainHandler.post(() -> listener.onResponse(buffered));
                    } catch (IOException e) {
                        onFailure(call, e);
                    }
                }
            });
        }

        private <T> void deliverError(final ParsedRequestListener<T> listener, final ANError error) {
            mainHandler.post(() -> listener.onError(error));
        }
    }
}
