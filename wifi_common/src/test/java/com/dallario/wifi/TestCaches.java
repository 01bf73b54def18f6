package com.dallario.wifi;

import android.content.Context;

import com.dallario.wifi.stubs.DkfServer;

import java.util.Map;

/**
 * A StateCache made as ChinaNetWifi makes it, pointed at the DkfServer stand-in.
 */
public class TestCaches {
    /** Stores the settings that point the SDK at the stand-in, as an app would before the first onResume. */
    public static void storeSettings(Context context, DkfServer server) {
        for (Map.Entry<String, String> setting : server.settings().entrySet()) {
            Utils.save(context, setting.getKey(), setting.getValue());
        }
    }

    public static StateCache newCache(Context context, DkfServer server) {
        storeSettings(context, server);
        StateCache cache = new StateCache();
        cache.init(context);
        cache.setContext(context);
        return cache;
    }
}
