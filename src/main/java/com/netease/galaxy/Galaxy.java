package com.netease.galaxy;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Static facade over the SDK. Every call is passed straight on to GalaxyImpl, GalaxyFeedbackImpl,
 * Tools or Logger, and the only state held here is the context stored by init.
 */
public class Galaxy {

    /**
     * A public static final String is inlined into the apps that read it when they are compiled.
     * An app built against this class keeps the old value until it is rebuilt, even if the library
     * is swapped. getVersion() reads it at run time from this class.
     */
    public static final String SDK_VERSION = "1.4.0";

    public static final String META_DATA_NAME_APPID = "APPKEY";
    public static final String META_DATA_NAME_CHANNEL = "Channel";
    public static final String META_DATA_NAME_CHANNEL_PREINSTALLED = "Channel_preinstalled";

    /**
     * These two values are the only status strings the feedback methods document for their status
     * argument. They are passed on unchanged.
     */
    public static final String FB_STATUS_NORMAL = "0";
    public static final String FB_STATUS_REPORT = "1";

    /**
     * Holds the application context, not the one the caller passed in, so a static reference
     * cannot keep an Activity alive after it is destroyed. It stays null until init runs.
     */
    private static Context mContext;

    /**
     * Init galaxy
     */
    public static void init(Context context, GalaxyInitCallback callback) {
        // The context must not be null, or this throws before GalaxyImpl is touched. It is stored
        // before delegating so that getContext() already returns it while GalaxyImpl.init runs.
        // Swapping these two lines would make it return null during init.
        mContext = context.getApplicationContext();
        GalaxyImpl.init(callback);
    }

    /**
     * Package-private, so only SDK classes can read it. It returns null if init has not been
     * called yet.
     */
    static Context getContext() {
        return mContext;
    }

    /**
     * Clear the session
     */
    public static void clear() {
        GalaxyImpl.clear();
    }

    /**
     * Whether initializing is complete
     */
    public static boolean hasInited() {
        return GalaxyImpl.hasInited();
    }

    /**
     * Whether the session is empty.
     */
    public static boolean isSessionEmpty() {
        return GalaxyImpl.isSessionEmpty();
    }

    /**
     * Get the Version of the Galaxy SDK
     */
    public static String getVersion() {
        return SDK_VERSION;
    }

    /**
     * Get the app id
     */
    public static String getAppId() {
        return GalaxyImpl.getAppId();
    }

    /**
     * Set the interval for sending high-priority events.
     *
     * @param sendHighPriorityDataInterval the interval
     */
    public static void setSendHighPriorityDataInterval(long sendHighPriorityDataInterval) {
        GalaxyImpl.setSendHighPriorityDataInterval(sendHighPriorityDataInterval);
    }

    /**
     * Set passport.
     */
    public static void setPassport(String passport) {
        GalaxyImpl.setPassport(passport);
    }

    /**
     * Encrypt data.
     */
    public static String encrypt(String data) {
        return GalaxyImpl.encrypt(data);
    }

    /**
     * Set if logging is enabled
     */
    public static void setLogEnabled(boolean enable) {
        // Unlike most methods here, this goes to Logger rather than GalaxyImpl.
        Logger.setLogEnabled(enable);
    }

    /**
     * Start a session
     */
    public static void start() {
        GalaxyImpl.start();
    }

    /**
     * Start a session
     *
     * @param delayTime The delay time.
     */
    public static void start(int delayTime) {
        GalaxyImpl.start(delayTime);
    }

    /**
     * Finish a session
     */
    public static void finish() {
        GalaxyImpl.finish();
    }

    /**
     * Notify that an activity started
     */
    public static void onActivityStart() {
        GalaxyImpl.onActivityStart();
    }

    /**
     * Notify that an activity stopped
     */
    public static void onActivityStop() {
        GalaxyImpl.onActivityStop();
    }

    /**
     * Upload event.
     *
     * @param eventId The ID of this event.
     */
    public static void doEvent(String eventId) {
        // Overload choice is fixed by the static argument types at compile time. A bare null as
        // the second argument is ambiguous between the String and Map overloads and will not
        // compile, so callers must cast it. The same holds for doStartDurationEvent,
        // doStopDurationEvent and doEventHighPriority.
        GalaxyImpl.doEvent(eventId);
    }

