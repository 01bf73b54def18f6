/*
 * Builds the registration request to the card manager address, sending only the common fields.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;

/**
 * 会员注册
 */
public class DKFAccountRegisterRequest extends HttpRequest {
    public DKFAccountRegisterRequest(StateCache cache) {
        super(cache, cache.getCardManagerUrl(), "/account/register");
    }
}
