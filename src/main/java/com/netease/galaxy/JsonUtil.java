/*
 * Reads, writes and removes values in org.json objects by a path of nested keys, and adds a deep
 * equality test and a shallow merge. Each public accessor delegates to a private recursive helper.
 * The helper walks one key per step, descends through optJSONObject, and acts on the final key.
 * Bad input, such as a null object, a null or empty key array or an empty last key, does not stop
 * the walk with an error. Reads fall back to defaults, and writes and removals return early.
 */
package com.netease.galaxy;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonUtil {

    /**
     * Two nulls are equal, and one null against an object is not. Values that differ by equals
     * still match only if both are JSONObjects that compare equal recursively, so {"a":{"b":1}}
     * matches a separately built {"a":{"b":1}} through the recursion.
     */
    static boolean compareJsonObject (JSONObject jsonObject1, JSONObject jsonObject2) {
        if (jsonObject1 == null && jsonObject2 == null) {
            return true;
        }
        if (jsonObject1 == null || jsonObject2 == null) {
            return false;
        }
        if (jsonObject1.length() != jsonObject2.length()) {
            return false;
        }
        try {
            Iterator<String> keyIterator = jsonObject1.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                // The length check above plus this containment test makes the two key sets
                // identical.
                if (!jsonObject2.has(key)) {
                    return false;
                }
                Object value1 = jsonObject1.get(key);
                Object value2 = jsonObject2.get(key);
                if (value1 == null && value2 == null) {
                    continue;
                }
                if (value1 == null || value2 == null) {
                    return false;
                }
                if (!value1.equals(value2)) {
                    if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
                        if (!compareJsonObject((JSONObject)value1, (JSONObject)value2)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException from get is logged and treated as a mismatch.
            Logger.e(e.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Non-numbers, missing keys and bad paths all read as 0, so a stored 0 cannot be told apart
     * from absence; intValue truncates doubles, e.g. 2.9 becomes 2.
     */
    static int getJsonIntValue (JSONObject json, String... keys) {
        Object value = getJsonValue(json, 0, keys);
        if (value != null && value instanceof Number) {
            return ((Number)value).intValue();
        }
        return 0;
    }
    
    static long getJsonLongValue (JSONObject json, String... keys) {
        Object value = getJsonValue(json, 0, keys);
        if (value != null && value instanceof Number) {
            return ((Number)value).longValue();
        }
        return 0;
    }
    
    /**
     * Missing keys and bad paths give the empty string, and any other value is rendered with
     * toString, so a nested object comes back as its JSON text.
     */
    static String getJsonStringValue (JSONObject json, String... keys) {
        Object value = getJsonValue(json, 0, keys);
        if (value == null) {
            return "";
        }
        return value.toString();
    }
    
    static JSONObject getJsonObjectValue (JSONObject json, String... keys) {
        Object value = getJsonValue(json, 0, keys);
        if (value != null && value instanceof JSONObject) {
            return (JSONObject)value;
        }
        return null;
    }
    
    static JSONArray getJsonArrayValue (JSONObject json, String... keys) {
        Object value = getJsonValue(json, 0, keys);
        if (value != null && value instanceof JSONArray) {
            return (JSONArray)value;
        }
        return null;
    }
    
    /**
     * Missing or non-object intermediate keys are replaced by new empty objects, so putting 1 at
     * ("a","b") into {} yields {"a":{"b":1}}.
     */
    static void putJsonValue (JSONObject json, Object value, String... keys) {
        putJsonValue(json, value, 0, keys);
    }
    
    /**
     * Copies srcJSON's top-level entries into json, overwriting keys already present; nothing
     * happens when either object is null.
     */
    static void putAll (final JSONObject json, final JSONObject srcJSON) {
        if (json != null && srcJSON != null) {
            Iterator<String> keys = srcJSON.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    json.putOpt(key, srcJSON.opt(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    static void removeJsonValue (JSONObject json, String... keys) {
        removeJsonValue(json, 0, keys);
    }
    
    /**
     * Bad arguments return "" rather than null, which is why getJsonStringValue yields "" and the
     * typed getters fail their instanceof checks. Example: keys ("a","b") on {"a":{"b":5}} take
     * optJSONObject("a") at step 0, then opt("b") at step 1 returns 5. If "a" were missing, step 1
     * would get a null object and return "".
     */
    private static Object getJsonValue (JSONObject json, int step, String... keys) {
        if (json == null || keys == null || step < 0 || step >= keys.length) {
            return "";
        }
        if (step == keys.length - 1) {
            // last key
            if (TextUtils.isEmpty(keys[step])) {
                return "";
            }
            // opt returns null for an absent key, which the typed getters turn into their
            // defaults.
            return json.opt(keys[step]);
        } else {
            return getJsonValue(json.optJSONObject(keys[step]), step + 1, keys);
        }
    }
    
    private static void putJsonValue (JSONObject json, Object value, int step, String... keys) {
        if (json == null || keys == null || step < 0 || step >= keys.length) {
            return;
        }
        if (step == keys.length - 1) {
            if (TextUtils.isEmpty(keys[step])) {
                return;
            }
            try {
                json.put(keys[step], value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject tempJSON = json.optJSONObject(keys[step]);
                if (tempJSON == null) {
                    tempJSON = new JSONObject();
                    json.put(keys[step], tempJSON);
                }
                putJsonValue(tempJSON, value, step + 1, keys);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * A missing intermediate object ends the walk without a change, so removing a path that does
     * not exist leaves json as it was.
     */
    private static void removeJsonValue (JSONObject json, int step, String... keys) {
        if (json == null || keys == null || step < 0 || step >= keys.length) {
            return;
        }
        if (step == keys.length - 1) {
            if (TextUtils.isEmpty(keys[step])) {
                return;
            }
            try {
                json.remove(keys[step]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject tempJSON = json.optJSONObject(keys[step]);
                if (tempJSON != null) {
                    removeJsonValue(tempJSON, step + 1, keys);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
