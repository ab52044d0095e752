package com.netease.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that match a duration end to its start. */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void compareJsonObjectMatchesEqualContent() throws Exception {
        assertTrue(JsonUtil.compareJsonObject(null, null));
        assertFalse(JsonUtil.compareJsonObject(new JSONObject(), null));
        JSONObject a = new JSONObject("{\"k\":\"v\",\"n\":{\"x\":1}}");
        assertTrue(JsonUtil.compareJsonObject(a, new JSONObject("{\"n\":{\"x\":1},\"k\":\"v\"}")));
        assertFalse(JsonUtil.compareJsonObject(a, new JSONObject("{\"k\":\"v\",\"n\":{\"x\":2}}")));
        assertFalse(JsonUtil.compareJsonObject(a, new JSONObject("{\"k\":\"v\"}")));
        assertFalse(JsonUtil.compareJsonObject(a, new JSONObject("{\"k\":\"v\",\"m\":{\"x\":1}}")));
        assertFalse("Integer and Long differ",
                JsonUtil.compareJsonObject(new JSONObject().put("k", 1), new JSONObject().put("k", 1L)));
    }

    @Test
    public void pathReadsAndWrites() throws Exception {
        JSONObject json = new JSONObject("{\"a\":{\"b\":\"x\",\"d\":2.7},\"s\":\"5\"}");
        assertEquals("x", JsonUtil.getJsonStringValue(json, "a", "b"));
        assertEquals("", JsonUtil.getJsonStringValue(json, "a", "missing"));
        assertEquals("", JsonUtil.getJsonStringValue(json, "missing", "b"));
        assertEquals(2, JsonUtil.getJsonIntValue(json, "a", "d"));
        assertEquals(0, JsonUtil.getJsonLongValue(json, "s"));
        assertNull(JsonUtil.getJsonObjectValue(json, "s"));
        assertNull(JsonUtil.getJsonArrayValue(json, "a"));

        JsonUtil.putJsonValue(json, 1, "s", "t");
        assertEquals(1, JsonUtil.getJsonIntValue(json, "s", "t"));
        JsonUtil.removeJsonValue(json, "a", "b");
        assertFalse(json.getJSONObject("a").has("b"));
        JsonUtil.putAll(json, new JSONObject("{\"a\":3}"));
        assertEquals(3, json.getInt("a"));
    }
}
