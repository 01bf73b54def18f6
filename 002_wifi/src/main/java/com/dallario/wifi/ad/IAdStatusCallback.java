/*
 * Callback an app can pass with its ad view, to hear when that view has gone unshown for too long.
 */
package com.dallario.wifi.ad;

public interface IAdStatusCallback {
    /**
     * 广告控件长时间（NO_AD_DETECTED_WARNING_TIME）没有显示
     */
    void noAdDetectedWarning();
}
