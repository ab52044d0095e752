/*
 * Posts a follow-up to an existing feedback entry and maps the server's answer to a numeric result
 * code.
 */
package com.netease.galaxy.net.requester;

import com.netease.cm.core.log.NTLog;
import com.netease.galaxy.RequestUtil;
import com.netease.galaxy.net.RequestData;

import org.json.JSONException;
import org.json.JSONObject;

public class SendAddedFeedbackRequester extends AbstractGalaxyRequester<Integer> {
    private static final String TAG = "SendAddedFeedbackRequester";

    private String mFeedbackId;

    private String mFeedbackContent;

    private String mStatus;

    public SendAddedFeedbackRequester(String feedbackId, String feedbackContent, String status) {
        mFeedbackId = feedbackId;
        mFeedbackContent = feedbackContent;
        mStatus = status;
    }

    @Override
    RequestData createRequestData() {
        return RequestUtil.sendAddedFeedbackRequestData(mFeedbackId, mFeedbackContent, mStatus);
    }

    @Override
    Integer parseResponse(int statusCode, String jsonStr) {
        // Outcomes: 200 when the HTTP status is 200 and s is ok; 203 when the status is 200 and s
        // is anything else, including missing, since optString then gives an empty string; 201 for
        // any other status; and the default 0 when a 200 body isn't a JSON object.
        int resultCode = getDefault();
        if (statusCode == 200) {
            try {
                JSONObject jb = new JSONObject(jsonStr);
                String result = jb.optString("s");
                if (result.equals("ok")) {
                    resultCode = 200;
                } else {
                    resultCode = 203;
                }
            } catch (JSONException e) {
                NTLog.e(TAG,e.getMessage());
            }
        } else {
            resultCode = 201;
        }
        return resultCode;
    }

    @Override
    Integer getDefault() {
        return 0;
    }
}
