package com.netease.galaxy.net;

import java.util.Map;

/**
 * The status code, body and headers of one answer.
 */
public class GalaxyResponse {
    public final int statusCode;
    public final String jsonData;
    public final Map<String, String> headers;

    public GalaxyResponse(int statusCode, String jsonData, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.jsonData = jsonData;
        this.headers = headers;
    }
}
