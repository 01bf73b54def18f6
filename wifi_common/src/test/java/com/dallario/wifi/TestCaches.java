package com.dallario.wifi;

import android.content.Context;

import com.dallario.wifi.stubs.DkfServer;

import java.util.Map;

/**
 * A StateCache made as ChinaNetWifi makes it, pointed at the DkfServer stand-in.
 */
public class TestCaches {
    public static StateCache newCache(Context context, DkfServer server) {
        for (Map.Entry<String, String> setting : server.settings().entrySet()) {
            Utils.save(context, setting.getKey(), setting.getValue());
        }
        StateCache cache = new StateCache();
        cache.init(context);
        cache.setContext(context);
        return cache;
    }
}
