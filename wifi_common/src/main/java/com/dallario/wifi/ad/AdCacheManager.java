/*
 * Keeps, in one process-wide instance, the ad reports the server did not accept and the last ad
 * shown, and persists both as JSON strings in preferences. Stored state is read lazily, once, on
 * the first call that passes a context. save merges that stored state before overwriting it.
 * Failed reports are resent one at a time from the head of the list on a network thread. Within
 * this class the failed list, the snapshot and the flags are only touched under the instance lock,
 * including in the network callback. setCache must be called before any resend can start.
 */
package com.dallario.wifi.ad;

import android.content.Context;

import com.dallario.wifi.ILogger;
import com.dallario.wifi.StateCache;
import com.dallario.wifi.Utils;
import com.dallario.wifi.network.DKFAdPaybackRequest;
import com.dallario.wifi.network.HttpRequest;
import com.dallario.wifi.network.HttpResponse;
import com.dallario.wifi.network.INetworkTaskCallback;
import com.dallario.wifi.network.NetworkTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 保存回报失败的广告以便重发，以及最近展示的广告（快照）
 */
public class AdCacheManager {
    private static final String KEY_FAILED = "com.dallario.wifi.failed_ads";
    private static final String KEY_SNAPSHOT = "com.dallario.wifi.ad_snapshot";
    private static final AdCacheManager instance = new AdCacheManager();

    private final List<AdInfo> failedAdInfos = new ArrayList<AdInfo>();
    private AdInfo snapshot;
    /**
     * Set once the stored state has been read, even if parsing failed, so storage is never read
     * twice.
     */
    private boolean loaded;
    /**
     * True while one resend is in flight, which stops a second call from sending the same head
     * entry again.
     */
    private boolean resending;
    private ILogger logger;
    private StateCache cache;

    AdCacheManager() {
    }

    public static AdCacheManager getInstance() {
        return instance;
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public void setCache(StateCache cache) {
        this.cache = cache;
    }

    private void log(String info) {
        if (logger != null) {
            logger.log(info);
        }
    }

    public synchronized void putFailedAdInfo(AdInfo adInfo) {
        if (adInfo != null) {
            // Freezes the display time, so a queued report no longer grows while it waits to be
            // resent.
            adInfo.onHidden();
            failedAdInfos.add(adInfo);
        }
    }

    /**
     * 重发一条回报失败的广告；成功后删除，失败则保留
     */
    public synchronized void resendOneFailedAdInfo(Context context) {
        // Stored entries must be loaded first, or the head taken below could skip older failures.
        load(context);
        // Without a StateCache no request can be built, so nothing is sent.
        if (resending || failedAdInfos.isEmpty() || cache == null) {
            return;
        }
        // The oldest failure goes first; it stays in the list until the server answers 200.
        final AdInfo adInfo = failedAdInfos.get(0);
        resending = true;
        DKFAdPaybackRequest request = new DKFAdPaybackRequest(cache, adInfo.getSpaceId(), adInfo.getDisplayTime(),
                adInfo.getAdCode(), adInfo.isClicked());
        log("resend payback adCode=" + adInfo.getAdCode());
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                synchronized (AdCacheManager.this) {
                    resending = false;
                    if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                        // AdInfo has no equals of its own, so this removes this exact object even
                        // if entries were added or loaded meanwhile.
                        failedAdInfos.remove(adInfo);
                        log("resend payback success");
                    } else {
                        // Any other status, including the timeout and unreachable codes, keeps the
                        // entry at the head for the next call.
                        log("resend payback fail");
                    }
                }
            }
        });
    }

    /**
     * 记下刚展示的广告（图片已在本地），在新广告到来之前AdView继续显示它
     */
    public synchronized void snapshot(Context context, AdInfo adInfo) {
        load(context);
        snapshot = adInfo;
    }

    public synchronized AdInfo getSnapshot(Context context) {
        load(context);
        return snapshot;
    }

    public synchronized void save(Context context) {
        // Loading first merges stored failures into the list; otherwise, saving a manager that was
        // never loaded would replace them with only the in-memory ones.
        load(context);
        JSONArray failed = new JSONArray();
        for (AdInfo adInfo : failedAdInfos) {
            failed.put(toJson(adInfo));
        }
        Utils.save(context, KEY_FAILED, failed.toString());
        // A null snapshot removes the stored key instead of storing a value.
        Utils.save(context, KEY_SNAPSHOT, snapshot == null ? null : toJson(snapshot).toString());
    }

    private void load(Context context) {
        if (loaded || context == null) {
            return;
        }
        loaded = true;
        try {
            String failed = Utils.get(context, KEY_FAILED);
            if (failed != null) {
                JSONArray array = new JSONArray(failed);
                // If one element fails to parse, the elements before it stay in the list and the
                // rest are dropped.
                for (int i = 0; i < array.length(); i++) {
                    failedAdInfos.add(fromJson(array.getJSONObject(i)));
                }
            }
            String saved = Utils.get(context, KEY_SNAPSHOT);
            // A snapshot set in memory before loading wins over the stored one.
            if (saved != null && snapshot == null) {
                snapshot = fromJson(new JSONObject(saved));
            }
        } catch (JSONException e) {
            log(e.toString());
        }
    }

    private static JSONObject toJson(AdInfo adInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("adCode", adInfo.getAdCode());
            json.put("adUrl", adInfo.getAdUrl());
            json.put("clickUrl", adInfo.getClickUrl());
            json.put("spaceId", adInfo.getSpaceId());
            json.put("displayTime", adInfo.getDisplayTime());
            json.put("clicked", adInfo.isClicked());
        } catch (JSONException e) {
            // Every name here is a constant and every value is a string, long or boolean, so put
            // has nothing to reject; the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static AdInfo fromJson(JSONObject json) {
        AdInfo adInfo = new AdInfo(json.optString("adCode", null), json.optString("adUrl", null),
                json.optString("clickUrl", null));
        adInfo.setSpaceId(json.optString("spaceId", null));
        // The field is written directly because there is no setter. The restored ad starts hidden,
        // so getDisplayTime returns exactly this value, and a missing key gives 0.
        adInfo.displayTime = json.optLong("displayTime");
        if (json.optBoolean("clicked")) {
            adInfo.setClicked();
        }
        return adInfo;
    }
}
