/*
 * Wraps each RequestData in a new GalaxyRequest; nothing is cached or reused.
 */
package com.netease.galaxy.net;

public class RequestFactory {
    public IRequest createRequest(RequestData requestData) {
        return new GalaxyRequest(requestData);
    }
}
