/*
 * Holds one ad's identity and URLs, plus the counters reported back to the server: whole seconds
 * on screen summed over each showing, and a click flag that is never cleared once set. The
 * display-time methods lock the instance because the clock may be started, stopped and read from
 * different threads.
 */
package com.dallario.wifi.ad;

/**
 * 一条广告：展示时长（秒）从放到屏幕上时开始计算，点击后记为已点击
 */
public class AdInfo {
    private final String adCode;
    private final String adUrl;
    private final String clickUrl;
    private String spaceId;
    private boolean clicked;
    /**
     * 已经结束的展示累计的秒数
     */
    long displayTime;
    /**
     * 正在展示时为开始展示的时间（毫秒），否则为0
     */
    private long shownAt;

    public AdInfo(String adCode, String adUrl, String clickUrl) {
        this.adCode = adCode;
        this.adUrl = adUrl;
        this.clickUrl = clickUrl;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public synchronized long getDisplayTime() {
        if (shownAt == 0) {
            return displayTime;
        }
        // Only whole seconds of the current showing are added: displayTime 5 with the ad shown
        // 2500 ms ago gives 5 + 2 = 7.
        return displayTime + (System.currentTimeMillis() - shownAt) / 1000;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked() {
        clicked = true;
    }

    /**
     * 广告放到屏幕上
     */
    public synchronized void onShown() {
        // A repeat call while the ad is showing keeps the first start time.
        if (shownAt == 0) {
            shownAt = System.currentTimeMillis();
        }
    }

    /**
     * 广告离开屏幕，展示时长不再增加
     */
    public synchronized void onHidden() {
        // The sub-second remainder of each showing is dropped, so two showings of 1.9 s each add
        // up to 2, not 3.
        displayTime = getDisplayTime();
        shownAt = 0;
    }
}
