/*
 * Builds the ad report to the ad manager address; displayTime is sent as decimal seconds and
 * clicked as "true" or "false".
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;

/**
 * 回报广告的展示时长（秒）和是否被点击
 */
public class DKFAdPaybackRequest extends HttpRequest {
    public DKFAdPaybackRequest(StateCache cache, String spaceId, long displayTime, String adCode, boolean clicked) {
        super(cache, cache.getAdManagerUrl(), "/ad/payback");
        put("spaceId", spaceId);
        put("displayTime", displayTime);
        put("adCode", adCode);
        put("clicked", clicked);
    }
}
