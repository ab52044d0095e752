/*
 * Checks how events reach the upload body: counted events wait in "galaxy_session" until the plain
 * send interval passes, a stop pairs with its start and carries the elapsed ms as "du", special
 * events merge into one object per id, immediate calls upload at once, and high-priority events
 * use their own files, send-time key and interval. Tests backdate the stored last-send time rather
 * than wait out a real interval, and read each upload through the base class's server.
 */
package com.netease.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class EventTest extends GalaxyTestBase {

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Stores now minus millis under the key, so the sender sees that much time passed since its
     * last upload.
     */
    private void lastSendTimeBack(String key, long millis) {
        app.getSharedPreferences("galaxy_pref", 0).edit()
                .putLong(key, System.currentTimeMillis() - millis).commit();
    }

    @Test
    public void countedEventsWaitForTheSendInterval() throws Exception {
        init();
        Galaxy.doEvent("first");
        List<JSONObject> events = events(upload());
        // The first upload after init opens with a "^" entry; a plain doEvent has a count "t" of
        // 1.
        assertEquals("^", events.get(0).getString("n"));
        assertEquals(1, event(events, "first").getInt("t"));
        // Once a send time is stored, the next counted events are held instead of sent.
        awaitSendTime("galaxy_pref_key_0");

        Galaxy.doEvent("count", 3);
        Galaxy.doEvent("tag", "red");
        Galaxy.doEvent("tagCount", "blue", 2);
        Galaxy.doEvent("map", map("k", "v"));
        Galaxy.doEvent("mapCount", map("k", 1), 4);
        idle();
        assertTrue("kept within the 5 min interval", file("galaxy_session").exists());
        // 5 min + 1 s ago is 301 000 ms, past the 300 000 ms default, so the next event sends
        // everything held.
        lastSendTimeBack("galaxy_pref_key_0", 5 * 60 * 1000 + 1000);
        Galaxy.doEvent("late");
        events = events(upload());
        // Entry fields: "t" count, "g" tag, "kv" map, "ts" time.
        assertEquals(3, event(events, "count").getInt("t"));
        assertEquals("red", event(events, "tag").getString("g"));
        JSONObject tagCount = event(events, "tagCount");
        assertEquals("blue", tagCount.getString("g"));
        assertEquals(2, tagCount.getInt("t"));
        assertEquals("v", event(events, "map").getJSONObject("kv").getString("k"));
        JSONObject mapCount = event(events, "mapCount");
        assertEquals(1, mapCount.getJSONObject("kv").getInt("k"));
        assertEquals(4, mapCount.getInt("t"));
        assertTrue(event(events, "late").getLong("ts") > 0);
    }

    @Test
    public void sendIntervalHasAFloorAndADefault() {
        // 10 000 is below the floor and is raised to 30 000.
        callback.interval = 10_000;
        init();
        assertEquals(30_000, DataSender.getInstance().getSendInterval());
        // clear() is needed before init can run again with the new interval.
        Galaxy.clear();
        // An interval of 0 falls back to the five-minute default.
        callback.interval = 0;
        init();
        assertEquals(5 * 60 * 1000, DataSender.getInstance().getSendInterval());
    }

    @Test
    public void durationEventsCarryTheTimeBetweenStartAndStop() throws Exception {
        startSession();
        // A stop with no start adds no entry, and neither does the stop tagged "b".
        Galaxy.doStopDurationEvent("never-started");
        Galaxy.doStartDurationEvent("plain");
        Galaxy.doStartDurationEvent("tagged", "a");
        Galaxy.doStartDurationEvent("mapped", map("k", "v"));
        // A second start with another map value stays unmatched; the final count of 4 shows
        // unmatched starts add nothing at finish.
        Galaxy.doStartDurationEvent("mapped", map("k", "other"));
        Thread.sleep(50);
        Galaxy.doStopDurationEvent("plain");
        Galaxy.doStopDurationEvent("tagged", "b");
        Galaxy.doStopDurationEvent("tagged", "a");
        // The extra map is merged into "kv", and a duration entry has no count "t".
        Galaxy.doStopDurationEvent("mapped", map("k", "v"), map("extra", 7));
        Galaxy.finish();
        List<JSONObject> events = events(upload());
        assertTrue(event(events, "plain").getLong("du") >= 50);
        JSONObject tagged = event(events, "tagged");
        assertEquals("a", tagged.getString("g"));
        assertTrue(tagged.getLong("du") >= 50);
        JSONObject mapped = event(events, "mapped");
        assertEquals("v", mapped.getJSONObject("kv").getString("k"));
        assertEquals(7, mapped.getJSONObject("kv").getInt("extra"));
        assertTrue(mapped.getLong("du") >= 50);
        assertFalse(mapped.has("t"));
        assertEquals("$", events.get(events.size() - 1).getString("n"));
        assertEquals("only the matched stops and the end", 4, events.size());
    }

    @Test
    public void aStopWithExtraTagsClosesItsStart() throws Exception {
        startSession();
        Galaxy.doStartDurationEvent("mapped", map("k", "v"));
        Thread.sleep(50);
        // The extra map's k=w overrides the start's k=v in "kv".
        Galaxy.doStopDurationEvent("mapped", map("k", "v"), map("k", "w"));
        Galaxy.doStartDurationEvent("mapped", map("k", "v"));
        // The second pair must be timed from its own start, not the first, so "du" stays under 50.
        Galaxy.doStopDurationEvent("mapped", map("k", "v"), null);
        Galaxy.finish();
        List<JSONObject> events = events(upload());
        assertEquals("w", events.get(0).getJSONObject("kv").getString("k"));
        assertTrue("timed from its own start", events.get(1).getLong("du") < 50);
    }

    @Test
    public void durationChangeKeepsOneOpenAndFinishEndsIt() throws Exception {
        startSession();
        Galaxy.doDurationChangeEvent("page", "home");
        // Repeating the open tag adds nothing: "home" appears once in the five entries.
        Galaxy.doDurationChangeEvent("page", "home");
        Galaxy.doDurationChangeEvent("page", "list", Collections.singletonList("ad"));
        Galaxy.doDurationChangeEvent("page", "list", Collections.singletonList("other"));
        // The tag of an append tag: the old "ad" ends before the new one starts.
        Galaxy.doDurationChangeEvent("page", "ad");
        Galaxy.finish();
        List<JSONObject> events = events(upload());
        assertEquals(5, events.size());
        assertEquals("home", events.get(0).getString("g"));
        assertEquals("list", events.get(1).getString("g"));
        assertEquals("ad", events.get(2).getString("g"));
        assertEquals("ad", events.get(3).getString("g"));
        assertEquals("$", events.get(4).getString("n"));
    }

    @Test
    public void adMonitorEventsCarryTypeDurationAndProgress() throws Exception {
        startSession();
        Galaxy.doEvent("ad", map("slot", "top"), "show", 1200, 0.5f);
        // A negative duration becomes 0; an empty type and negative progress are left out.
        Galaxy.doEvent("bare", null, "", -5, -1);
        Galaxy.finish();
        List<JSONObject> events = events(upload());
        JSONObject ad = event(events, "ad");
        assertEquals("show", ad.getString("tp"));
        assertEquals(1200, ad.getLong("du"));
        assertEquals(0.5, ad.getDouble("pg"), 0.001);
        assertEquals("top", ad.getJSONObject("kv").getString("slot"));
        JSONObject bare = event(events, "bare");
        assertEquals(0, bare.getLong("du"));
        assertFalse(bare.has("tp") || bare.has("pg"));
    }

    @Test
    public void everyImmediateCallUploadsAtOnce() throws Exception {
        startSession();
        // Insertion order lets each upload be checked against the call that caused it.
        Map<String, Runnable> calls = new java.util.LinkedHashMap<>();
        calls.put("id", () -> Galaxy.doEventImmediately("id"));
        calls.put("count", () -> Galaxy.doEventImmediately("count", 2));
        calls.put("tag", () -> Galaxy.doEventImmediately("tag", "g"));
        calls.put("tagCount", () -> Galaxy.doEventImmediately("tagCount", "g", 2));
        calls.put("map", () -> Galaxy.doEventImmediately("map", map("k", 1)));
        calls.put("mapCount", () -> Galaxy.doEventImmediately("mapCount", map("k", 1), 2));
        calls.put("ad", () -> Galaxy.doEventImmediately("ad", map("k", 1), "click", 5, 1f));
        calls.put("plain", () -> {
            Galaxy.doStartDurationEventImmediately("plain");
            Galaxy.doStopDurationEventImmediately("plain");
        });
        calls.put("tagged", () -> {
            Galaxy.doStartDurationEventImmediately("tagged", "g");
            Galaxy.doStopDurationEventImmediately("tagged", "g");
        });
        calls.put("mapped", () -> {
            Galaxy.doStartDurationEventImmediately("mapped", map("k", 1));
            Galaxy.doStopDurationEventImmediately("mapped", map("k", 1), map("x", 2));
        });
        calls.put("special", () -> Galaxy.doSpecialEventImmediately("special", map("k", 1)));
        for (Map.Entry<String, Runnable> call : calls.entrySet()) {
            call.getValue().run();
            // Each call must cause its own upload; upload() takes the next request, so a missing
            // one would fail here.
            List<JSONObject> records = upload();
            if (call.getKey().equals("special")) {
                // A special event sits under its id as a key of the record, not in "e".
                assertEquals(1, records.get(0).getJSONObject("special").getInt("k"));
            } else {
                event(events(records), call.getKey());
            }
        }
    }

    @Test
    public void highPriorityEventsKeepTheirOwnFilesTimeAndInterval() throws Exception {
        startSession();
        // With no stored send time under galaxy_pref_key_4 yet, the first high-priority event
        // uploads at once.
        Galaxy.doEventHighPriority("urgent", "now");
        List<JSONObject> events = events(upload());
        assertEquals(1, events.size());
        assertEquals("now", events.get(0).getString("g"));
        assertTrue(file("galaxy_galaxy_ps_body_high_priority").exists());
        awaitSendTime("galaxy_pref_key_4");

        Galaxy.setSendHighPriorityDataInterval(60_000);
        Galaxy.doEventHighPriority("held", map("k", 1));
        Galaxy.doStartDurationEventHighPriority("watch", map("k", 1));
        Galaxy.doStopDurationEventHighPriority("watch", map("k", 1), map("x", 2));
        Galaxy.doEventHighPriority("adHigh", map("k", 1), "show", 10, 0.25f);
        idle();
        assertTrue(file("galaxy_session1").exists());
        assertFalse("the plain session is untouched", file("galaxy_session").exists());
        // 61 s ago passes the 60 s interval set above, so the next event sends the four held
        // entries.
        lastSendTimeBack("galaxy_pref_key_4", 61_000);
        Galaxy.doEventHighPriority("due", "x");
        events = events(upload());
        assertEquals(4, events.size());
        assertEquals(2, event(events, "watch").getJSONObject("kv").getInt("x"));
        assertEquals("show", event(events, "adHigh").getString("tp"));
        // The plain send time still holds plain events back.
        Galaxy.doEvent("plain");
        idle();
        assertTrue(file("galaxy_session").exists());
    }

    @Test
    public void specialEventsMergeIntoTheirObject() throws Exception {
        startSession();
        Galaxy.doSpecialEvent("profile", map("a", 1));
        Galaxy.doSpecialEvent("profile", map("b", 2));
        // An empty map changes nothing; the later a=3 overwrites a=1, leaving two keys.
        Galaxy.doSpecialEvent("profile", new HashMap<String, Object>());
        Galaxy.doSpecialEventImmediately("profile", map("a", 3));
        JSONObject profile = upload().get(0).getJSONObject("profile");
        assertEquals(3, profile.getInt("a"));
        assertEquals(2, profile.getInt("b"));
        assertEquals(2, profile.length());
    }

    @Test
    public void emptyEventIdsAreDropped() throws Exception {
        startSession();
        // Empty and null ids are dropped, so "marker" is the only entry uploaded.
        Galaxy.doEvent("");
        Galaxy.doEvent(null, 2);
        Galaxy.doSpecialEvent("", map("a", 1));
        Galaxy.doEventImmediately("marker");
        List<JSONObject> records = upload();
        assertEquals("marker", events(records).get(0).getString("n"));
        assertEquals(1, events(records).size());
    }
}
