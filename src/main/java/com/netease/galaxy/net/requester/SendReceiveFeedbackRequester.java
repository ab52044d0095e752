/*
 * Reports a list of feedback ids to the server and yields no value; the response is only checked
 * for being a JSON object with an s field.
 */
package com.netease.galaxy.net.requester;

import com.netease.cm.core.log.NTLog;
import com.netease.galaxy.RequestUtil;
import com.netease.galaxy.net.RequestData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SendReceiveFeedbackRequester extends AbstractGalaxyRequester<Void> {
    private static final String TAG = "SendReceiveFeedbackRequester";

    /**
     * Filled from the constructor argument, so the request uses the ids as they were when the
     * object was built.
     */
    private List<String> mFeedbackIds = new ArrayList<String>();

    public SendReceiveFeedbackRequester(List<String> feedbackIds) {
        mFeedbackIds.addAll(feedbackIds);
    }

    @Override
    RequestData createRequestData() {
        return RequestUtil.sendReceiveFeedbackRequestData(mFeedbackIds);
    }

    @Override
    Void parseResponse(int statusCode, String jsonStr) {
        if (statusCode == 200) {
            String s = "";
            try {
                JSONObject jb = new JSONObject(jsonStr);
                // getString throws when s is missing, so a reply without it is logged as a JSON
                // error.
                s = jb.getString("s");
                if (s.equals("ok")) {

                }
            } catch (JSONException e) {
                NTLog.e(TAG,e.getMessage());
            }
        }
        // Null on every path, whatever the status or body, so doHttpRequest's result carries no
        // outcome.
        return null;
    }

    @Override
    Void getDefault() {
        return null;
    }
}
