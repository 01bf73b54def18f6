/*
 * Builds the SMS code request to the card manager address, sending only the common fields.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;

/**
 * 请求短信验证码，验证码在应答的cardCode中
 */
public class DKFAccountSMSRequest extends HttpRequest {
    public DKFAccountSMSRequest(StateCache cache) {
        super(cache, cache.getCardManagerUrl(), "/account/sms");
    }
}
