/*
 * Callbacks through which a host hears of connect progress, errors, success, disconnects, airplane
 * mode and ChinaNet sightings, plus two boolean queries it answers: whether auto scan is on and
 * whether to keep going.
 */
package com.dallario.wifi;

/**
 * ChinaNetWifi 的事件回调
 */
public interface IChinaNetWifiCallback {
    boolean isAutoScanEnabled();

    void onConnectProgress(int progress, String message);

    void onConnectError(int code);

    void onConnectSuccess();

    void onConnected(long remainMinutes);

    void onDisconnectSuccess();

    void onDisconnectError(String message);

    void onDisconnectUnexpectedly();

    void airplaneModeDetected();

    void chinaNetFound();

    /**
     * 每次心跳时询问用户是否继续上网
     */
    boolean isGoOn();
}
