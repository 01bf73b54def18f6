/*
 * Builds the package order request to the card manager address, sending only the common fields.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;

/**
 * 会员包时订购
 */
public class DKFOrderPackageRequest extends HttpRequest {
    public DKFOrderPackageRequest(StateCache cache) {
        super(cache, cache.getCardManagerUrl(), "/account/order");
    }
}
