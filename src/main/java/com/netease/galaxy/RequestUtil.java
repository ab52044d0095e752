/*
 * Builds RequestData descriptions for the analytics upload and the feedback endpoints, all on one
 * host fixed when the class loads. Each builder checks its inputs and that Galaxy has a context,
 * and returns null when any check fails. It then fills in a URL, form parameters or a body, and
 * sometimes a timeout. Sending is left to the caller, and nothing here does network I/O.
 */
package com.netease.galaxy;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.galaxy.net.RequestData;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求工具类
 */
public class RequestUtil {
    
    /**
     * The scheme is read once during class initialisation, so changing the HTTPS setting
     * afterwards does not change these URLs.
     */
    static final String HOST_BASE_GALAXY = GalaxyImpl.getDoHttpsHost() ? "https://m.analytics.example/" :
            "http://m.analytics.example/";
    
    static final String GALAXY_URL = HOST_BASE_GALAXY + "news/c";
    
    static final String URL_SEND_FEEDBACK = HOST_BASE_GALAXY + "fb/feedback";
    
    static final String URL_REPLY_FEEDBACK = HOST_BASE_GALAXY + "fb/reply";

    static final String URL_RECEIVE_FEEDBACK = HOST_BASE_GALAXY + "fb/receive";

    /**
     * Needs a non-empty email, feedback text and app id. Any status other than the two known
     * values, null included, becomes FB_STATUS_NORMAL. The device, passport, version, OS, channel
     * and model fields go along with the message to identify the sender.
     */
    public static RequestData sendNewFeedbackRequestData(String userEmail, String feedback, String status) {
        if (TextUtils.isEmpty(userEmail) || TextUtils.isEmpty(feedback)) {
            return null;
        }
        Context context = Galaxy.getContext();
        if (context == null) {
            return null;
        }
        String appId = Tools.getAppId(context);
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        if (!Galaxy.FB_STATUS_NORMAL.equals(status) && !Galaxy.FB_STATUS_REPORT.equals(status)) {
            status = Galaxy.FB_STATUS_NORMAL;
        }
        
        Map<String, String> params = new HashMap<>();
        
        params.put("id", appId);
        params.put("u", Tools.getDevicesId(context));
        params.put("p", GalaxyImpl.getPassport());
        params.put("v", Tools.getAppVersion(context));
        params.put("o", Build.VERSION.RELEASE);
        params.put("chl", Tools.getChannel(context));
        params.put("n", userEmail);
        params.put("c", feedback);
        params.put("m", Build.MODEL);
        params.put("status", status);
        
        RequestData result = new RequestData();
        result.setUrl(URL_SEND_FEEDBACK);
        result.setParams(params);
        return result;
    }
    
    /**
     * Adds to an existing thread, identified by a fid of exactly 16 characters, so a 15-character
     * fid returns null. It posts to the same URL as a new report but sends only the app id, fid,
     * text and status.
     */
    public static RequestData sendAddedFeedbackRequestData(String fid, String feedback, String status) {
        if (TextUtils.isEmpty(fid) || fid.length() != 16 || TextUtils.isEmpty(feedback)) {
            return null;
        }
        Context context = Galaxy.getContext();
        if (context == null) {
            return null;
        }
        String appId = Tools.getAppId(context);
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        if (!Galaxy.FB_STATUS_NORMAL.equals(status) && !Galaxy.FB_STATUS_REPORT.equals(status)) {
            status = Galaxy.FB_STATUS_NORMAL;
        }
        
        Map<String, String> params = new HashMap<>();
        
        params.put("id", appId);
        params.put("fid", fid);
        params.put("c", feedback);
        params.put("status", status);
        
        RequestData result = new RequestData();
        result.setUrl(URL_SEND_FEEDBACK);
        result.setParams(params);
        return result;
    }
    
    public static RequestData getReplyFeedbackRequestData(List<String> fids) {
        if (fids == null || fids.isEmpty()) {
            return null;
        }
        Context context = Galaxy.getContext();
        if (context == null) {
            return null;
        }
        
        // Comma-joins the ids without a trailing comma, so [x, y, z] becomes x,y,z and a single id
        // is sent alone.
        StringBuffer fidBuffer = new StringBuffer();
        int size = fids.size();
        for (int i = 0; i < size; ++i) {
            fidBuffer.append(fids.get(i));
            if (i != size - 1) {
                fidBuffer.append(",");
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("fids", fidBuffer.toString());
        
        RequestData result = new RequestData();
        result.setUrl(URL_REPLY_FEEDBACK);
        // Only this reply lookup and the analytics upload set a timeout of 5000; the other
        // builders leave RequestData's default.
        result.setTimeout(5000);
        result.setParams(params);
        return result;
    }
    
    public static RequestData sendReceiveFeedbackRequestData(List<String> fids) {
        if (fids == null || fids.isEmpty()) {
            return null;
        }
        Context context = Galaxy.getContext();
        if (context == null) {
            return null;
        }

        StringBuffer fidBuffer = new StringBuffer();
        int size = fids.size();
        for (int i = 0; i < size; ++i) {
            fidBuffer.append(fids.get(i));
            if (i != size - 1) {
                fidBuffer.append(",");
            }
        }
        
        Map<String, String> params = new HashMap<>();
        params.put("fids", fidBuffer.toString());

        RequestData result = new RequestData();
        result.setUrl(URL_RECEIVE_FEEDBACK);
        result.setParams(params);
        return result;
    }
    
    /**
     * An empty body gives null. The body is encoded as UTF-8 bytes and posted to GALAXY_URL, and
     * gzip is only passed on as a flag on the request, not applied here.
     */
    public static RequestData getGzipPostRequestData(String body, boolean gzip) {
        if (TextUtils.isEmpty(body)) {
            return null;
        }
        Context context = Galaxy.getContext();
        if (context == null) {
            return null;
        }

        RequestData result = new RequestData();
        result.setUrl(GALAXY_URL);
        result.setTimeout(5000);
        result.setDoGzip(gzip);
        result.setData(body.getBytes(Charset.forName("UTF-8")));
        return result;
    }
}
