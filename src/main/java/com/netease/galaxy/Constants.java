/*
 * Holds the shared names for preference keys, private file names, the short JSON keys of the send
 * payload and device-identity preferences.
 */
package com.netease.galaxy;

class Constants {

    /**
     * Builds numbered preference keys; for example, count 3 gives "galaxy_pref_key_3", which
     * starts with GALAXY_PREF_KEY_PREFIX.
     */
    private final static String getPrefKey(int count){
        return "galaxy_pref_key_" + count;
    }

    final static String GALAXY_DIR_NAME = "galaxy";
    final static String GALAXY_PREF_NAME = "galaxy_pref";
    final static String GALAXY_PREF_KEY_PREFIX = "galaxy_pref_key_";
    /**
     * Numbers 0 to 4 are taken here, so a new key needs an unused number, or it would read and
     * overwrite an existing stored value.
     */
    final static String GALAXY_PREF_KEY_LAST_SENDDATA_TIMESTAMP = getPrefKey(0);
    final static String GALAXY_PREF_KEY_LAST_SESSION_ID = getPrefKey(1);
    final static String GALAXY_PREF_KEY_LAST_SESSION_START_TIMESTAMP = getPrefKey(2);
    final static String GALAXY_PREF_KEY_LAST_SESSION_PAUSE_TIMESTAMP = getPrefKey(3);
    final static String GALAXY_PREF_KEY_LAST_SENDDATA_TIMESTAMP_HIGH_PRIORITY = getPrefKey(4);
    /**
     * Action and DataSender prefix these names with GALAXY_DIR_NAME and an underscore, so
     * "galaxy_ps_body" is stored as "galaxy_galaxy_ps_body".
     */
    final static String GALAXY_SESSION_FILE = "session";
    final static String GALAXY_SESSION_FILE_HIGH_PRIORITY = "session_high_priority";
    final static String GALAXY_SEND_FILE = "galaxy_ps_body";
    final static String GALAXY_SEND_TMP_FILE = "galaxy_ps_tmp_body";
    final static String GALAXY_SEND_FILE_HIGH_PRIORITY = "galaxy_ps_body_high_priority";
    final static String GALAXY_SEND_TMP_FILE_HIGH_PRIORITY = "galaxy_ps_tmp_body_high_priority";

    //send's json format constants
    final static String GALAXY_JSON_KEY_SESSIONID = "s";
    /**
     * These one- or two-letter keys keep each queued record line short; changing a letter changes
     * the payload format.
     */
    final static String GALAXY_JSON_KEY_DEVICEID = "u";
    final static String GALAXY_JSON_KEY_PASSPORT = "p";
    final static String GALAXY_JSON_KEY_APPID = "id";
    final static String GALAXY_JSON_KEY_INFO = "i";
    final static String GALAXY_JSON_KEY_USER_INFO = "ui";
    final static String GALAXY_JSON_KEY_EVENT = "e";
    final static String GALAXY_JSON_KEY_EXTRA_EVENT = "ex";
    final static String GALAXY_JSON_KEY_EVENT_ID = "n";
    final static String GALAXY_JSON_KEY_EVENT_TIMESTAMP = "ts";
    final static String GALAXY_JSON_KEY_EVENT_COUNT = "t";
    final static String GALAXY_JSON_KEY_EVENT_DURATION = "du";
    final static String GALAXY_JSON_KEY_EVENT_TAG = "g";
    final static String GALAXY_JSON_KEY_EVENT_TAGS = "kv";
    final static String GALAXY_JSON_KEY_EVENT_TP= "tp";
    final static String GALAXY_JSON_KEY_EVENT_PG = "pg";

    /**
     * Single-character event ids, one for a start and one for an end.
     */
    final static String GALAXY_EVENT_ID_START = "^";
    final static String GALAXY_EVENT_ID_END = "$";


    //pre
    final static String GALAXY_PRE_KEY_DEVICE_ID = "galaxy_pre_key_device_id";
    final static String GALAXY_PRE_KEY_IMEI = "galaxy_pre_key_imei";
    final static String GALAXY_PRE_KEY_MAC = "galaxy_pre_key_mac";
    final static String GALAXY_PRE_KEY_ANDROIDID = "galaxy_pre_key_androidid";
    final static String GALAXY_DEFAULT_IMEI = "000000000000000";
    final static String GALAXY_PRE_KEY_PROG = "galaxy_pre_key_prog";
}
