/*
 * Sends asynchronous GET and form-POST requests through one shared OkHttpClient. Both public
 * methods parse the URL, build the request from params and hand it to enqueue(). enqueue() adds
 * the headers and wraps the caller's callback so the response is closed once onResponse returns.
 * An unparsable URL is reported at once through onFailure on the calling thread, with a null Call.
 */
package com.evvifen.download.utils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 异步网络请求，结果通过okhttp的回调返回
 */
public class HttpUtil {
    /**
     * One client shared by all requests, so its connection pool and dispatcher threads are reused.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * GET请求，参数拼接为查询串
     */
    public static void GET(String url, Map<String, String> params, Map<String, String> headers, Callback callback) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            // The failure comes synchronously and with a null Call, so callbacks must not assume
            // call is non-null.
            callback.onFailure(null, new IOException("无效的地址：" + url));
            return;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        enqueue(new Request.Builder().url(urlBuilder.build()), headers, callback);
    }

    /**
     * POST请求，参数以表单提交
     */
    public static void postRequest(String url, Map<String, String> params, Map<String, String> headers, Callback callback) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            callback.onFailure(null, new IOException("无效的地址：" + url));
            return;
        }
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty string, because the form builder needs a
                // non-null value.
                form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        enqueue(new Request.Builder().url(httpUrl).post(form.build()), headers, callback);
    }

    private static void enqueue(Request.Builder builder, Map<String, String> headers, final Callback callback) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header() replaces any earlier value for the same name, and a null value becomes
                // "".
                builder.header(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        CLIENT.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body must be read inside the caller's onResponse, since the response is
                    // closed in finally as soon as that method returns or throws.
                    callback.onResponse(call, response);
                } finally {
                    response.close();
                }
            }
        });
    }
}
