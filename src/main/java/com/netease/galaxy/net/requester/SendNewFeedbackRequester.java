/*
 * Submits new feedback together with the user's email and returns the id the server assigns, or an
 * empty string when no id is obtained.
 */
package com.netease.galaxy.net.requester;

import com.netease.cm.core.log.NTLog;
import com.netease.galaxy.RequestUtil;
import com.netease.galaxy.net.RequestData;

import org.json.JSONException;
import org.json.JSONObject;

public class SendNewFeedbackRequester extends AbstractGalaxyRequester<String> {
    private static final String TAG = "SendNewFeedbackRequester";

    private String mFeedbackContent;

    private String mUserEmail;

    private String mStatus;

    public SendNewFeedbackRequester(String userEmail, String feedbackContent, String status) {
        mUserEmail = userEmail;
        mFeedbackContent = feedbackContent;
        mStatus = status;
    }

    @Override
    RequestData createRequestData() {
        return RequestUtil.sendNewFeedbackRequestData(mUserEmail, mFeedbackContent, mStatus);
    }

    @Override
    String parseResponse(int statusCode, String jsonStr) {
        String fid = getDefault();
        // Non-200 statuses and malformed JSON keep the empty default.
        if (statusCode == 200) {
            try {
                JSONObject jb = new JSONObject(jsonStr);
                // A missing fid also comes back empty through optString, and the err marker is
                // folded into the same empty value, so callers only test for empty.
                fid = jb.optString("fid");
                if (fid.equals("err")) {
                    fid = "";
                }
            } catch (JSONException e) {
                NTLog.e(TAG,e.getMessage());
            }
        }
        return fid;
    }


    @Override
    String getDefault() {
        return "";
    }
}
