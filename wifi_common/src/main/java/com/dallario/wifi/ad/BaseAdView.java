/*
 * Image view shared by the ad views. It first draws the cached snapshot if its file is on disk. It
 * then shows each ad handed to setCurrentAdInfo, moving the display-time clock from the old ad to
 * the new one on the UI thread. A tap on the current ad marks it clicked and opens its click URL.
 */
package com.dallario.wifi.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

/**
 * 两个AdView共用的部分：显示广告图片，计算展示时长，点击时打开广告链接
 */
public class BaseAdView extends ImageView {
    private final String spaceId;
    private AdInfo currentAdInfo;

    public BaseAdView(Context context, String spaceId) {
        super(context);
        this.spaceId = spaceId;
        AdInfo snapshot = AdCacheManager.getInstance().getSnapshot(context);
        // The snapshot is only drawn, not made current, so until setCurrentAdInfo runs a tap does
        // nothing and no display time is counted.
        if (snapshot != null && AdUtils.fileExist(context, snapshot.getAdUrl())) {
            showImage(snapshot);
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is read once into a local, so the null check and the later use see the
                // same ad.
                AdInfo adInfo = currentAdInfo;
                if (adInfo != null && adInfo.getClickUrl() != null) {
                    adInfo.setClicked();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.getClickUrl()));
                    // The view's context need not be an activity, and starting an activity from
                    // another context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            }
        });
    }

    public String getSpaceId() {
        return spaceId;
    }

    /**
     * 可在网络线程中调用：在界面线程中显示已下载的广告图片，并开始计算展示时长
     */
    public void setCurrentAdInfo(final AdInfo adInfo) {
        post(new Runnable() {
            @Override
            public void run() {
                AdInfo previous = currentAdInfo;
                if (previous != null) {
                    // Stopping the old ad's clock before starting the new one keeps the same
                    // on-screen time from being counted for both.
                    previous.onHidden();
                }
                currentAdInfo = adInfo;
                showImage(adInfo);
                adInfo.onShown();
            }
        });
    }

    private void showImage(AdInfo adInfo) {
        setImageBitmap(BitmapFactory.decodeFile(AdUtils.getFile(getContext(), adInfo.getAdUrl()).getPath()));
    }
}
