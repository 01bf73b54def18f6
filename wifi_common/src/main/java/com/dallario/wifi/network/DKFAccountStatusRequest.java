/*
 * Builds the status report to the card manager address: the given status and remark, then the
 * card, order, process, app and Wi-Fi address values from the cache. A null remark is left out of
 * the body.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;

/**
 * 通知卡的上线（1）或下线（2）状态
 */
public class DKFAccountStatusRequest extends HttpRequest {
    public DKFAccountStatusRequest(StateCache cache, int status, String remark) {
        super(cache, cache.getCardManagerUrl(), "/account/status");
        put("status", status);
        put("remark", remark);
        put("cardCode", cache.getCardCode());
        put("accountCardCode", cache.getAccountCardCode());
        put("cardOrderId", cache.getCardOrderId());
        put("wkProcessId", cache.getWkProcessId());
        put("appId", cache.getAppId());
        put("wifiIp", cache.getWifiIPAddress());
    }
}
