/*
 * Records one analytics event into the JSON of its current session and decides when to hand stored
 * session data to a sender. It overrides the session hooks of Action: startSession closes and
 * sends any previous session, then opens a new one; doAction adds the event; finishSession adds
 * the end event and clears the session; finallyDoAction trims pending duration starts and may
 * send. Session JSON is read, cached and flushed through inherited helpers, and high-priority
 * events use their own cache map, file name and sender. A duration start is held in a static
 * per-session list, and only the matching end is written, with du taken from the two timestamps.
 */
package com.netease.galaxy;

import android.content.Context;
import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class EventAction extends Action {
    /**
     * Pending duration-start events keyed by session id; each waits here until an end with the
     * same name, group and key-values arrives. It is changed only under ACTION_LOCK because the
     * lists inside are plain ArrayLists.
     */
    private static final Map<String, List<JSONObject>> DURATION_EVENTS = new ConcurrentHashMap<String, List<JSONObject>>();

    /**
     * Separate cache for high-priority actions, so their session JSON never shares entries with
     * the inherited cache; it is created lazily on first use.
     */
    private static Map<String, SoftReference<JSONObject>> SESSION_CACHE_HIGH_PRIORITY;

    protected EventData mEventData;

    EventAction(EventData eventData) {
        this.mEventData = eventData;

        // A null argument is replaced by an empty EventData, whose event id is empty and whose
        // timestamp is now, so the later calls need no null checks on mEventData.
        if (mEventData == null) {
            mEventData = new EventData();
        }
    }

    @Override
    protected boolean isStartSessionAction() {
        // NOTES: return true if this event data is start session
        return Constants.GALAXY_EVENT_ID_START.equals(mEventData.getEventId());
    }

    @Override
    protected boolean isFinishSessionAction() {
        // NOTES: return true if this event data is finish session
        return Constants.GALAXY_EVENT_ID_END.equals(mEventData.getEventId());
    }

    @Override
    protected String getSessionId() {
        return mEventData.getSession().getSessionId();
    }

    @Override
    protected boolean isSessionEmpty() {
        return mEventData.getSession().isEmpty();
    }

    @Override
    protected void startSession() {
        // The order matters: the last unfinished session is closed and flushed to file first, and
        // then the whole file, including that close, goes to the sender before any new session
        // writes to it.
        handleLastSession();

        // NOTES: here, send the previous session data if exist;
        sendSessionData();

        // When the first event is not itself a start, a synthetic start marked not-to-send is run
        // instead, which comes back here with isStartSessionAction true; this call then returns
        // without recording anything more here.
        if (!isStartSessionAction()) {
            // start new session
            Logger.i("Append start event.");
            EventData startEvent = new EventData(Constants.GALAXY_EVENT_ID_START);
            startEvent.setForceNotSend(true);
            EventAction startAction = new EventAction(startEvent);
            startAction.run();
            return;
        }
        // NOTES: real start session and BEFORE doAction()
        mEventData.getSession().updateSession(getContext());

        // updateSession above has to run first, because it creates the new id read here and the
        // start time that the end event's du is later measured from.
        String sessionId = getSessionId();

        // Only the JSON built at the start of a session carries the info and user-info extras.
        JSONObject sessionJson = createSessionJson(getContext(), sessionId, true);

        Logger.i("Start session json: " + sessionJson);

        flushSessionJson(getContext(), sessionId, sessionJson);
    }

    /**
     * The end event's du is measured from the in-memory session start time, and clearSession
     * zeroes that time and empties the id, so swapping the two steps would record the end under an
     * empty session with du measured from 0.
     */
    @Override
    protected void finishSession() {
        // NOTES: Must do action before clear session
        doAction();

        // NOTES: clear session info
        mEventData.getSession().clearSession(this.getContext());
    }

    @Override
    protected void doAction() {
        String sessionId = getSessionId();

        JSONObject sessionJson = getSessionJson(getContext(), sessionId);

        // Falls back to a bare session JSON that holds only the ids, with no extras, when nothing
        // is cached or stored for this id.
        if (sessionJson == null) {
            sessionJson = createSessionJson(getContext(), sessionId, false);
        }

        // A null result means the event was not recorded (duration start, unmatched end, missing
        // id or tags), so nothing is flushed.
        sessionJson = doEventAction(sessionJson);

        if (sessionJson != null) {
            flushSessionJson(getContext(), sessionId, sessionJson);
        }
    }

    @Override
    protected void finallyDoAction() {
        super.finallyDoAction();

        // Drops the pending duration starts of every other session, so a start that was never
        // ended before the session changed is lost.
        trimDurationEvent(getSessionId());

        if (needSendData()) {
            sendSessionData();
        }
    }

    @Override
    protected Map<String, SoftReference<JSONObject>> getSessionCache() {
        // High-priority events get their own map; all others use the inherited cache.
        if (isHighPriority()) {
            if (SESSION_CACHE_HIGH_PRIORITY == null) {
                SESSION_CACHE_HIGH_PRIORITY = new HashMap<String, SoftReference<JSONObject>>();
            }
            return SESSION_CACHE_HIGH_PRIORITY;
        }
        return super.getSessionCache();
    }

    private void handleLastSession() {
        // NOTES: close the last session with an end event and flush it to file
        String sessionId = mEventData.getSession().getLastSessionId(getContext());
        long sessionBeginTime = mEventData.getSession().getLastSessionStartTime(getContext());
        long sessionPauseTime = mEventData.getSession().getLastSessionPauseTime(getContext());
        // The stored pause time is reset to 0 whenever a session starts or is cleared, and once
        // the session is closed here. So this fires once for a session that was paused and never
        // finished. A finished session has an empty id and is skipped.
        if (!TextUtils.isEmpty(sessionId) && sessionBeginTime > 0 && sessionPauseTime > 0) {
            Logger.i("Last session, sessionId:" + sessionId +
                    "; session start time: " + sessionBeginTime +
                    "; session pause time: " + sessionPauseTime);
            // The stored JSON is reused when present, so the end event is appended after that
            // session's recorded events.
            JSONObject sessionJson = getSessionJson(getContext(), sessionId);

            if (sessionJson == null) {
                // NOTES: if non exists or error
                sessionJson = createSessionJson(getContext(), sessionId, false);
            }

            // Stored JSON that belongs to another session is left untouched, so the end event
            // cannot land in the wrong session; a freshly created JSON carries this id and passes.
            if (!sessionId.equals(JsonUtil.getJsonStringValue(sessionJson, Constants.GALAXY_JSON_KEY_SESSIONID))) {
                return;
            }


            JSONObject endEvent = new JSONObject();
            JsonUtil.putJsonValue(endEvent, Constants.GALAXY_EVENT_ID_END, Constants.GALAXY_JSON_KEY_EVENT_ID);
            JsonUtil.putJsonValue(endEvent, sessionPauseTime, Constants.GALAXY_JSON_KEY_EVENT_TIMESTAMP);
            // For example, a begin at 1000 and a pause at 4000 give du 3000; a pause earlier than
            // the begin gives 0.
            long duration = Math.max(sessionPauseTime - sessionBeginTime, 0);
            JsonUtil.putJsonValue(endEvent, duration, Constants.GALAXY_JSON_KEY_EVENT_DURATION);
            putToSessionEventArray(sessionJson, endEvent);

            Logger.i("Last session json: " + sessionJson.toString());
            flushSessionJson(getContext(), sessionId, sessionJson);
            // The synthetic "^" of a plain event comes here again; it must not close it twice.
            mEventData.getSession().updateSessionPauseTime(getContext(), 0);
        }
    }

    /**
     * Builds the common header of a session: the session id, device id, passport and app id, plus
     * the optional extras.
     */
    private JSONObject createSessionJson(Context ctx, String sessionId, boolean needExtras) {
        Logger.i("Create session json for sessionId: " + sessionId);

        JSONObject sessionJson = new JSONObject();

        // NOTES: {"s": "session id", "u": "dev id", "p": "passport", "id": "app id",
        //         "i": {...}, "ui": {...}}

        JsonUtil.putJsonValue(sessionJson, sessionId, Constants.GALAXY_JSON_KEY_SESSIONID);
        JsonUtil.putJsonValue(sessionJson, Tools.getDevicesId(ctx), Constants.GALAXY_JSON_KEY_DEVICEID);
        JsonUtil.putJsonValue(sessionJson, GalaxyImpl.getPassport(), Constants.GALAXY_JSON_KEY_PASSPORT);
        JsonUtil.putJsonValue(sessionJson, Tools.getAppId(ctx), Constants.GALAXY_JSON_KEY_APPID);

        // The extras are looked up for this session id, and a null result from either lookup
        // leaves its key out.
        if (needExtras) {
            JSONObject infoJson = Tools.getInfo(ctx, sessionId);
            if (infoJson != null) {
                JsonUtil.putJsonValue(sessionJson, infoJson, Constants.GALAXY_JSON_KEY_INFO);
            }

            JSONObject userInfoJson = Tools.getUserInfo();

            if (userInfoJson != null) {
                JsonUtil.putJsonValue(sessionJson, userInfoJson, Constants.GALAXY_JSON_KEY_USER_INFO);
            }
        }

        return sessionJson;
    }

    /**
     * Appends to the session's event array, which getSessionEventArray creates when it is missing;
     * null inputs are ignored.
     */
    private void putToSessionEventArray(JSONObject sessionJSON, JSONObject event) {
        if (sessionJSON == null || event == null) {
            return;
        }
        JSONArray sessionEventArray = getSessionEventArray(sessionJSON);

        if (sessionEventArray == null) {
            return;
        }

        sessionEventArray.put(event);
    }

    /**
     * Typed events are not appended; their key-values are merged by JsonUtil.putAll into one
     * object kept under the type name, so repeated events of the same type share that object.
     */
    private void putToSessionEventType(JSONObject sessionJSON, JSONObject event, String eventType) {
        if (sessionJSON == null || event == null || TextUtils.isEmpty(eventType)) {
            return;
        }

        JSONObject sessionEventTypeObject = getSessionEventTypeObject(sessionJSON, eventType);

        JsonUtil.putAll(sessionEventTypeObject, event);
    }

    /**
     * Get-or-create: a missing array is attached to sessionJson before it is returned, so later
     * appends land in the session JSON.
     */
    private JSONArray getSessionEventArray(JSONObject sessionJson) {
        if (sessionJson == null) {
            return null;
        }

        JSONArray sessionEventArray = JsonUtil.getJsonArrayValue(sessionJson, Constants.GALAXY_JSON_KEY_EVENT);

        if (sessionEventArray == null) {
            sessionEventArray = new JSONArray();

            JsonUtil.putJsonValue(sessionJson, sessionEventArray, Constants.GALAXY_JSON_KEY_EVENT);
        }

        return sessionEventArray;
    }

    /**
     * Get-or-create for the per-type object, attached to sessionJson under the type name; an empty
     * type gives null.
     */
    private JSONObject getSessionEventTypeObject(JSONObject sessionJson, String eventType) {
        if (sessionJson == null || TextUtils.isEmpty(eventType)) {
            return null;
        }

        JSONObject sessionEventTypeObject = JsonUtil.getJsonObjectValue(sessionJson, eventType);

        if (sessionEventTypeObject == null) {
            sessionEventTypeObject = new JSONObject();
            JsonUtil.putJsonValue(sessionJson, sessionEventTypeObject, eventType);
        }

        return sessionEventTypeObject;
    }

    /**
     * Builds the JSON for this event and adds it to sessionJson. It returns sessionJson when
     * something was added and null otherwise, and doAction flushes only a non-null result.
     */
    private JSONObject doEventAction(JSONObject sessionJson) {
        if (sessionJson == null) {
            return null;
        }

        String sessionId = JsonUtil.getJsonStringValue(sessionJson, Constants.GALAXY_JSON_KEY_SESSIONID);
        if (TextUtils.isEmpty(sessionId)) {
            return null;
        }

        Logger.i("Do event for session: " + sessionId);

        String eventType = mEventData.getEventType();
        // A custom type sends the tags into a per-type object; a type equal to the event-array
        // key, or no type, falls through to the event-id paths below.
        if (!TextUtils.isEmpty(eventType) && !Constants.GALAXY_JSON_KEY_EVENT.equals(eventType)) {
            Map<String, Object> tags = mEventData.getTags();
            // A typed event without tags has nothing to record.
            if (tags == null || tags.isEmpty()) {
                return null;
            }

            // NOTES: tags map
            JSONObject eventJSON = new JSONObject(tags);

            Logger.i("AddEvent: eventType:" + eventType + "; eventJson:" + eventJSON.toString());

            putToSessionEventType(sessionJson, eventJSON, eventType);
            return sessionJson;
        }

        String eventId = mEventData.getEventId();
        if (TextUtils.isEmpty(eventId)) {
            return null;
        }

        // A start records only its id and timestamp; tags, count and du are not written.
        if (Constants.GALAXY_EVENT_ID_START.equals(eventId)) {
            JSONObject eventJSON = new JSONObject();
            JsonUtil.putJsonValue(eventJSON, eventId, Constants.GALAXY_JSON_KEY_EVENT_ID);
            JsonUtil.putJsonValue(eventJSON, mEventData.getTimestamp(), Constants.GALAXY_JSON_KEY_EVENT_TIMESTAMP);

            Logger.i("AddEvent: eventType:" + eventType + "; eventJson:" + eventJSON.toString());

            putToSessionEventArray(sessionJson, eventJSON);
            return sessionJson;
        }

        if (Constants.GALAXY_EVENT_ID_END.equals(eventId)) {
            JSONObject eventJSON = new JSONObject();
            JsonUtil.putJsonValue(eventJSON, eventId, Constants.GALAXY_JSON_KEY_EVENT_ID);
            JsonUtil.putJsonValue(eventJSON, mEventData.getTimestamp(), Constants.GALAXY_JSON_KEY_EVENT_TIMESTAMP);
            // du is the end timestamp minus the in-memory session start, clamped at 0: a start at
            // 10000 and an end at 25000 give 15000. finishSession relies on this running before
            // the start is cleared.
            long start = mEventData.getSession().getSessionStartTime();
            JsonUtil.putJsonValue(eventJSON, Math.max(mEventData.getTimestamp() - start, 0),
                    "du");

            Logger.i("AddEvent: eventType:" + eventType + "; eventJson:" + eventJSON.toString());

            putToSessionEventArray(sessionJson, eventJSON);
            return sessionJson;
        }

        // NOTES: other's commit to "e" as a array
        JSONObject eventJSON = new JSONObject();

        JsonUtil.putJsonValue(eventJSON, eventId, Constants.GALAXY_JSON_KEY_EVENT_ID);

        // EventData keeps group and key-values mutually exclusive, so normally at most one of the
        // two is written.
        String group = mEventData.getTag();
        if (!TextUtils.isEmpty(group)) {
            JsonUtil.putJsonValue(eventJSON, group, Constants.GALAXY_JSON_KEY_EVENT_TAG);
        }

        Map<String, Object> kvs = mEventData.getTags();
        if (kvs != null && !kvs.isEmpty()) {
            JSONObject kvJSON = new JSONObject(kvs);

            JsonUtil.putJsonValue(eventJSON, kvJSON, Constants.GALAXY_JSON_KEY_EVENT_TAGS);
        }

        long timestamp = mEventData.getTimestamp();
        JsonUtil.putJsonValue(eventJSON, timestamp, Constants.GALAXY_JSON_KEY_EVENT_TIMESTAMP);

        String tp = mEventData.getTp();
        if (!TextUtils.isEmpty(tp)) {
            JsonUtil.putJsonValue(eventJSON, tp, Constants.GALAXY_JSON_KEY_EVENT_TP);
        }

        // The -1 default leaves du out; any value of 0 or more is written.
        long duration = mEventData.getDuration();
        if (duration >= 0) {
            JsonUtil.putJsonValue(eventJSON, Math.max(0, mEventData.getDuration()), Constants.GALAXY_JSON_KEY_EVENT_DURATION);
        }

        // The -1 default leaves progress out.
        float progress = mEventData.getProgress();
        if (progress >= 0) {
            JsonUtil.putJsonValue(eventJSON, progress, Constants.GALAXY_JSON_KEY_EVENT_PG);
        }

        // Duration events carry no count, while plain events get a count, 1 by default.
        if (mEventData.isDuration()) {
            // A start is held back instead of written: du is forced to 0 when missing or not
            // positive, the start is cached for this session, and null stops the flush.
            if (!mEventData.isDurationEnd()) {
                long du = JsonUtil.getJsonLongValue(eventJSON, Constants.GALAXY_JSON_KEY_EVENT_DURATION);

                if (du <= 0) {
                    JsonUtil.putJsonValue(eventJSON, 0, Constants.GALAXY_JSON_KEY_EVENT_DURATION);
                }
                cacheDurationEvent(sessionId, eventJSON);
                return null;
            }

            // The end is matched to its start by name, group and key-values, so extra tags must be
            // added after this lookup and the removal. du becomes the end ts minus the start ts,
            // clamped at 0; a start at 5000 and an end at 8000 give 3000.
            JSONObject startEventJSON = getCachedDurationEvent(sessionId, eventJSON);

            // An end with no pending start is dropped and nothing is written.
            if (startEventJSON == null) {
                removeCachedDurationEvent(sessionId, eventJSON);
                return null;
            }

            // NOTES: start timestamp of the cached event
            long ts = JsonUtil.getJsonLongValue(startEventJSON, Constants.GALAXY_JSON_KEY_EVENT_TIMESTAMP);

            // NOTES: Put du
            JsonUtil.putJsonValue(eventJSON,
                    Math.max(0, timestamp - ts), Constants.GALAXY_JSON_KEY_EVENT_DURATION);

            // The pending start is removed only after its timestamp has been read.
            removeCachedDurationEvent(sessionId, eventJSON);

            // The extras are added after the match, so they cannot stop an end from finding its
            // start.
            processExtraTags(eventJSON, mEventData.getExtraTags());
        } else {
            JsonUtil.putJsonValue(eventJSON, mEventData.getCount(), Constants.GALAXY_JSON_KEY_EVENT_COUNT);
        }

        Logger.i("AddEvent: eventType:" + eventType + "; eventJson:" + eventJSON.toString());

        putToSessionEventArray(sessionJson, eventJSON);

        return sessionJson;
    }

    /**
     * Extras go only into an existing key-values object, so an event without tags keeps none of
     * its extras; null entries are skipped.
     */
    private void processExtraTags(JSONObject dest, Map<String, Object> extra) {
        if (dest == null || extra == null || extra.isEmpty()) {
            return;
        }

        JSONObject kv = JsonUtil.getJsonObjectValue(dest, Constants.GALAXY_JSON_KEY_EVENT_TAGS);
        if (kv == null) {
            return;
        }

        for (Map.Entry<String, Object> entry : extra.entrySet()) {
            if (entry == null) {
                continue;
            }
            JsonUtil.putJsonValue(kv, entry.getValue(), entry.getKey());
        }
    }

    /**
     * Linear scan of the session's event array for the first entry that isSameEvent matches; the
     * lookup creates a missing array as a side effect.
     */
    private JSONObject getEventInSessionEventArray(JSONObject sessionJson, JSONObject eventJSON) {
        if (sessionJson == null || eventJSON == null) {
            return null;
        }

        JSONArray sessionEventArray = getSessionEventArray(sessionJson);

        if (sessionEventArray == null) {
            return null;
        }

        JSONObject existEventJSON;

        int size = sessionEventArray.length();

        for (int i = 0; i < size; ++i) {
            existEventJSON = sessionEventArray.optJSONObject(i);

            if (isSameEvent(eventJSON, existEventJSON)) {
                return existEventJSON;
            }
        }
        return null;
    }

    /**
     * Returns the first pending start of this session that matches the event by isSameEvent, or
     * null. The lock is re-entered safely when cacheDurationEvent and removeCachedDurationEvent
     * call this while holding it.
     */
    private JSONObject getCachedDurationEvent(String sessionId, JSONObject eventJSON) {
        synchronized (ACTION_LOCK) {
            if (TextUtils.isEmpty(sessionId) && eventJSON == null) {
                return null;
            }

            List<JSONObject> events = DURATION_EVENTS.get(sessionId);

            if (events == null) {
                return null;
            }

            int size = events.size();

            JSONObject cacheEventJSON;

            for (int i = 0; i < size; ++i) {
                cacheEventJSON = events.get(i);
                if (isSameEvent(eventJSON, cacheEventJSON)) {
                    return cacheEventJSON;
                }
            }
            return null;
        }
    }

    /**
     * If a matching start is already pending, the new one is ignored, so the earliest start wins:
     * starts at 1000 and 2000 and an end at 5000 give du 4000.
     */
    private void cacheDurationEvent(String sessionId, JSONObject eventJSON) {
        synchronized (ACTION_LOCK) {
            if (TextUtils.isEmpty(sessionId) && eventJSON == null) {
                return;
            }

            if (getCachedDurationEvent(sessionId, eventJSON) != null) {
                return;
            }
            List<JSONObject> events = DURATION_EVENTS.get(sessionId);
            if (events == null) {
                events = new ArrayList<JSONObject>();
                DURATION_EVENTS.put(sessionId, events);
            }
            events.add(eventJSON);
        }
    }

    /**
     * Removes the pending start found by getCachedDurationEvent and drops the session's key once
     * its list is empty, so lookups and trimming never see empty lists.
     */
    private void removeCachedDurationEvent(String sessionId, JSONObject eventJSON) {
        synchronized (ACTION_LOCK) {
            if (eventJSON == null) {
                return;
            }

            JSONObject cacheEventJSON = getCachedDurationEvent(sessionId, eventJSON);

            if (cacheEventJSON != null) {
                List<JSONObject> events = DURATION_EVENTS.get(sessionId);

                if (events != null) {
                    // Removes the very object that the lookup returned.
                    events.remove(cacheEventJSON);
                    if (events.isEmpty()) {
                        DURATION_EVENTS.remove(sessionId);
                    }
                }
            }
        }
    }

    /**
     * An empty current id clears every pending start; otherwise only the current session's list is
     * kept.
     */
    private void trimDurationEvent(String currentSessionId) {
        synchronized (ACTION_LOCK) {
            if (TextUtils.isEmpty(currentSessionId)) {
                DURATION_EVENTS.clear();
                return;
            }

            // ConcurrentHashMap allows removal of keys while its key set is being iterated.
            Iterator<String> iterator = DURATION_EVENTS.keySet().iterator();
            String sessionId;
            while (iterator.hasNext()) {
                sessionId = iterator.next();

                if (!currentSessionId.equals(sessionId)) {
                    DURATION_EVENTS.remove(sessionId);
                }
            }
        }
    }

    /**
     * Matches events by identity, not by time: both ids must be non-empty and equal, the groups
     * must be equal and the key-values must compare equal. Timestamp, du and count are ignored,
     * which lets an end find its start.
     */
    private boolean isSameEvent(JSONObject eventJSON1, JSONObject eventJSON2) {
        String eventId1 = JsonUtil.getJsonStringValue(eventJSON1, Constants.GALAXY_JSON_KEY_EVENT_ID);

        String eventId2 = JsonUtil.getJsonStringValue(eventJSON2, Constants.GALAXY_JSON_KEY_EVENT_ID);

        // NOTES: same name, same group and same key-values
        if (TextUtils.isEmpty(eventId1) || TextUtils.isEmpty(eventId2)
                || !eventId1.equals(eventId2)) {
            return false;
        }

        String group1 = JsonUtil.getJsonStringValue(eventJSON1, Constants.GALAXY_JSON_KEY_EVENT_TAG);
        String group2 = JsonUtil.getJsonStringValue(eventJSON2, Constants.GALAXY_JSON_KEY_EVENT_TAG);

        // TextUtils.equals treats two missing groups as equal.
        if (!TextUtils.equals(group1, group2)) {
            return false;
        }

        JSONObject kv1 = JsonUtil.getJsonObjectValue(eventJSON1, Constants.GALAXY_JSON_KEY_EVENT_TAGS);
        JSONObject kv2 = JsonUtil.getJsonObjectValue(eventJSON2, Constants.GALAXY_JSON_KEY_EVENT_TAGS);

        if (!JsonUtil.compareJsonObject(kv1, kv2)) {
            return false;
        }

        return true;
    }

    /**
     * forceNotSend wins over immediately. A last send time of 0 means nothing has been sent yet,
     * and a negative elapsed time, such as after the clock moved back, also sends. For example,
     * with an interval of 60000, a last send at 100000 and now at 130000, 30000 has elapsed, so
     * there is no send; at 170001 it sends.
     */
    protected boolean needSendData() {
        if (mEventData.isForceNotSend()) {
            return false;
        }
        if (mEventData.isImmediately()) {
            return true;
        }
        long last = getDataSender().getLastSendTime(getContext());
        if (last == 0) {
            return true;
        }

        long interval = getDataSender().getSendInterval();

        long duration = Tools.getTimeStamp() - last;

        if (duration < 0 || duration > interval) {
            return true;
        }
        return false;
    }

    /**
     * The session file is read whole and handed to the sender; then it is removed and the session
     * cache is trimmed with null. Nothing happens when the file is empty.
     */
    private void sendSessionData() {
        String data = readSessionFile(getContext());

        if (!TextUtils.isEmpty(data)) {
            Logger.i("Prepare to send session data: " + data);

            // The sender gets the configured delay rather than sending at once.
            getDataSender().sendData(getContext(), data, GalaxyImpl.getSendDelayTime());

            removeSessionFile(getContext());

            trimSessionCache(null);
        }
    }

    /**
     * The sender is chosen by priority, matching the separate cache and file.
     */
    protected DataSender getDataSender() {
        if (isHighPriority()) {
            return HighPriorityDataSender.getInstance();
        }
        return DataSender.getInstance();
    }

    @Override
    protected String getSessionFileName() {
        if (isHighPriority()) {
            // String concatenation appends the character 1 to the name, which keeps high-priority
            // events in their own file.
            return super.getSessionFileName() + 1;
        }
        return super.getSessionFileName();
    }

    /**
     * The priority is fixed by the EventData; EventData can only turn it on.
     */
    private boolean isHighPriority() {
        return mEventData.isHighPriority();
    }
}
