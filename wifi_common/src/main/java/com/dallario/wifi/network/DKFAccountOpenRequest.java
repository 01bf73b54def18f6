/*
 * Builds the card-opening request to the activate address. It adds the open type, position, cell
 * identity (mcc, mnc, lac, cid), user agent, tunnel data and bLocator from the cache, each sent
 * only when not null.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;

/**
 * 开卡
 */
public class DKFAccountOpenRequest extends HttpRequest {
    public DKFAccountOpenRequest(StateCache cache) {
        super(cache, cache.getActivateUrl(), "/account/open");
        put("openCardType", cache.getOpenCardType());
        put("latitude", cache.getLatitude());
        put("longitude", cache.getLongitude());
        put("mcc", cache.getMcc());
        put("mnc", cache.getMnc());
        put("lac", cache.getLac());
        put("cid", cache.getCid());
        put("userAgent", cache.getUserAgent());
        put("tunnelData", cache.getTunnelData());
        put("bLocator", cache.getbLocator());
    }
}
