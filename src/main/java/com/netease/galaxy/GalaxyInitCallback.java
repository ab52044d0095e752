/*
 * Callback through which the host app supplies metadata, user info, send settings and a
 * session-finish notification.
 */
package com.netease.galaxy;

import android.content.Context;

import java.util.Map;

public interface GalaxyInitCallback {
    void onSessionFinish(Context context);
    void getUserInfo(Context context, Map<String, Object> userInfo);
    long getDataSendInterval();

    boolean getDoHttpsHost();
    
    String getMetaData(Context context, String key);
}
