/*
 * Copies the latitude and then the longitude of each location fix into the shared StateCache, and
 * logs the fix only when a logger has been set.
 */
package com.dallario.wifi;

import android.location.Location;
import android.location.LocationListener;

/**
 * 把位置更新写入 StateCache，开卡时随请求发送
 */
public class DkfLocationListener implements LocationListener {
    private final StateCache cache;
    /**
     * Package-visible and unset by the constructor; while it stays null, updates are stored
     * without logging.
     */
    ILogger logger;

    public DkfLocationListener(StateCache cache) {
        this.cache = cache;
    }

    @Override
    public void onLocationChanged(Location location) {
        cache.setLatitude(location.getLatitude());
        cache.setLongitude(location.getLongitude());
        if (logger != null) {
            logger.log("location changed: " + location.getLatitude() + "," + location.getLongitude());
        }
    }
}
