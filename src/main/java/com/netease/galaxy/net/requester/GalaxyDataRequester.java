package com.netease.galaxy.net.requester;

import com.netease.galaxy.RequestUtil;
import com.netease.galaxy.net.RequestData;

/**
 * Uploads a batch of session records, gzipped. The result is the answer's body on status 200 and
 * "" otherwise; the senders count any non-empty answer as success.
 */
public class GalaxyDataRequester extends AbstractGalaxyRequester<String> {

    private String mBody;

    public GalaxyDataRequester(String body) {
        mBody = body;
    }

    @Override
    RequestData createRequestData() {
        return RequestUtil.getGzipPostRequestData(mBody, true);
    }

    @Override
    String parseResponse(int statusCode, String jsonStr) {
        return statusCode == 200 ? jsonStr : getDefault();
    }

    @Override
    String getDefault() {
        return "";
    }
}
