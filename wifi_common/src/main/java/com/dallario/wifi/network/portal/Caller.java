/*
 * Hands out a new Apache HttpClient on each call, so timeouts set on one client never affect
 * another.
 */
package com.dallario.wifi.network.portal;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 门户访问使用的HttpClient
 */
public class Caller {
    /**
     * 每次返回一个新的HttpClient，其参数（超时等）由调用者设置
     */
    public static HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }
}
