/*
 * Tracks the current session in memory (id, start time and resume counter) and mirrors the id and
 * start time to shared preferences as the last session, with a separate pause timestamp, so that a
 * later start can close a session left open. updateSession and clearSession rewrite all three
 * stored values, while updateSessionPauseTime changes only the pause time. Reads and writes go
 * through the instance lock.
 */
package com.netease.galaxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Random;

class EventSession {
    private String mSessionId;
    private long mSessionStartTime;

    /**
     * Resumes minus pauses; pauseSession never takes it below 0.
     */
    private int mResumeCount = 0;

    /**
     * Returns the count after the decrement; 0 means no resume is left open.
     */
    int pauseSession() {
        synchronized (this) {
            if (mResumeCount > 0) {
                mResumeCount--;
            }

            return mResumeCount;
        }
    }

    int resumeSession() {
        synchronized (this) {
            mResumeCount++;
            return mResumeCount;
        }
    }

    synchronized boolean isEmpty() {
        return TextUtils.isEmpty(mSessionId);
    }

    synchronized String getSessionId() {
        return mSessionId;
    }

    synchronized long getSessionStartTime() {
        return mSessionStartTime;
    }

    /**
     * Persisting the new id also resets the stored pause time to 0, so a stale pause is never
     * paired with the new session's start.
     */
    synchronized void updateSession(Context ctx) {
        mSessionId = generateSessionId();
        mSessionStartTime = Tools.getTimeStamp();

        updateLastSessionInfo(ctx, mSessionId, mSessionStartTime);

        Logger.i("Start session, sessionId:" + mSessionId +
                "; session start time:" + mSessionStartTime);
    }

    synchronized void updateSessionPauseTime(Context ctx, long pauseTime) {
        PrefHelper.putLong(ctx, Constants.GALAXY_PREF_NAME,
                Constants.GALAXY_PREF_KEY_LAST_SESSION_PAUSE_TIMESTAMP, pauseTime);
    }

    /**
     * When nothing is stored, the defaults "" and 0 make handleLastSession skip the close.
     */
    synchronized String getLastSessionId(Context context) {
        return PrefHelper.getString(context, Constants.GALAXY_PREF_NAME,
                Constants.GALAXY_PREF_KEY_LAST_SESSION_ID, "");
    }

    synchronized long getLastSessionStartTime(Context context) {
        return PrefHelper.getLong(context, Constants.GALAXY_PREF_NAME,
                Constants.GALAXY_PREF_KEY_LAST_SESSION_START_TIMESTAMP, 0);
    }

    synchronized long getLastSessionPauseTime(Context context) {
        return PrefHelper.getLong(context, Constants.GALAXY_PREF_NAME,
                Constants.GALAXY_PREF_KEY_LAST_SESSION_PAUSE_TIMESTAMP, 0);
    }

    /**
     * Writing the empty id and a start of 0 makes the next handleLastSession skip this session.
     */
    synchronized void clearSession(Context ctx) {
        Logger.i("clear session, sessionId:" + mSessionId +
                "; session start time:" + mSessionStartTime);
        mSessionId = "";
        mSessionStartTime = 0;
        mResumeCount = 0;

        updateLastSessionInfo(ctx, mSessionId, mSessionStartTime);
    }

    private void updateLastSessionInfo(Context ctx, String sessionId, long startTime) {
        SharedPreferences prefs = PrefHelper.getSharedPreferences(
                ctx, Constants.GALAXY_PREF_NAME);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(Constants.GALAXY_PREF_KEY_LAST_SESSION_ID, sessionId);

        editor.putLong(Constants.GALAXY_PREF_KEY_LAST_SESSION_START_TIMESTAMP, startTime);

        editor.putLong(Constants.GALAXY_PREF_KEY_LAST_SESSION_PAUSE_TIMESTAMP, 0);

        // commit writes synchronously, so the stored values are in place when this returns.
        editor.commit();
    }

    /**
     * For example, the random part cafebi and a timestamp of 123456 give cafebi123456.
     */
    private String generateSessionId() {
        long startMillis = Tools.getTimeStamp();
        return getRandomString(6) + String.valueOf(startMillis);
    }

    private String getRandomString(int len) {
        char[] ch = new char[len];
        Random rd = new Random();
        for (int i = 0; i < len; i++) {
            // nextInt(9) yields 0 to 8, so only the letters a to i appear.
            ch[i] = (char) (rd.nextInt(9) + 'a');
        }
        return new String(ch);
    }
}
