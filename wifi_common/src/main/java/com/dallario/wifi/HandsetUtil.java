/*
 * Static helpers over WifiManager, ConnectivityManager and the global settings, built around the
 * ChinaNet hotspot. ChinaNet is found by comparing SSIDs after stripping surrounding double
 * quotes, so the quoted and plain forms both match. connectChinaNet and disableChinaNetWifi share
 * findChinaNetNetworkId, which uses -1 for no network, the same value addNetwork returns on
 * failure. isConnectedChinaNet requires a connected Wi-Fi network type before it looks at the
 * SSID.
 */
package com.dallario.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.List;

/**
 * 手机Wifi相关操作
 */
public class HandsetUtil {
    private static final String CHINANET_SSID = "ChinaNet";

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWifiEnabled(Context context) {
        return wifiManager(context).isWifiEnabled();
    }

    public static void openWifi(Context context) {
        wifiManager(context).setWifiEnabled(true);
    }

    public static void closeWifi(Context context) {
        wifiManager(context).setWifiEnabled(false);
    }

    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A missing Wi-Fi network type yields null here and counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isConnectedChinaNet(Context context) {
        if (!isWiFiConnected(context)) {
            return false;
        }
        WifiInfo info = wifiManager(context).getConnectionInfo();
        // Android reports a UTF-8 SSID wrapped in double quotes, so the quotes are stripped before
        // comparing.
        return info != null && CHINANET_SSID.equals(stripQuotes(info.getSSID()));
    }

    /**
     * 连接ChinaNet热点：沿用已有的ChinaNet配置，没有则新建一个开放的配置
     *
     * @return 系统是否接受连接请求
     */
    public static boolean connectChinaNet(Context context) {
        WifiManager manager = wifiManager(context);
        int networkId = findChinaNetNetworkId(manager);
        if (networkId == -1) {
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration expects a plain-text SSID inside double quotes.
            config.SSID = "\"" + CHINANET_SSID + "\"";
            // KeyMgmt.NONE makes the configuration an open network with no password.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            networkId = manager.addNetwork(config);
            if (networkId == -1) {
                return false;
            }
        }
        // The true flag asks the system to disable the other networks. The method returns only
        // this acceptance, not whether a connection followed, and ignores the result of
        // reconnect().
        boolean accepted = manager.enableNetwork(networkId, true);
        manager.reconnect();
        return accepted;
    }

    public static void disableChinaNetWifi(Context context) {
        WifiManager manager = wifiManager(context);
        int networkId = findChinaNetNetworkId(manager);
        if (networkId != -1) {
            manager.disableNetwork(networkId);
        }
    }

    public static boolean isAirplaneMode(Context context) {
        // An unset value reads as 0; any non-zero value means airplane mode is on.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static String getWifiIpAddress(Context context) {
        int ip = wifiManager(context).getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    public static String getUserAgent(Context context) {
        // The context is not used; the value comes from the JVM system property and is null when
        // it is not set.
        return System.getProperty("http.agent");
    }

    private static int findChinaNetNetworkId(WifiManager manager) {
        List<WifiConfiguration> configs = manager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // The first configuration that matches wins when several share the SSID.
                if (CHINANET_SSID.equals(stripQuotes(config.SSID))) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    private static String stripQuotes(String ssid) {
        // The length check keeps a lone quote, which both starts and ends with a quote, from
        // reaching substring(1, 0), which would throw.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
