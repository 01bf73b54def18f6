/*
 * Stand-in for the phone's radios and a ChinaNet hotspot under Robolectric. Not a device: it watches what the code
 * asked of Robolectric's WifiManager, ConnectivityManager and TelephonyManager shadows and, at each tick() on the main
 * thread, answers the way Android does: scan results, the ChinaNet connection, and the broadcasts that go with them.
 */
package com.dallario.wifi.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class PhoneStandIn {
    private final Context context;
    private final WifiManager wifi;
    private final ConnectivityManager connectivity;
    private final TelephonyManager telephony;
    private volatile boolean inRange;
    private volatile int level = -60;
    private Boolean wifiWasEnabled;
    private Boolean dataWasEnabled;
    private boolean connected;

    public PhoneStandIn(Context context) {
        this.context = context;
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        setWifiNetwork(false);
    }

    /** Puts the ChinaNet hotspot in range at a signal level (dBm), or takes it out of range. */
    public void setChinaNet(boolean inRange, int level) {
        this.inRange = inRange;
        this.level = level;
    }

    public void tick() {
        List<ScanResult> results = new ArrayList<>();
        if (inRange) {
            results.add(scanResult("ChinaNet", level));
        }
        results.add(scanResult("HomeNet", -70));
        // Scan results are replaced at every tick with no scan request needed and no
        // SCAN_RESULTS_AVAILABLE_ACTION broadcast, unlike Android, which delivers results after a
        // scan and announces them; HomeNet is always listed at -70.
        shadowOf(wifi).setScanResults(results);

        boolean wifiEnabled = wifi.isWifiEnabled();
        if (wifiWasEnabled == null || wifiEnabled != wifiWasEnabled) {
            wifiWasEnabled = wifiEnabled;
            Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // Only the new state is sent, while Android's broadcast also carries
            // EXTRA_PREVIOUS_WIFI_STATE.
            intent.putExtra(WifiManager.EXTRA_WIFI_STATE,
                    wifiEnabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
            context.sendStickyBroadcast(intent);
            // These CONNECTIVITY_ACTION broadcasts carry no extras, unlike Android's, which
            // include the affected network's info.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // Robolectric's reconnect() joins whatever was enabled last: the hotspot decides here, at every tick.
        boolean shouldConnect = wifiEnabled && inRange && chinaNetEnabled();
        setWifiNetwork(shouldConnect);
        if (shouldConnect != connected) {
            connected = shouldConnect;
            Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
            context.sendStickyBroadcast(intent);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        boolean dataEnabled = telephony.isDataEnabled();
        if (dataWasEnabled != null && dataEnabled != dataWasEnabled) {
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        dataWasEnabled = dataEnabled;
    }

    private boolean chinaNetEnabled() {
        List<WifiConfiguration> configs = wifi.getConfiguredNetworks();
        for (WifiConfiguration config : configs) {
            if ("\"ChinaNet\"".equals(config.SSID) && shadowOf(wifi).isNetworkEnabled(config.networkId)) {
                return true;
            }
        }
        return false;
    }

    private void setWifiNetwork(boolean isConnected) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (isConnected) {
            shadowOf(info).setSSID("ChinaNet");
            shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        }
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(
                isConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                isConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
    }

    private static ScanResult scanResult(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        return result;
    }
}
