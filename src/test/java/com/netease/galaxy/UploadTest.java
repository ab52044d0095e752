package com.netease.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;

public class UploadTest extends GalaxyTestBase {

    @Test
    public void uploadsSendFileLinesAtMostFiveARequest() throws Exception {
        init();
        hold = new CountDownLatch(1);
        Galaxy.start();
        for (int i = 0; i < 13; i++) {
            Galaxy.doEventImmediately("e" + i);
        }
        idle();
        hold.countDown();
        // The first batch is read as the lines come in; the second finds at least 9 waiting.
        int first = upload().size();
        assertTrue(first <= 5);
        assertEquals(5, upload().size());
        int total = first + 5;
        while (total < 14) {
            List<JSONObject> records = upload();
            assertTrue(records.size() <= 5);
            total += records.size();
        }
        assertEquals(14, total);
    }

    @Test
    public void aFailingServerIsTriedThreeTimesAndTheLinesKept() throws Exception {
        answers.put("/news/c", new MockResponse().setResponseCode(500));
        init();
        Galaxy.start();
        for (int i = 0; i < 3; i++) {
            upload();
        }
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        assertTrue(file("galaxy_galaxy_ps_body").length() > 0);

        // An empty answer is no success either.
        answers.put("/news/c", new MockResponse());
        Galaxy.doEventImmediately("again");
        for (int i = 0; i < 3; i++) {
            assertEquals(2, upload().size());
        }
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));

        answers.put("/news/c", new MockResponse().setBody("ok"));
        Galaxy.doEventImmediately("last");
        List<JSONObject> records = upload();
        assertEquals(3, records.size());
        assertEquals("^", events(records).get(0).getString("n"));
    }

    @Test
    public void aBatchOf64KiBOrMoreIsDiscarded() throws Exception {
        startSession();
        String big = String.join("", Collections.nCopies(65536, "x"));
        Galaxy.doEventImmediately("big", big);
        idle();
        awaitUntil(() -> file("galaxy_galaxy_ps_body").length() == 0, "discard");
        Galaxy.doEventImmediately("small");
        List<JSONObject> records = upload();
        assertEquals(1, records.size());
        assertEquals("small", events(records).get(0).getString("n"));
    }
}
