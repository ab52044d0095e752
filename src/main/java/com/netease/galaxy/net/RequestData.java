package com.netease.galaxy.net;

import java.util.Map;

/**
 * What one request sends: its url, form params or raw data, a timeout in ms (0 keeps the shared
 * client's timeouts) and whether the body is gzipped. Every request the SDK makes is a POST.
 */
public class RequestData {
    private String url;
    private Map<String, String> params;
    private byte[] data;
    private int timeout;
    private boolean doGzip;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isDoGzip() {
        return doGzip;
    }

    public void setDoGzip(boolean doGzip) {
        this.doGzip = doGzip;
    }

    public boolean isGet() {
        return false;
    }
}
