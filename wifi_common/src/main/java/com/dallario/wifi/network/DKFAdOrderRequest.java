/*
 * Builds an ad request to the ad manager address for one ad space, with the given width and height
 * sent as text.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;

/**
 * 拉取广告
 */
public class DKFAdOrderRequest extends HttpRequest {
    public DKFAdOrderRequest(StateCache cache, String spaceId, String width, String height) {
        super(cache, cache.getAdManagerUrl(), "/ad/order");
        put("spaceId", spaceId);
        put("width", width);
        put("height", height);
    }
}
