/*
 * Checks the three feedback calls against canned server answers: a new feedback returns the
 * server's "fid", or "" on an "err" id, a server error or empty text; an added feedback returns a
 * result code; fetching replies parses them and acknowledges their distinct ids. Form fields are
 * read from the URL-encoded body, and request counts show when a call sends nothing.
 */
package com.netease.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class FeedbackTest extends GalaxyTestBase {

    private static final String FID = "0123456789abcdef";

    /**
     * Status stays 200; only the body differs between answers.
     */
    private void answer(String path, String body) {
        answers.put(path, new MockResponse().setBody(body));
    }

    @Test
    public void newFeedbackReturnsTheServersId() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
        init();
        answer("/fb/feedback", "{\"fid\":\"" + FID + "\"}");
        assertEquals(FID, Galaxy.sendNewFeedBack("ann@example.com", "It crashes", Galaxy.FB_STATUS_REPORT));
        String form = take("/fb/feedback").getBody().readUtf8();
        // "id" is the app key from the callback's metadata and "v" the version name set above.
        assertTrue(form, form.contains("n=ann%40example.com") && form.contains("c=It%20crashes")
                && form.contains("status=1") && form.contains("id=app-key") && form.contains("v=2.1"));

        answer("/fb/feedback", "{\"fid\":\"err\"}");
        // The unknown status "7" is sent as status=0.
        assertEquals("", Galaxy.sendNewFeedBack("ann@example.com", "again", "7"));
        assertTrue(take("/fb/feedback").getBody().readUtf8().contains("status=0"));
        answers.put("/fb/feedback", new MockResponse().setResponseCode(500));
        assertEquals("", Galaxy.sendNewFeedBack("ann@example.com", "again", Galaxy.FB_STATUS_NORMAL));
        take("/fb/feedback");

        // Empty text returns "" with no request, so the count stays at 3.
        assertEquals("", Galaxy.sendNewFeedBack("ann@example.com", "", Galaxy.FB_STATUS_NORMAL));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void addedFeedbackAnswersWithItsCode() throws Exception {
        init();
        answer("/fb/feedback", "{\"s\":\"ok\"}");
        assertEquals(200, Galaxy.sendAddedFeedBack(FID, "More detail", Galaxy.FB_STATUS_NORMAL));
        String form = take("/fb/feedback").getBody().readUtf8();
        assertTrue(form, form.contains("fid=" + FID) && form.contains("c=More%20detail"));
        answer("/fb/feedback", "{\"s\":\"err\"}");
        // 203 for an "err" answer, 201 for HTTP 502, 0 for a body that is not JSON.
        assertEquals(203, Galaxy.sendAddedFeedBack(FID, "More", Galaxy.FB_STATUS_NORMAL));
        answers.put("/fb/feedback", new MockResponse().setResponseCode(502));
        assertEquals(201, Galaxy.sendAddedFeedBack(FID, "More", Galaxy.FB_STATUS_NORMAL));
        answer("/fb/feedback", "not json");
        assertEquals(0, Galaxy.sendAddedFeedBack(FID, "More", Galaxy.FB_STATUS_NORMAL));
        assertEquals(4, server.getRequestCount());

        // A five-character id and an empty text each return 0 before any request, leaving the
        // count at 4.
        assertEquals(0, Galaxy.sendAddedFeedBack("short", "More", Galaxy.FB_STATUS_NORMAL));
        assertEquals(0, Galaxy.sendAddedFeedBack(FID, "", Galaxy.FB_STATUS_NORMAL));
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void repliesAreReturnedAndAcknowledged() throws Exception {
        init();
        answer("/fb/reply", "[{\"fid\":\"" + FID + "\",\"c\":\"Fixed\",\"t\":\"2026-12-01 10:20:30\"},"
                + "{\"fid\":\"" + FID + "\",\"c\":\"Update\",\"t\":\"2026-12-02 08:00:00\"}]");
        answer("/fb/receive", "{\"s\":\"ok\"}");
        // Both replies belong to FID, so the acknowledgement carries it once, and the second id,
        // which has no reply, is left out.
        List<FeedbackReplyBean> replies = Galaxy.getReplyByFeedBackIds(Arrays.asList(FID, "fedcba9876543210"));
        assertEquals(2, replies.size());
        FeedbackReplyBean reply = replies.get(0);
        assertEquals(FID, reply.getFid());
        assertEquals("Fixed", reply.getContent());
        // "t" is parsed as yyyy-MM-dd HH:mm:ss in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 10:20:30"), reply.getTime());
        assertEquals("fids=" + FID + "%2Cfedcba9876543210", take("/fb/reply").getBody().readUtf8());
        assertEquals("fids=" + FID, take("/fb/receive").getBody().readUtf8());

        answer("/fb/reply", "[]");
        assertTrue(Galaxy.getReplyByFeedBackIds(Collections.singletonList(FID)).isEmpty());
        take("/fb/reply");
        assertTrue(Galaxy.getReplyByFeedBackIds(Collections.<String>emptyList()).isEmpty());
        // The three requests are reply, receive and reply; an empty reply list sends no receive,
        // and an empty id list sends nothing.
        assertEquals("nothing to acknowledge, no request for no ids", 3, server.getRequestCount());
    }

    @Test
    public void feedbackBeforeInitSendsNothing() throws Exception {
        assertEquals("", Galaxy.sendNewFeedBack("ann@example.com", "text", Galaxy.FB_STATUS_NORMAL));
        assertEquals(0, Galaxy.sendAddedFeedBack(FID, "text", Galaxy.FB_STATUS_NORMAL));
        // Before init both calls return their defaults and no request arrives within 100 ms.
        RecordedRequest none = server.takeRequest(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(null, none);
    }
}