    /**
     * Upload event.
     *
     * @param eventId The ID of this event.
     * @param count Event count.
     */
    public static void doEvent(String eventId, int count) {
        GalaxyImpl.doEvent(eventId, count);
    }

    /**
     * Upload the start of duration event.
     *
     * @param eventId The ID of this event.
     */
    public static void doStartDurationEvent(String eventId) {
        GalaxyImpl.doStartDurationEvent(eventId);
    }

    /**
     * Upload the end of duration event.
     *
     * @param eventId The ID of this event.
     */
    public static void doStopDurationEvent(String eventId) {
        GalaxyImpl.doStopDurationEvent(eventId);
    }

    /**
     * Upload event which its property is a string
     *
     * @param eventId The ID of this event.
     * @param tag Event property.
     */
    public static void doEvent(String eventId, String tag) {
        GalaxyImpl.doEvent(eventId, tag);
    }

    /**
     * Upload event which its property is a string
     *
     * @param eventId The ID of this event.
     * @param tag Event property.
     * @param count Event count.
     */
    public static void doEvent(String eventId, String tag, int count) {
        GalaxyImpl.doEvent(eventId, tag, count);
    }

    /**
     * Upload the start of duration event which its property is a string
     *
     * @param eventId The ID of this event.
     * @param tag Event property.
     */
    public static void doStartDurationEvent(String eventId, String tag) {
        GalaxyImpl.doStartDurationEvent(eventId, tag);
    }

    /**
     * Upload the end of duration event which its property is a string. This method should be used with
     * doStartDurationEvent.
     *
     * @param eventId The ID of this event.
     * @param tag Event property.
     */
    public static void doStopDurationEvent(String eventId, String tag) {
        GalaxyImpl.doStopDurationEvent(eventId, tag);
    }

    /**
     * Upload a duration change of event with string tag.
     *
     * @param eventId The ID of this event.
     * @param tag     Event property.
     */
    public static void doDurationChangeEvent(String eventId, String tag) {
        GalaxyImpl.doDurationChangeEvent(eventId, tag);
    }

    /**
     * Upload a duration change of event with string tag and appended tags.
     *
     * @param eventId    The ID of this event.
     * @param tag        Event property.
     * @param appendTags Appended event properties.
     */
    public static void doDurationChangeEvent(String eventId, String tag, List<String> appendTags) {
        GalaxyImpl.doDurationChangeEvent(eventId, tag, appendTags);
    }

    /**
     * Upload event which its property is a map
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     */
    public static void doEvent(String eventId, Map<String, Object> tags) {
        GalaxyImpl.doEvent(eventId, tags);
    }

    /**
     * Upload high-priority event which its property is a string
     *
     * @param eventId The ID of this event.
     * @param tags Event property.
     */
    public static void doEventHighPriority(String eventId, String tags) {
        GalaxyImpl.doEventHighPriority(eventId, tags);
    }

    /**
     * Upload high-priority event which its property is a map
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     */
    public static void doEventHighPriority(String eventId, Map<String, Object> tags) {
        GalaxyImpl.doEventHighPriority(eventId, tags);
    }

    /**
     * Upload event which its property is a map
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     * @param count Event count.
     */
    public static void doEvent(String eventId, Map<String, Object> tags, int count) {
        GalaxyImpl.doEvent(eventId, tags, count);
    }

    /**
     * Upload the start of duration event which its property is a map.
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     */
    public static void doStartDurationEvent(String eventId, Map<String, Object> tags) {
        GalaxyImpl.doStartDurationEvent(eventId, tags);
    }

    /**
     * Upload the end of duration event which its property is a map. This method should be used with
     * doStartDurationEvent.
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     * @param extraTags Extra event properties.
     */
    public static void doStopDurationEvent(String eventId, Map<String, Object> tags, Map<String, Object> extraTags) {
        GalaxyImpl.doStopDurationEvent(eventId, tags, extraTags);
    }

