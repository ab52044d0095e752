package com.netease.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class SessionTest extends GalaxyTestBase {

    @Test
    public void initReadsTheCallbackAndClearUndoesIt() throws Exception {
        callback.interval = 60_000;
        init();
        assertTrue(Galaxy.hasInited());
        assertEquals("app-key", Galaxy.getAppId());
        assertEquals("1.4.0", Galaxy.getVersion());
        assertEquals(60_000, DataSender.getInstance().getSendInterval());

        Galaxy.clear();
        assertFalse(Galaxy.hasInited());
        assertEquals(null, Galaxy.getAppId());
        Galaxy.start();
        Galaxy.doEventImmediately("after-clear");
        assertEquals("data", Galaxy.encrypt("data"));
        idle();
        assertTrue(Galaxy.isSessionEmpty());
        init();
        Galaxy.start();
        JSONObject record = upload().get(0);
        assertEquals("store", record.getJSONObject("i").getString("chl"));
        assertEquals(1, events(List.of(record)).size());
    }

    @Test
    public void startUploadsTheSessionRecord() throws Exception {
        callback.userInfo.put("name", "Ann");
        init();
        assertTrue(Galaxy.isSessionEmpty());
        Galaxy.start();
        List<JSONObject> records = upload();
        assertFalse(Galaxy.isSessionEmpty());
        assertEquals(1, records.size());
        JSONObject record = records.get(0);
        assertEquals(app.getSharedPreferences("galaxy_pref", 0).getString("galaxy_pref_key_1", ""),
                record.getString("s"));
        assertEquals(Galaxy.getDeviceId(app), record.getString("u"));
        assertEquals("app-key", record.getString("id"));
        assertEquals("", record.getString("p"));
        assertEquals("Ann", record.getJSONObject("ui").getString("name"));
        assertEquals("app-key", record.getJSONObject("i").getString("id"));
        assertEquals("^", event(events(records), "^").getString("n"));
        // A second start in the same session adds nothing.
        Galaxy.start();
        idle();
        assertFalse(file("galaxy_session").exists());
    }

    @Test
    public void startWithDelayUploadsAfterTheDelay() throws Exception {
        init();
        long begin = System.nanoTime();
        Galaxy.start(1500);
        assertEquals("^", events(upload()).get(0).getString("n"));
        assertTrue(System.nanoTime() - begin >= 1_400_000_000L);
    }

    @Test
    public void finishEndsAndUploadsTheSession() throws Exception {
        startSession();
        Galaxy.doEvent("tap");
        Galaxy.finish();
        List<JSONObject> events = events(upload());
        assertEquals("tap", events.get(0).getString("n"));
        JSONObject end = event(events, "$");
        assertTrue(end.getLong("du") >= 0);
        assertTrue(Galaxy.isSessionEmpty());
        assertEquals("", app.getSharedPreferences("galaxy_pref", 0).getString("galaxy_pref_key_1", null));
    }

    @Test
    public void backgroundEndsTheSessionThirtySecondsAfterTheLastStop() throws Exception {
        startSession();
        Galaxy.onActivityStart();
        Galaxy.onActivityStop();
        Galaxy.onActivityStart();
        idleFor(Duration.ofSeconds(31));
        assertEquals("a start within 30 s keeps the session", 0, callback.finishes);
        assertFalse(Galaxy.isSessionEmpty());

        Galaxy.onActivityStop();
        long stop = System.currentTimeMillis();
        idleFor(Duration.ofSeconds(29));
        assertEquals(0, callback.finishes);
        idleFor(Duration.ofSeconds(1));
        assertEquals(1, callback.finishes);
        idle();
        assertTrue(Galaxy.isSessionEmpty());
        // The end is backdated by the 30 s that passed since the stop.
        long ts = event(events(upload()), "$").getLong("ts");
        assertTrue(ts <= System.currentTimeMillis() - 30_000 && ts >= stop - 30_000);
    }

    @Test
    public void activityStartsFromTwoThreadsAreAllCounted() throws Exception {
        EventSession session = new EventSession();
        Runnable resumes = () -> {
            for (int i = 0; i < 1_000_000; i++) {
                session.resumeSession();
            }
        };
        Thread other = new Thread(resumes);
        other.start();
        resumes.run();
        other.join();
        assertEquals(2_000_001, session.resumeSession());
    }

    @Test
    public void aSessionLeftPausedIsClosedOnceBeforeTheNextOne() throws Exception {
        startSession();
        String old = app.getSharedPreferences("galaxy_pref", 0).getString("galaxy_pref_key_1", "");
        Galaxy.onActivityStart();
        Galaxy.doEvent("last");
        Galaxy.onActivityStop();
        idle();
        long pause = app.getSharedPreferences("galaxy_pref", 0).getLong("galaxy_pref_key_3", 0);
        assertTrue(pause > 0);
        // The app is killed: its pending session end never runs and the SDK starts afresh.
        ActionHandler.getActionHandler().getHandler().removeCallbacksAndMessages(null);
        Galaxy.clear();
        init();
        Galaxy.doEventImmediately("next");

        int ends = 0;
        boolean newSession = false;
        while (!newSession) {
            for (JSONObject record : upload()) {
                List<JSONObject> events = events(List.of(record));
                if (old.equals(record.getString("s"))) {
                    assertFalse("old session uploaded before the new one", newSession);
                    for (JSONObject event : events) {
                        if (event.getString("n").equals("$")) {
                            assertEquals(pause, event.getLong("ts"));
                            ends++;
                        }
                    }
                } else {
                    assertEquals("next", event(events, "next").getString("n"));
                    newSession = true;
                }
            }
        }
        assertEquals("the old session is closed once", 1, ends);
    }

    @Test
    public void passportProgAndUserInfoGoIntoTheUpload() throws Exception {
        callback.userInfo.put("level", 3);
        init();
        Galaxy.setPassport("ann@example.com");
        Galaxy.setProg("[\"beta\",2]");
        Galaxy.start();
        JSONObject record = upload().get(0);
        assertEquals("ann@example.com", record.getString("p"));
        assertEquals("beta", record.getJSONObject("i").getJSONArray("prog").getString(0));
        assertEquals(3, record.getJSONObject("ui").getInt("level"));
    }

    private static void idleFor(Duration duration) {
        shadowOf(ActionHandler.getActionHandler().getHandler().getLooper()).idleFor(duration);
    }
}
