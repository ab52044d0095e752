/*
 * Template for one HTTP round trip that never throws to its caller: subclasses supply the request
 * data, a response parser and a fallback value, and doHttpRequest runs them in that order through
 * RequestFactory and IRequest.
 */
package com.netease.galaxy.net.requester;

import com.netease.cm.core.log.NTLog;
import com.netease.galaxy.net.GalaxyResponse;
import com.netease.galaxy.net.IRequest;
import com.netease.galaxy.net.RequestData;
import com.netease.galaxy.net.RequestFactory;

abstract class AbstractGalaxyRequester<T> {
    private RequestData requestData;
    private static final String TAG = "AbstractGalaxyRequester";
    AbstractGalaxyRequester() {}


    abstract RequestData createRequestData();

    abstract T parseResponse(int statusCode, String jsonStr);

    abstract T getDefault();

    /**
     * Starts from getDefault, so a null request, or any Throwable from building, sending or
     * parsing, yields the fallback; errors are only logged.
     */
    public T doHttpRequest() {
        T result = getDefault();
        requestData = createRequestData();
        if (requestData == null) {
            return result;
        }
        try {
            RequestFactory requestFactory = new RequestFactory();
            IRequest request = requestFactory.createRequest(requestData);
            GalaxyResponse response = request.startRequest();
            result = parseResponse(response.statusCode, response.jsonData);
        } catch (Throwable throwable) {
            NTLog.e(TAG, throwable.getMessage());
        }
        return result;
    }
}
