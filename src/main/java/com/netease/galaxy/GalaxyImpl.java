/*
 * Holds one process-wide instance that keeps configuration read from a GalaxyInitCallback plus an
 * EventSession, and turns each tracking call into an EventData wrapped in an EventAction posted
 * through ActionHandler. Every static entry point first checks hasInited, so before init or after
 * clear a call either returns a fixed default or posts nothing. Activity start and stop drive the
 * session: a stop whose pauseSession returns 0 schedules a delayed end action, and a start whose
 * resumeSession returns 1 cancels it and posts a start event. A static map tracks the single open
 * duration-change event, so switching to a new id or tag first posts end events for the old one
 * and its appended tags.
 */
package com.netease.galaxy;

import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GalaxyImpl {
    /**
     * Created only by init and set back to null by clear; null is the not-initialized state that
     * hasInited tests.
     */
    private static GalaxyImpl sGalaxyImpl = null;

    private static final String EVENT_ID = "event_id";
    private static final String EVENT_TAG = "event_tag";
    private static final String EVENT_APPEND_TAG = "event_append_tag";
    /**
     * Static, so its contents do not depend on the singleton; it holds at most the EVENT_ID,
     * EVENT_TAG and EVENT_APPEND_TAG entries and is emptied only by clearDurationChangeEvent.
     */
    private static final Map<String, Object> DURATION_CHANGE_EVENTS = new HashMap<String, Object>();

    private final EventSession mSession;
    private final GalaxyInitCallback mGalaxyInitCallback;
    private final String mAppId;
    private final String mChannel;
    private final String mChannelPreinstalled;
    private final long mSendDataInterval;
    /**
     * Starts at 0 and is overwritten by each start call.
     */
    private long mSendDelayTime;
    private String mPassport = "";
    /**
     * Stays -1 until setSendHighPriorityDataInterval runs after init; the getter also reports -1
     * before init.
     */
    private long mSendHighPriorityDataInterval = -1;
    private boolean mHttpsHost = false;

    /**
     * Reads app id, both channels, send interval and the HTTPS flag once from the callback; with a
     * null callback the strings are empty, the interval is 0 and HTTPS is off.
     */
    private GalaxyImpl(GalaxyInitCallback initCallback) {
        mSession = new EventSession();
        mGalaxyInitCallback = initCallback;
        mSendDelayTime = 0;
        if (initCallback != null) {
            mAppId = initCallback.getMetaData(Galaxy.getContext(), Galaxy.META_DATA_NAME_APPID);
            mChannel = initCallback.getMetaData(Galaxy.getContext(), Galaxy.META_DATA_NAME_CHANNEL);
            mChannelPreinstalled = initCallback.getMetaData(Galaxy.getContext(), Galaxy.META_DATA_NAME_CHANNEL_PREINSTALLED);
            mSendDataInterval = initCallback.getDataSendInterval();
            mHttpsHost = initCallback.getDoHttpsHost();
        } else {
            mAppId = "";
            mChannel = "";
            mChannelPreinstalled = "";
            mSendDataInterval = 0;
            mHttpsHost = false;
        }
    }

    /**
     * Only the first call builds the instance; later calls, even with another callback, are
     * ignored until clear resets the singleton.
     */
    static void init(GalaxyInitCallback initCallback) {
        if (sGalaxyImpl == null) {
            sGalaxyImpl = new GalaxyImpl(initCallback);
        }
    }

    /**
     * After this hasInited is false, so a pending end runnable that fires later returns without
     * doing anything.
     */
    static void clear() {
        if (sGalaxyImpl != null) {
            sGalaxyImpl = null;
        }
    }

    /**
     * True before init as well as for an empty session, so mPendingEndAction does nothing in
     * either case.
     */
    static boolean isSessionEmpty() {
        if (!hasInited() || sGalaxyImpl.mSession == null) {
            return true;
        }
        return sGalaxyImpl.mSession.isEmpty();
    }

    /**
     * Returns null before init, so callers must check the result.
     */
    static EventSession getSession() {
        if (!hasInited()) {
            return null;
        }
        return sGalaxyImpl.mSession;
    }

    /**
     * Like the other string getters, returns null before init, which differs from the empty string
     * stored when init had no callback.
     */
    static String getAppId() {
        if (!hasInited()) {
            return null;
        }
        return sGalaxyImpl.mAppId;
    }

    static String getChannel() {
        if (!hasInited()) {
            return null;
        }
        return sGalaxyImpl.mChannel;
    }
    static String getChannelPreinstalled() {
        if (!hasInited()) {
            return null;
        }
        return sGalaxyImpl.mChannelPreinstalled;
    }

    /**
     * Returns 0 before init, the same value as the no-callback default.
     */
    static long getSendDataInterval() {
        if (!hasInited()) {
            return 0;
        }
        return sGalaxyImpl.mSendDataInterval;
    }

    static boolean getDoHttpsHost(){
        if (!hasInited()) {
            return false;
        }
        return sGalaxyImpl.mHttpsHost;
    }

    /**
     * Fills the caller's map in place through the callback; with no init or no callback the map is
     * left untouched.
     */
    static void getUserInfo(Map<String, Object> userInfo) {
        if (!hasInited()) {
            return;
        }
        if (sGalaxyImpl.mGalaxyInitCallback != null) {
            sGalaxyImpl.mGalaxyInitCallback.getUserInfo(Galaxy.getContext(), userInfo);
        }
    }

    /**
     * Returns the delay stored by the last start call, which is 0 after start() or before init.
     */
    static synchronized long getSendDelayTime() {
        if (!hasInited()) {
            return 0;
        }
        return sGalaxyImpl.mSendDelayTime;
    }

    /**
     * Ignored before init, so a value set that early is lost and the getter still reports -1.
     */
    static void setSendHighPriorityDataInterval(long sendInterval) {
        if (!hasInited()) {
            return;
        }
        sGalaxyImpl.mSendHighPriorityDataInterval = sendInterval;
    }

    static long getSendHighPriorityDataInterval() {
        if (!hasInited()) {
            return -1;
        }
        return sGalaxyImpl.mSendHighPriorityDataInterval;
    }

    /**
     * Ignored before init; getPassport then returns the empty string.
     */
    static void setPassport(String passport) {
        if (!hasInited()) {
            return;
        }
        sGalaxyImpl.mPassport = passport;
    }

    static String getPassport() {
        if (!hasInited()) {
            return "";
        }
        return sGalaxyImpl.mPassport;
    }

    /**
     * Before init the input is returned unchanged rather than passed to Tools.encryptData.
     */
    static String encrypt(String data) {
        if (!hasInited()) {
            return data;
        }
        return Tools.encryptData(data);
    }

    /**
     * Every other static method, and the pending end runnable, relies on this null check before
     * touching sGalaxyImpl.
     */
    static boolean hasInited() {
        return (sGalaxyImpl != null);
    }

    /**
     * Resets the send delay to 0 before posting the start event.
     */
    static void start() {
        start(0);
    }

    static void start(long delayTime) {
        if (!hasInited()) {
            return;
        }
        // Stored before the start event is posted, so the new delay is already visible through
        // getSendDelayTime when that event is queued.
        sGalaxyImpl.mSendDelayTime = delayTime;
        ActionHandler.postAction(new EventAction(new EventData(Constants.GALAXY_EVENT_ID_START).setImmediately(true)));
    }

    static void finish() {
        if (!hasInited()) {
            return;
        }
        // Ends any open duration-change event with the current time first, so its end events are
        // queued ahead of the session end.
        clearDurationChangeEvent(false);
        ActionHandler.postAction(new EventAction(new EventData(Constants.GALAXY_EVENT_ID_END).setImmediately(true)));
    }

    static void onActivityStart() {
        if (!hasInited()) {
            return;
        }
        // Only when resumeSession returns 1 is the pending end cancelled and a start event posted;
        // any other result leaves a scheduled end action in place.
        if (sGalaxyImpl.mSession.resumeSession() == 1) {
            Handler handler = ActionHandler.getActionHandler().getHandler();
            // Removing the runnable keeps an end scheduled by an earlier stop from firing after
            // the session has been resumed.
            handler.removeCallbacks(sGalaxyImpl.mPendingEndAction);
            // Now we need to post start event manually.
            ActionHandler.postAction(new EventAction(new EventData(Constants.GALAXY_EVENT_ID_START).setImmediately(true)));
        }
    }

    static void onActivityStop() {
        if (!hasInited()) {
            return;
        }
        // When pauseSession returns 0 the end action is rescheduled SESSION_PAUSE_RESET_TIME ahead
        // and the pause time is saved; other results do nothing here.
        if (sGalaxyImpl.mSession.pauseSession() == 0) {
            Handler handler = ActionHandler.getActionHandler().getHandler();
            // Removing before posting keeps at most one pending end action, so repeated stops
            // restart the wait instead of stacking runs.
            handler.removeCallbacks(sGalaxyImpl.mPendingEndAction);
            ActionHandler.getActionHandler().getHandler().postDelayed(sGalaxyImpl.mPendingEndAction, SESSION_PAUSE_RESET_TIME);
            sGalaxyImpl.mSession.updateSessionPauseTime(Galaxy.getContext(), Tools.getTimeStamp());
        }
    }

    /**
     * 30 * 1000 = 30000 ms, the postDelayed wait before a paused session is ended; the same amount
     * is subtracted from the current timestamp to backdate end events.
     */
    private static final long SESSION_PAUSE_RESET_TIME = 30 * 1000;
    /**
     * An instance field, but run reads all state through sGalaxyImpl, so it acts on whichever
     * singleton exists when it fires.
     */
    private Runnable mPendingEndAction = new Runnable() {
        public void run() {
            // Returns early if clear ran during the delay or the session is empty.
            if (!hasInited() || isSessionEmpty()) {
                return;
            }
            Logger.i("Finish session action.");
            if (sGalaxyImpl.mGalaxyInitCallback != null) {
                // The callback is told of the finish before any end events are queued.
                sGalaxyImpl.mGalaxyInitCallback.onSessionFinish(Galaxy.getContext());
            }
            // true backdates the duration-change end events by SESSION_PAUSE_RESET_TIME, matching
            // the backdated session end posted next.
            clearDurationChangeEvent(true);
            // should set post time for this action, because it is executed after
            // a delay. We should record the time which notify data to write.
            ActionHandler.postAction(new EventAction(
                    new EventData(Constants.GALAXY_EVENT_ID_END, Tools.getTimeStamp() - SESSION_PAUSE_RESET_TIME).setImmediately(true)));
        }
    };

    /**
     * Like every doEvent variant, drops the call silently before init or when eventId is null or
     * empty.
     */
    static void doEvent(String eventId) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId)));
    }

    static void doEvent(String eventId, int count) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setCount(count)));
    }

    /**
     * A plain duration start and stop are two separate postings that differ only in
     * setIsDurationEnd; nothing here pairs them.
     */
    static void doStartDurationEvent(String eventId) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setIsDuration(true).setIsDurationEnd(false)));
    }

    static void doStopDurationEvent(String eventId) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setIsDuration(true).setIsDurationEnd(true)));
    }

    static void doEvent(String eventId, String tag) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTag(tag)));
    }

    /**
     * The only difference from doEvent(eventId, tag) is the highPriority() call.
     */
    static void doEventHighPriority(String eventId, String tag) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTag(tag).highPriority()));
    }

    static void doEvent(String eventId, String tag, int count) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTag(tag).setCount(count)));
    }

    static void doStartDurationEvent(String eventId, String tag) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTag(tag).setIsDuration(true).setIsDurationEnd(false)));
    }

    static void doStopDurationEvent(String eventId, String tag) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTag(tag).setIsDuration(true).setIsDurationEnd(true)));
    }

    /**
     * Keeps at most one duration-change event open. A repeat with the same id and tag is a no-op.
     * Any other pair ends the previous event and then starts the new one, so the old end is
     * posted before the new start.
     */
    static void doDurationChangeEvent(String eventId, String tag) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        // isCurrentDurationEvent is false whenever tag is empty, so an empty tag never counts as a
        // repeat and a new start is posted each time; since clearDurationChangeEvent needs a
        // non-empty stored tag, no end is posted for the earlier empty-tag event.
        if (isCurrentDurationEvent(eventId, tag)) {
            return;
        }
        // close the previous duration event and record the new one
        addDurationChangeEvent(eventId, tag);
        // start the new duration event
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTag(tag).setIsDuration(true).setIsDurationEnd(false)));
    }

    /**
     * Same switching rule, plus one extra start per non-empty entry of appendTags under the same
     * eventId; for tag a and list [b, "", c] it posts starts for a, b and c, and a later switch
     * posts ends for a, b and c.
     */
    static void doDurationChangeEvent(String eventId, String tag, List<String> appendTags) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        // Append tags are not compared, so the same id and tag with a different list is still a
        // no-op.
        if (isCurrentDurationEvent(eventId, tag)) {
            return;
        }
        // close the previous duration event and record the new one
        addDurationChangeEvent(eventId, tag, appendTags);
        // start the new duration event
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTag(tag).setIsDuration(true).setIsDurationEnd(false)));
        if (appendTags != null && !appendTags.isEmpty()) {
            for (int i = 0; i < appendTags.size(); i++) {
                final String itemTag = appendTags.get(i);
                if (!TextUtils.isEmpty(itemTag)) {
                    ActionHandler.postAction(new EventAction(new EventData(eventId).setTag(itemTag).setIsDuration(true).setIsDurationEnd(false)));
                }
            }
        }
    }

    /**
     * Compares with the stored pair, with a missing entry read as the empty string; returns false
     * when nothing is stored or tag is empty.
     */
    private static boolean isCurrentDurationEvent(String eventId, String tag) {
        if (!hasInited() || TextUtils.isEmpty(eventId) || TextUtils.isEmpty(tag)) {
            return false;
        }
        String id = "";
        if (DURATION_CHANGE_EVENTS.containsKey(EVENT_ID)) {
            id = (String) DURATION_CHANGE_EVENTS.get(EVENT_ID);
        }
        String etag = "";
        if (DURATION_CHANGE_EVENTS.containsKey(EVENT_TAG)) {
            etag = (String) DURATION_CHANGE_EVENTS.get(EVENT_TAG);
        }
        if (eventId.equals(id) && tag.equals(etag)) {
            return true;
        }
        return false;
    }

    /**
     * Ends the previous event first, then records the new pair; the clear has removed
     * EVENT_APPEND_TAG, so a switch through this method stores no appended tags.
     */
    private static void addDurationChangeEvent(String eventId, String tag) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        clearDurationChangeEvent(false);
        DURATION_CHANGE_EVENTS.put(EVENT_ID, eventId);
        DURATION_CHANGE_EVENTS.put(EVENT_TAG, tag);
    }

    /**
     * The list is stored by reference, so the later end events iterate whatever it holds at that
     * time; a null list is stored as null.
     */
    private static void addDurationChangeEvent(String eventId, String tag, List<String> appendTag) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        clearDurationChangeEvent(false);
        DURATION_CHANGE_EVENTS.put(EVENT_ID, eventId);
        DURATION_CHANGE_EVENTS.put(EVENT_TAG, tag);
        DURATION_CHANGE_EVENTS.put(EVENT_APPEND_TAG, appendTag);
    }

    /**
     * Posts an end for the stored id and tag, then one for each stored append tag, and empties the
     * map in every case; if the stored id or tag is empty, no end events are posted.
     */
    private static void clearDurationChangeEvent(boolean shouldPostTime) {
        String id = "";
        if (DURATION_CHANGE_EVENTS.containsKey(EVENT_ID)) {
            id = (String) DURATION_CHANGE_EVENTS.get(EVENT_ID);
        }
        String tag = "";
        if (DURATION_CHANGE_EVENTS.containsKey(EVENT_TAG)) {
            tag = (String) DURATION_CHANGE_EVENTS.get(EVENT_TAG);
        }
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(tag)) {
            if (shouldPostTime) {
                // backdate the end to the moment the session was paused
                ActionHandler.postAction(new EventAction(new EventData(id, Tools.getTimeStamp() - SESSION_PAUSE_RESET_TIME).setTag(tag)
                        .setIsDuration(true).setIsDurationEnd(true)));
            } else {
                ActionHandler.postAction(new EventAction(new EventData(id).setTag(tag).setIsDuration(true).setIsDurationEnd(true)));
            }
            // The instanceof check guards the unchecked cast; a missing or null entry leaves
            // appendtag null and processAppendTags returns at once.
            List<String> appendtag = null;
            Object object = null;
            if (DURATION_CHANGE_EVENTS.containsKey(EVENT_APPEND_TAG)) {
                object = DURATION_CHANGE_EVENTS.get(EVENT_APPEND_TAG);
            }
            if (object != null && object instanceof List)
                appendtag = (List<String>) object;
            processAppendTags(id, appendtag, shouldPostTime);
        }
        // With the map empty, the next isCurrentDurationEvent returns false and the next finish
        // posts no duration-change ends.
        DURATION_CHANGE_EVENTS.clear();
    }

    /**
     * Posts one end per non-empty tag in list order, after the main tag's end; with shouldPostTime
     * each end is stamped 30000 earlier, so a timestamp of 100000 becomes 70000.
     */
    private static void processAppendTags(String id, List<String> appendtag, boolean shouldPostTime) {
        if (TextUtils.isEmpty(id) || appendtag == null || appendtag.isEmpty()) {
            return;
        }
        for (int i = 0; i < appendtag.size(); i++) {
            final String tag = appendtag.get(i);
            if (!TextUtils.isEmpty(tag)) {
                if (shouldPostTime) {
                    // backdate the end to the moment the session was paused
                    ActionHandler.postAction(new EventAction(new EventData(id, Tools.getTimeStamp() - SESSION_PAUSE_RESET_TIME).setTag(tag)
                            .setIsDuration(true).setIsDurationEnd(true)));
                } else {
                    ActionHandler.postAction(new EventAction(new EventData(id).setTag(tag).setIsDuration(true).setIsDurationEnd(true)));
                }
            }
        }
    }

    static void doEvent(String eventId, Map<String, Object> tags) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTags(tags)));
    }

    static void doEventHighPriority(String eventId, Map<String, Object> tags) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTags(tags).highPriority()));
    }

    static void doEvent(String eventId, Map<String, Object> tags, int count) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTags(tags).setCount(count)));
    }

    static void doStartDurationEvent(String eventId, Map<String, Object> tags) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTags(tags).setIsDuration(true).setIsDurationEnd(false)));
    }

    /**
     * startTags become the main tags and stopTags the extra tags on the end record.
     */
    static void doStopDurationEvent(String eventId, Map<String, Object> startTags, Map<String, Object> stopTags) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTags(startTags).setExtraTags(stopTags).setIsDuration(true).setIsDurationEnd(true)));
    }

    /**
     * Combines the start flags with highPriority(); the matching stop below does the same for the
     * end.
     */
    static void doStartDurationEventHighPriority(String eventId, Map<String, Object> tags) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTags(tags).setIsDuration(true).setIsDurationEnd(false).highPriority()));
    }

    static void doStopDurationEventHighPriority(String eventId, Map<String, Object> startTags, Map<String, Object> stopTags) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTags(startTags).setExtraTags(stopTags).setIsDuration(true).setIsDurationEnd(true).highPriority()));
    }

    /**
     * The Immediately variants match their plain counterparts but add setImmediately(true), as
     * start, finish and the session events do.
     */
    static void doEventImmediately(String eventId) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setImmediately(true)));
    }

    static void doEventImmediately(String eventId, int count) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setCount(count).setImmediately(true)));
    }

    static void doStartDurationEventImmediately(String eventId) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setIsDuration(true).setIsDurationEnd(false).setImmediately(true)));
    }

    static void doStopDurationEventImmediately(String eventId) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setIsDuration(true).setIsDurationEnd(true).setImmediately(true)));
    }

    static void doEventImmediately(String eventId, String tag) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTag(tag).setImmediately(true)));
    }

    static void doEventImmediately(String eventId, String tag, int count) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTag(tag).setCount(count).setImmediately(true)));
    }

    static void doStartDurationEventImmediately(String eventId, String tag) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTag(tag).setIsDuration(true).setIsDurationEnd(false).setImmediately(true)));
    }

    static void doStopDurationEventImmediately(String eventId, String tag) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTag(tag).setIsDuration(true).setIsDurationEnd(true).setImmediately(true)));
    }

    static void doEventImmediately(String eventId, Map<String, Object> tags) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTags(tags).setImmediately(true)));
    }

    static void doEventImmediately(String eventId, Map<String, Object> tags, int count) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTags(tags).setCount(count).setImmediately(true)));
    }

    static void doStartDurationEventImmediately(String eventId, Map<String, Object> tags) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTags(tags).setIsDuration(true).setIsDurationEnd(false).setImmediately(true)));
    }

    static void doStopDurationEventImmediately(String eventId, Map<String, Object> startTags, Map<String, Object> stopTags) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData(eventId).setTags(startTags).setExtraTags(stopTags).setIsDuration(true).setIsDurationEnd(true).setImmediately(true)));
    }

    /**
     * Uses the no-argument EventData with an event type instead of an id, so the emptiness check
     * is on eventType.
     */
    static void doSpecialEvent(String eventType, Map<String, Object> tags) {
        if (!hasInited() || TextUtils.isEmpty(eventType)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData().setTags(tags).setEventType(eventType)));
    }

    static void doSpecialEventImmediately(String eventType, Map<String, Object> tags) {
        if (!hasInited() || TextUtils.isEmpty(eventType)) {
            return;
        }
        ActionHandler.postAction(new EventAction(new EventData().setTags(tags).setEventType(eventType).setImmediately(true)));
    }

    /**
     * Builds the record step by step because advMonitorId and progress are optional.
     */
    static void doEvent(String eventId, Map<String, Object> tags, String advMonitorId, long duration, float progress) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        // Durations of zero or below are sent as 0, so -5 becomes 0 and 1200 stays 1200.
        EventData data = new EventData(eventId).setTags(tags).setDuration(duration > 0 ? duration : 0);
        // setTp is applied only for a non-empty advMonitorId.
        if (!TextUtils.isEmpty(advMonitorId)) {
            data = data.setTp(advMonitorId);
        }
        // A negative progress such as -1 leaves progress unset, while 0 is still sent.
        if (progress >= 0) {
            data = data.setProgress(progress);
        }
        ActionHandler.postAction(new EventAction(data));
    }

    /**
     * Same building rules as the method above, with setImmediately(true) added last.
     */
    static void doEventImmediately(String eventId, Map<String, Object> tags, String advMonitorId, long duration, float progress) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        EventData data = new EventData(eventId).setTags(tags).setDuration(duration > 0 ? duration : 0);
        if (!TextUtils.isEmpty(advMonitorId)) {
            data = data.setTp(advMonitorId);
        }
        if (progress >= 0) {
            data = data.setProgress(progress);
        }
        ActionHandler.postAction(new EventAction(data.setImmediately(true)));
    }

    /**
     * Same building rules, marked highPriority() instead of immediate.
     */
    static void doEventHighPriority(String eventId, Map<String, Object> tags, String advMonitorId, long duration, float progress) {
        if (!hasInited() || TextUtils.isEmpty(eventId)) {
            return;
        }
        EventData data = new EventData(eventId).setTags(tags).setDuration(duration > 0 ? duration : 0);
        if (!TextUtils.isEmpty(advMonitorId)) {
            data = data.setTp(advMonitorId);
        }
        if (progress >= 0) {
            data = data.setProgress(progress);
        }
        ActionHandler.postAction(new EventAction(data.highPriority()));
    }
}
