package com.netease.galaxy.net;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient that every request shares.
 */
class GalaxyOkHttp {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    static OkHttpClient getClient() {
        return CLIENT;
    }
}
