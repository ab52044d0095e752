/*
 * Describes one event as callers build it and as EventAction reads it: id, timestamp, group or
 * key-values, count or duration flags, sending flags and optional type, progress, tp and duration.
 * The setters return this for chaining, and some of them reset each other, so for those pairs the
 * last call wins.
 */
package com.netease.galaxy;

import android.text.TextUtils;

import java.util.Map;

class EventData {
    private String mEventId;
    private String mTag;

    private Map<String, Object> mExtraTags;
    private Map<String, Object> mTags;

    private long mTimestamp;

    private EventSession mSession;

    /**
     * Plain events count 1 unless setCount is called; setIsDuration sets this to 0.
     */
    private int mCount = 1;

    private boolean mIsDuration;

    /**
     * Marks the end half of a duration pair; EventAction reads it only when mIsDuration is true.
     */
    private boolean mIsDurationEnd;

    private boolean mImmediately;
    private boolean mIsHighPriority;
    private boolean mNotSend;

    private String mEventType;

    /**
     * -1 means unset; EventAction writes progress only when it is 0 or more.
     */
    private float mProgress = -1;

    private String mTp;

    /**
     * -1 means unset; EventAction writes du only when it is 0 or more.
     */
    private long mDuration = -1;

    EventData() {
        this(null);
    }

    EventData(String eventId) {
        this(eventId, 0);
    }

    /**
     * A null id becomes empty, and a timestamp of 0 or less is replaced by the current time. The
     * session comes from GalaxyImpl, not from the caller.
     */
    EventData(String eventId, long timestamp) {
        this.mEventId = eventId;

        if (mEventId == null) {
            mEventId = "";
        }

        this.mTimestamp = timestamp <= 0 ? Tools.getTimeStamp() : timestamp;

        this.mSession = GalaxyImpl.getSession();
    }

    String getEventId() {
        return mEventId;
    }

    String getTag() {
        return mTag;
    }

    /**
     * A non-empty group discards the key-values, and setTags with a non-null map discards the
     * group, so only the later of the two survives.
     */
    EventData setTag(String tag) {
        mTag = tag;

        if (!TextUtils.isEmpty(tag)) {
            mTags = null;
        }
        return this;
    }

    Map<String, Object> getExtraTags() {
        return mExtraTags;
    }

    EventData setExtraTags(Map<String, Object> kv) {
        this.mExtraTags = kv;
        return this;
    }

    Map<String, Object> getTags() {
        return mTags;
    }

    EventData setTags(Map<String, Object> kvs) {
        this.mTags = kvs;

        if (mTags != null) {
            mTag = null;
        }
        return this;
    }

    long getTimestamp() {
        return mTimestamp;
    }

    EventData setTimestamp(long timestamp) {
        mTimestamp = timestamp;
        return this;
    }

    final EventSession getSession() {
        return mSession;
    }

    int getCount() {
        return mCount;
    }

    /**
     * setCount and setIsDuration undo each other: setIsDuration(true) then setCount(3) leaves a
     * counted event with count 3, while the reverse order gives a duration event with count 0.
     */
    EventData setCount(int count) {
        mCount = count;
        mIsDuration = false;
        return this;
    }

    boolean isDuration() {
        return mIsDuration;
    }

    EventData setIsDuration(boolean duration) {
        mIsDuration = duration;
        mCount = 0;
        return this;
    }

    boolean isDurationEnd() {
        return mIsDurationEnd;
    }

    EventData setIsDurationEnd(boolean durationEnd) {
        this.mIsDurationEnd = durationEnd;
        return this;
    }

    boolean isImmediately() {
        return mImmediately;
    }

    EventData setImmediately(boolean immediately) {
        this.mImmediately = immediately;
        return this;
    }

    boolean isHighPriority() {
        return mIsHighPriority;
    }

    /**
     * One-way: there is no setter that turns high priority off.
     */
    EventData highPriority() {
        mIsHighPriority = true;
        return this;
    }

    boolean isForceNotSend() {
        return mNotSend;
    }

    /**
     * Stops EventAction.needSendData from sending, even when immediately is set.
     */
    EventData setForceNotSend(boolean notSend) {
        this.mNotSend = notSend;
        return this;
    }

    String getEventType() {
        return mEventType;
    }

    /**
     * for general event data
     */
    EventData setEventType(String eventType) {
        mEventType = eventType;

        return this;
    }

    float getProgress() {
        return mProgress;
    }

    EventData setProgress(float progress) {
        this.mProgress = progress;

        return this;
    }

    String getTp() {
        return mTp;
    }

    EventData setTp(String tp) {
        this.mTp = tp;
        return this;
    }

    long getDuration() {
        return mDuration;
    }

    EventData setDuration(long duration) {
        this.mDuration = duration;
        return this;
    }
}
