/*
 * Fetches the replies for a set of feedback ids and turns the JSON array answer into
 * FeedbackReplyBean objects, with an empty list as the fallback.
 */
package com.netease.galaxy.net.requester;

import com.netease.cm.core.log.NTLog;
import com.netease.galaxy.FeedbackReplyBean;
import com.netease.galaxy.RequestUtil;
import com.netease.galaxy.net.RequestData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetReplyFeedbackRequester extends AbstractGalaxyRequester<List<FeedbackReplyBean>> {

    private static final String TAG = "GetReplyFeedbackRequester";

    /**
     * Filled from the constructor argument, so later changes to the caller's list don't alter the
     * request; a null argument makes addAll throw.
     */
    private List<String> mFeedbackIds = new ArrayList<String>();

    public GetReplyFeedbackRequester(List<String> feedbackIds) {
        mFeedbackIds.addAll(feedbackIds);
    }

    @Override
    RequestData createRequestData() {
        return RequestUtil.getReplyFeedbackRequestData(mFeedbackIds);
    }

    @Override
    List<FeedbackReplyBean> parseResponse(int statusCode, String jsonStr) {
        List<FeedbackReplyBean> result = getDefault();
        // Any status other than 200 yields an empty list without the body being read.
        if (statusCode == 200) {
            // Each element's t field must match this pattern of date then 24-hour time; a missing
            // t becomes an empty string, which fails to parse.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                JSONArray ja = new JSONArray(jsonStr);
                JSONObject jb = null;
                FeedbackReplyBean rm = null;
                int n = ja.length();
                for (int i = 0; i < n; i++) {
                    jb = ja.getJSONObject(i);
                    rm = new FeedbackReplyBean();
                    // A parse or JSON failure ends the loop: replies already added stay in the
                    // result and the later ones are dropped.
                    rm.setTime(sdf.parse(jb.optString("t")));
                    rm.setFid(jb.optString("fid"));
                    rm.setContent(jb.optString("c"));
                    result.add(rm);
                }
            } catch (JSONException e) {
                NTLog.e(TAG,e.getMessage());
            } catch (ParseException e) {
                NTLog.e(TAG,e.getMessage());
            }
        }
        return result;
    }

    @Override
    List<FeedbackReplyBean> getDefault() {
        return new ArrayList<FeedbackReplyBean>();
    }
}
