/*
 * Turns a RequestData into one synchronous OkHttp call and wraps the outcome in a GalaxyResponse.
 * startRequest builds the request. It asks generateRequestBody for a body taken from raw data or
 * from form params, gzip-wrapped when requested, then picks the shared client or a copy with
 * per-request timeouts. The response body is read fully into a string and the headers are
 * flattened into a map. Each call past the null check writes one info log line with the URL and
 * then either the status, headers and body, or the exception.
 */
package com.netease.galaxy.net;

import com.netease.cm.core.log.NTLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

class GalaxyRequest implements IRequest {

    private static final String TAG = "GalaxyVolleyRequest";
    /**
     * Set once by the constructor; when it is null, startRequest returns null and no body is
     * built.
     */
    private RequestData requestData;
    /**
     * Applied only to raw data bodies; params go through FormBody, which carries its own form
     * content type.
     */
    private static final MediaType formMediaType = MediaType
            .parse("application/x-www-form-urlencoded; charset=UTF-8");

    GalaxyRequest(RequestData requestData) {
        this.requestData = requestData;
    }

    /**
     * Raw data takes precedence: when getData is non-null the params are ignored. The result is
     * null when there is no requestData, no data, and no params or only an empty param map; that
     * null is the body a GET needs.
     */
    private RequestBody generateRequestBody() {
        RequestBody requestBody = null;
        if (requestData != null) {
            if (requestData.getData() != null) {
                requestBody = RequestBody.create(formMediaType, requestData.getData());
            } else if (requestData.getParams() != null && requestData.getParams().size() > 0) {
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                Iterator<Map.Entry<String, String>> iter = requestData.getParams().entrySet().iterator();
                Map.Entry<String, String> paramEntry;
                while (iter.hasNext()) {
                    paramEntry = iter.next();
                    // Null entries are skipped.
                    if (paramEntry != null) {
                        formBodyBuilder.add(paramEntry.getKey(),
                                paramEntry.getValue());
                    }
                }
                requestBody = formBodyBuilder.build();
            }
            if(requestBody != null) {
                // Gzip wrapping applies only to a real body, so a bodyless request stays null even
                // when isDoGzip is set.
                if(requestData.isDoGzip()) {
                    requestBody = gzip(requestBody);
                }
            }
        }
        return requestBody;
    }

    /**
     * Wraps the body so its bytes are compressed as they stream out, while the content type stays
     * that of the inner body.
     */
    private RequestBody gzip(final RequestBody body) {
        if(body == null) {
            return null;
        }
        return new RequestBody() {

            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // -1 marks the length as unknown, because the compressed size is only known once
                // writeTo has run.
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzip = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzip);
                // Closing the gzip sink writes the gzip trailer; without it the receiver would get
                // a truncated stream.
                gzip.close();
            }
        };
    }

    @Override
    public GalaxyResponse startRequest() throws Throwable {
        GalaxyResponse response = null;
        if (requestData == null) {
            return response;
        }
        // OkHttp rejects a body on GET and requires one on POST, so isGet must agree with whether
        // data or params are set.
        Request.Builder requestBuilder = new Request.Builder().url(requestData.getUrl())
                .method(requestData.isGet() ? "GET" : "POST", generateRequestBody());
        // These headers are added even when the body is null; chunked transfer fits the unknown
        // length reported by the gzip wrapper.
        if(requestData.isDoGzip()) {
            requestBuilder.header("Content-Encoding", "gzip");
            requestBuilder.addHeader("Transfer-Encoding", "chunked");
        }
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("Response url:").append(requestData.getUrl());
        try {
            OkHttpClient okHttpClient;
            // A positive timeout in milliseconds gets a derived client that uses it for connect,
            // write and read; zero or a negative value keeps the shared client's own settings.
            if(requestData.getTimeout() > 0) {
                okHttpClient = GalaxyOkHttp.getClient().newBuilder()
                        .connectTimeout(requestData.getTimeout(), TimeUnit.MILLISECONDS)
                        .writeTimeout(requestData.getTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(requestData.getTimeout(), TimeUnit.MILLISECONDS).build();
            } else {
                okHttpClient = GalaxyOkHttp.getClient();
            }
            Response okHttpResponse = okHttpClient.newCall(requestBuilder.build()).execute();
            // string() reads the whole body into memory and closes it, so the body cannot be read
            // a second time.
            String responseStr = okHttpResponse.body().string();
            sBuilder.append(" ; StatusCode:").append(okHttpResponse.code()).append("\n").append(okHttpResponse.headers())
                    .append(responseStr);
            Map<String, String> map = new HashMap<>();
            if(okHttpResponse != null) {
                Headers headers = okHttpResponse.headers();
                if(headers != null) {
                    int len = headers.size();
                    // Repeated header names collapse because put overwrites: with two Set-Cookie
                    // headers only the second value stays in the map.
                    for (int i = 0; i < len; i++) {
                        map.put(headers.name(i), headers.value(i));
                    }
                }
            }
            response = new GalaxyResponse(okHttpResponse.code(), responseStr, map);
        } catch (Throwable e) {
            // The failure is added to the log text and then rethrown, so the caller receives the
            // original Throwable.
            sBuilder.append("\nException:" + e);
            throw e;
        } finally {
            // Logging in finally writes the line on both paths, after any exception text has been
            // appended.
            NTLog.i(TAG, sBuilder.toString());
        }
        return response;
    }
}