    /**
     * Upload the start of high-priority duration event with map tags.
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     */
    public static void doStartDurationEventHighPriority(String eventId, Map<String, Object> tags) {
        GalaxyImpl.doStartDurationEventHighPriority(eventId, tags);
    }

    /**
     * Upload the end of high-priority duration event with map tags. This method should be
     * used with doStartDurationEventHighPriority.
     *
     * @param eventId      The ID of this event.
     * @param tags         Event properties.
     * @param extraTags    Extra event properties.
     */
    public static void doStopDurationEventHighPriority(String eventId, Map<String, Object> tags,
                                                       Map<String, Object> extraTags) {
        GalaxyImpl.doStopDurationEventHighPriority(eventId, tags, extraTags);
    }

    /**
     * Upload event immediately.
     *
     * @param eventId The ID of this event.
     */
    public static void doEventImmediately(String eventId) {
        GalaxyImpl.doEventImmediately(eventId);
    }

    /**
     * Upload event immediately.
     *
     * @param eventId The ID of this event.
     * @param count Event count.
     */
    public static void doEventImmediately(String eventId, int count) {
        GalaxyImpl.doEventImmediately(eventId, count);
    }

    /**
     * Upload the start of duration event immediately.
     *
     * @param eventId The ID of this event.
     */
    public static void doStartDurationEventImmediately(String eventId) {
        GalaxyImpl.doStartDurationEventImmediately(eventId);
    }

    /**
     * Upload the end of duration event immediately.
     *
     * @param eventId The ID of this event.
     */
    public static void doStopDurationEventImmediately(String eventId) {
        GalaxyImpl.doStopDurationEventImmediately(eventId);
    }

    /**
     * Upload event which its property is a string immediately.
     *
     * @param eventId The ID of this event.
     * @param tag Event property.
     */
    public static void doEventImmediately(String eventId, String tag) {
        GalaxyImpl.doEventImmediately(eventId, tag);
    }

    /**
     * Upload event which its property is a string immediately.
     *
     * @param eventId The ID of this event.
     * @param tag Event property.
     * @param count Event count.
     */
    public static void doEventImmediately(String eventId, String tag, int count) {
        GalaxyImpl.doEventImmediately(eventId, tag, count);
    }

    /**
     * Upload the start of duration event which its property is a string immediately.
     *
     * @param eventId The ID of this event.
     * @param tag Event property.
     */
    public static void doStartDurationEventImmediately(String eventId, String tag) {
        GalaxyImpl.doStartDurationEventImmediately(eventId, tag);
    }

    /**
     * Upload the end of duration event which its property is a string immediately. This method should be used with
     * doStartDurationEventImmediately.
     *
     * @param eventId The ID of this event.
     * @param tag Event property.
     */
    public static void doStopDurationEventImmediately(String eventId, String tag) {
        GalaxyImpl.doStopDurationEventImmediately(eventId, tag);
    }

    /**
     * Upload event which its property is a map immediately.
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     */
    public static void doEventImmediately(String eventId, Map<String, Object> tags) {
        GalaxyImpl.doEventImmediately(eventId, tags);
    }

    /**
     * Upload event which its property is a map immediately.
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     * @param count Event count.
     */
    public static void doEventImmediately(String eventId, Map<String, Object> tags, int count) {
        GalaxyImpl.doEventImmediately(eventId, tags, count);
    }

    /**
     * Upload the start of duration event which its property is a map immediately.
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     */
    public static void doStartDurationEventImmediately(String eventId, Map<String, Object> tags) {
        GalaxyImpl.doStartDurationEventImmediately(eventId, tags);
    }

    /**
     * Upload the end of duration event which its property is a map immediately. This method should be used with
     * doStartDurationEventImmediately.
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     * @param extraTags Extra event properties.
     */
    public static void doStopDurationEventImmediately(String eventId, Map<String, Object> tags, Map<String, Object> extraTags) {
        GalaxyImpl.doStopDurationEventImmediately(eventId, tags, extraTags);
    }

