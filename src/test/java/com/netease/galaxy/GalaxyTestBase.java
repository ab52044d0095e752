package com.netease.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts each test from a cleared SDK and an empty files dir, with a MockWebServer as the server,
 * reached through the standard proxy settings, and an app's own GalaxyInitCallback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GalaxyTestBase {
    static final long WAIT_SECONDS = 10;

    final MockWebServer server = new MockWebServer();
    /** Answers by path; /news/c answers with a non-empty body unless a test sets another. */
    final Map<String, MockResponse> answers = new HashMap<>();
    /** When set, the server holds every answer until it is counted down. */
    volatile CountDownLatch hold;
    final AppCallback callback = new AppCallback();
    Application app;

    static class AppCallback implements GalaxyInitCallback {
        long interval;
        final Map<String, Object> userInfo = new HashMap<>();
        int finishes;

        @Override
        public void onSessionFinish(Context context) {
            finishes++;
        }

        @Override
        public void getUserInfo(Context context, Map<String, Object> info) {
            info.putAll(userInfo);
        }

        @Override
        public long getDataSendInterval() {
            return interval;
        }

        @Override
        public boolean getDoHttpsHost() {
            return false;
        }

        @Override
        public String getMetaData(Context context, String key) {
            return Galaxy.META_DATA_NAME_APPID.equals(key) ? "app-key" : "store";
        }
    }

    @Before
    public void startServer() throws Exception {
        answers.put("/news/c", new MockResponse().setBody("{\"stored\":1}"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                CountDownLatch latch = hold;
                if (latch != null) {
                    latch.await(WAIT_SECONDS, TimeUnit.SECONDS);
                }
                MockResponse answer = answers.get(path(request));
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        app = RuntimeEnvironment.getApplication();
        Galaxy.clear();
        Galaxy.setLogEnabled(false);
    }

    /** Each test ends with its uploads done, so no send of it reaches the next test's server. */
    @After
    public void stopServer() throws Exception {
        awaitUntil(() -> file("galaxy_galaxy_ps_body").length() == 0
                && file("galaxy_galaxy_ps_body_high_priority").length() == 0, "send files emptied");
        Galaxy.clear();
        server.shutdown();
    }

    void init() {
        Galaxy.init(app, callback);
    }

    /** Opens a session and waits until its upload is done, so plain events wait for the interval. */
    void startSession() throws Exception {
        init();
        Galaxy.start();
        upload();
        awaitSendTime("galaxy_pref_key_0");
    }

    /** Waits until a sender has stored the time of its last successful upload. */
    void awaitSendTime(String key) throws InterruptedException {
        awaitUntil(() -> app.getSharedPreferences("galaxy_pref", 0).getLong(key, 0) > 0, key);
    }

    static void awaitUntil(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.nanoTime() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the SDK's action thread has run everything posted so far. */
    static void idle() {
        shadowOf(ActionHandler.getActionHandler().getHandler().getLooper()).idle();
    }

    RecordedRequest take(String path) throws InterruptedException {
        RecordedRequest request = server.takeRequest(WAIT_SECONDS, TimeUnit.SECONDS);
        assertNotNull("no request to " + path, request);
        assertEquals(path, path(request));
        return request;
    }

    /** Through the proxy the request line holds the whole URL. */
    static String path(RecordedRequest request) {
        return HttpUrl.get(request.getRequestLine().split(" ")[1]).encodedPath();
    }

    /** The session records of the next upload, gunzipped. */
    List<JSONObject> upload() throws Exception {
        RecordedRequest request = take("/news/c");
        assertEquals("POST", request.getMethod());
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        JSONArray records = new JSONArray(
                Okio.buffer(Okio.source(new GZIPInputStream(request.getBody().inputStream()))).readUtf8());
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            result.add(records.getJSONObject(i));
        }
        return result;
    }

    /** The entries of "e" over all records, in order. */
    static List<JSONObject> events(List<JSONObject> records) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject record : records) {
            JSONArray e = record.optJSONArray("e");
            for (int i = 0; e != null && i < e.length(); i++) {
                result.add(e.optJSONObject(i));
            }
        }
        return result;
    }

    /** The only entry named n among the events. */
    static JSONObject event(List<JSONObject> events, String n) {
        JSONObject found = null;
        for (JSONObject event : events) {
            if (n.equals(event.optString("n"))) {
                assertNull("one entry " + n, found);
                found = event;
            }
        }
        assertNotNull("entry " + n, found);
        return found;
    }

    File file(String name) {
        return new File(app.getFilesDir(), name);
    }
}
