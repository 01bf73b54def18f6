/*
 * An ad view that keeps the display mode it was built with, next to the space id it hands to its
 * base class.
 */
package com.dallario.wifi.ad;

import android.content.Context;

/**
 * 广告控件，由应用在代码中创建并放到界面上
 */
public class AdView extends BaseAdView {
    public enum AdDisplayMode {
        /**
         * 320x50
         */
        Banner,
        /**
         * 300x250
         */
        Rectangle
    }

    /**
     * Set once in the constructor and read back through getDisplayMode.
     */
    private final AdDisplayMode displayMode;

    public AdView(Context context, String spaceId, AdDisplayMode displayMode) {
        super(context, spaceId);
        this.displayMode = displayMode;
    }

    public AdDisplayMode getDisplayMode() {
        return displayMode;
    }
}
