/*
 * Builds the heartbeat request to the heartbeat address, adding the card code, order id and
 * process id from the cache to the common fields.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;

/**
 * 包时卡心跳
 */
public class DKFAccountHeartBeatRequest extends HttpRequest {
    public DKFAccountHeartBeatRequest(StateCache cache) {
        super(cache, cache.getHeartBeatUrl(), "/account/heartbeat");
        put("cardCode", cache.getCardCode());
        put("cardOrderId", cache.getCardOrderId());
        put("wkProcessId", cache.getWkProcessId());
    }
}
