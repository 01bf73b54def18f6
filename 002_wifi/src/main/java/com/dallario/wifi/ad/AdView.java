/*
 * An ad view built with an int display mode, banner or rectangle by the constants below, kept next
 * to the space id given to the base class.
 */
package com.dallario.wifi.ad;

import android.content.Context;

/**
 * 广告控件，由应用在代码中创建并放到界面上
 */
public class AdView extends BaseAdView {
    /**
     * 320x50
     */
    public static final int DISPLAY_MODE_BANNER = 0;
    /**
     * 300x250
     */
    public static final int DISPLAY_MODE_RECTANGLE = 1;

    /**
     * Any int is accepted here; nothing in this class checks it against the two constants.
     */
    private final int displayMode;

    public AdView(Context context, String spaceId, int displayMode) {
        super(context, spaceId);
        this.displayMode = displayMode;
    }

    public int getDisplayMode() {
        return displayMode;
    }
}
