package com.netease.galaxy;

import com.netease.galaxy.net.requester.GetReplyFeedbackRequester;
import com.netease.galaxy.net.requester.SendAddedFeedbackRequester;
import com.netease.galaxy.net.requester.SendNewFeedbackRequester;
import com.netease.galaxy.net.requester.SendReceiveFeedbackRequester;

import java.util.ArrayList;
import java.util.List;

/**
 * Feedback calls. Each one blocks on its request, so apps call them off the main thread.
 */
class GalaxyFeedbackImpl {

    static String sendNewFeedBack(String userEmail, String feedBack, String status) {
        return new SendNewFeedbackRequester(userEmail, feedBack, status).doHttpRequest();
    }

    static int sendAddedFeedBack(String feedbackId, String feedBackContent, String status) {
        return new SendAddedFeedbackRequester(feedbackId, feedBackContent, status).doHttpRequest();
    }

    /**
     * The replies that came back are acknowledged to the server, so they are not sent again.
     */
    static List<FeedbackReplyBean> getReplyByFeedBackIds(List<String> feedbackIds) {
        List<FeedbackReplyBean> replies = new GetReplyFeedbackRequester(feedbackIds).doHttpRequest();
        if (!replies.isEmpty()) {
            List<String> fids = new ArrayList<String>();
            for (FeedbackReplyBean reply : replies) {
                if (!fids.contains(reply.getFid())) {
                    fids.add(reply.getFid());
                }
            }
            new SendReceiveFeedbackRequester(fids).doHttpRequest();
        }
        return replies;
    }
}