    /**
     * Upload special event which its property is a map
     *
     * @param eventType The event type.
     * @param tags Event properties.
     */
    public static void doSpecialEvent(String eventType, Map<String, Object> tags) {
        GalaxyImpl.doSpecialEvent(eventType, tags);
    }

    /**
     * Upload special event which its property is a map immediately.
     *
     * @param eventType The event type.
     * @param tags Event properties.
     */
    public static void doSpecialEventImmediately(String eventType, Map<String, Object> tags) {
        GalaxyImpl.doSpecialEventImmediately(eventType, tags);
    }

    /**
     * Upload event which its property is a map
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     * @param duration Event duration.
     * @param progress Event progress.
     */
    public static void doEvent(String eventId, Map<String, Object> tags, String tp, long duration, float progress) {
        // tp, duration and progress are passed on unchanged and not checked here. The same goes
        // for the Immediately and HighPriority versions of this overload.
        GalaxyImpl.doEvent(eventId, tags, tp, duration, progress);
    }

    /**
     * Upload event which its property is a map immediately.
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     * @param duration Event duration.
     * @param progress Event progress.
     */
    public static void doEventImmediately(String eventId, Map<String, Object> tags, String tp, long duration, float progress) {
        GalaxyImpl.doEventImmediately(eventId, tags, tp, duration, progress);
    }

    /**
     * Upload high-priority event which its property is a map
     *
     * @param eventId The ID of this event.
     * @param tags Event properties.
     * @param duration Event duration.
     * @param progress Event progress.
     */
    public static void doEventHighPriority(String eventId, Map<String, Object> tags, String tp, long duration, float progress) {
        GalaxyImpl.doEventHighPriority(eventId, tags, tp, duration, progress);
    }

    /**
     * Send new FeedBack.
     *
     * @param userEmail     email of the user who submits feedback
     * @param feedBack      user's feedback
     * @param status        FB_STATUS_NORMAL or FB_STATUS_REPORT
     */
    public static String sendNewFeedBack(String userEmail, String feedBack, String status) {
        // The returned String is the id that sendAddedFeedBack takes as feedbackId and that
        // getReplyByFeedBackIds takes in its list.
        return GalaxyFeedbackImpl.sendNewFeedBack(userEmail, feedBack, status);
    }

    /**
     * Add message on an existing feedback
     *
     * @param feedbackId      the id returned by sendNewFeedBack
     * @param feedBackContent content of feedback.
     * @param status          FB_STATUS_NORMAL or FB_STATUS_REPORT
     */
    public static int sendAddedFeedBack(String feedbackId, String feedBackContent, String status) {
        // Unlike sendNewFeedBack, this returns an int, not a String.
        return GalaxyFeedbackImpl.sendAddedFeedBack(feedbackId, feedBackContent, status);
    }

    /**
     * Get replies for the given feedback ids
     *
     * @param feedbackIds feedback ids to check
     */
    public static List<FeedbackReplyBean> getReplyByFeedBackIds(List<String> feedbackIds) {
        return GalaxyFeedbackImpl.getReplyByFeedBackIds(feedbackIds);
    }

    /**
     * Get Device ID.
     *
     * @return device id
     */
    public static String getDeviceId(Context context) {
        // This and the device getters below use the context passed by the caller, not the one
        // stored by init. They do not read mContext at all.
        return Tools.getDevicesId(context);
    }

    /**
     * Get mac address
     *
     * @return mac address
     */
    public static String getMac(Context context) {
        return Tools.getMac(context);
    }

    /**
     * Get Android ID.
     *
     * @return android id
     */
    public static String getAndroidId(Context context) {
        return Tools.getAndroidId(context);
    }

    /**
     * Get Galaxy Tag
     */
    public static String getGalaxyTag(Context context) {
        return Tools.getGalaxyTag(context);
    }

    /**
     * Get the network type the device is using
     */
    public static String getNetType(Context context) {
        return Tools.getNetType(context);
    }

    /**
     * Set prog.
     */
    public static void setProg(String prog) {
        // Goes to Tools, not GalaxyImpl, like the getters above it.
        Tools.setProg(prog);
    }
}
