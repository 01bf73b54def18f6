/*
 * Holds the result of one request: a status and the body text, which may be null. The status is
 * either an HTTP code from the server or one of NetworkTask's own codes.
 */
package com.dallario.wifi.network;

/**
 * HTTP应答：状态（1001 超时，0 无法连接）和应答内容
 */
public class HttpResponse {
    private final int status;
    private final String responseString;

    public HttpResponse(int status, String responseString) {
        this.status = status;
        this.responseString = responseString;
    }

    public int getStatus() {
        return status;
    }

    public String getResponseString() {
        return responseString;
    }
}
