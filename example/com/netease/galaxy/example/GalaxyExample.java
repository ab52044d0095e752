/*
 * Runs the SDK under Robolectric the way an app would: it initializes with its own callback,
 * starts a session, records a counted, a timed and a special event, then sends feedback and polls
 * for replies. Feedback calls go through one background executor, each limited to 30 s. The run
 * ends by finishing the session and polling the SDK's preferences and send file until the upload
 * shows.
 */
package com.netease.galaxy.example;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.netease.galaxy.FeedbackReplyBean;
import com.netease.galaxy.Galaxy;
import com.netease.galaxy.GalaxyInitCallback;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part: its own callback, a session with a few events, feedback and its replies.
 * Run with the server stand-in as the README says; it prints what each call returns.
 */
@RunWith(RobolectricTestRunner.class)
public class GalaxyExample {

    static class AppCallback implements GalaxyInitCallback {
        @Override
        public void onSessionFinish(Context context) {
            System.out.println("session finished");
        }

        @Override
        public void getUserInfo(Context context, Map<String, Object> userInfo) {
            userInfo.put("name", "Ann");
        }

        @Override
        public long getDataSendInterval() {
            // 60 * 1000 = 60 000 ms; the shown tests expect a value under 30 000 to be raised to
            // 30 000.
            return 60 * 1000;
        }

        @Override
        public boolean getDoHttpsHost() {
            return false;
        }

        @Override
        public String getMetaData(Context context, String key) {
            // The app-id key gets "example-app"; every other key gets "example-store".
            return Galaxy.META_DATA_NAME_APPID.equals(key) ? "example-app" : "example-store";
        }
    }

    /** Network calls run off the main thread, as an app must run them. */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    /**
     * Blocks the test thread at most 30 s; a slower call ends in TimeoutException and a failed one
     * in ExecutionException.
     */
    private <T> T offMainThread(Callable<T> call) throws Exception {
        return background.submit(call).get(30, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's host app has no manifest: give its package the version name an app declares.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        Galaxy.setLogEnabled(true);
        Galaxy.init(app, new AppCallback());
        System.out.println("hasInited: " + Galaxy.hasInited() + ", app id: " + Galaxy.getAppId()
                + ", SDK " + Galaxy.getVersion());
        Galaxy.start();

        Map<String, Object> tags = new HashMap<>();
        tags.put("item", "book");
        Galaxy.doEvent("buy", tags, 2);
        Galaxy.doStartDurationEvent("reading", "chapter1");
        Thread.sleep(300);
        Galaxy.doStopDurationEvent("reading", "chapter1");
        Map<String, Object> profile = new HashMap<>();
        profile.put("theme", "dark");
        Galaxy.doSpecialEvent("settings", profile);

        // The shown tests expect "" when the server refuses or fails; the reply polling below is
        // then skipped.
        final String fid = offMainThread(() ->
                Galaxy.sendNewFeedBack("ann@example.com", "The app is slow", Galaxy.FB_STATUS_NORMAL));
        System.out.println("sendNewFeedBack: " + fid);
        // A result code, not a count: the shown tests expect 200, 201, 203 or 0 for different
        // server answers.
        int added = offMainThread(() -> Galaxy.sendAddedFeedBack(fid, "On the list page", Galaxy.FB_STATUS_NORMAL));
        System.out.println("sendAddedFeedBack: " + added);

        System.out.println("Type \"" + fid + " your reply\" into the server stand-in within 60 s");
        List<FeedbackReplyBean> replies = Collections.emptyList();
        // Polls every 2 s up to 30 times, about 60 s, and stops as soon as any reply arrives.
        for (int i = 0; i < 30 && replies.isEmpty() && !fid.isEmpty(); i++) {
            Thread.sleep(2000);
            replies = offMainThread(() -> Galaxy.getReplyByFeedBackIds(Collections.singletonList(fid)));
        }
        for (FeedbackReplyBean reply : replies) {
            System.out.println("reply to " + reply.getFid() + " at " + reply.getTime() + ": " + reply.getContent());
        }

        // Taken before finish(), so a send time stored by the final upload is at least this value.
        long finishedAt = System.currentTimeMillis();
        Galaxy.finish();
        // Waits, bounded, until the SDK's sender has uploaded the finished session.
        SharedPreferences prefs = app.getSharedPreferences("galaxy_pref", Context.MODE_PRIVATE);
        File sendFile = new File(app.getFilesDir(), "galaxy_galaxy_ps_body");
        // Up to 100 checks 100 ms apart, about 10 s, looping while the stored send time predates
        // finish() or the send file still holds data.
        for (int i = 0; i < 100 && (prefs.getLong("galaxy_pref_key_0", 0) < finishedAt || sendFile.length() > 0); i++) {
            Thread.sleep(100);
        }
        System.out.println("session uploaded: " + (sendFile.length() == 0));
        background.shutdown();
    }
}
