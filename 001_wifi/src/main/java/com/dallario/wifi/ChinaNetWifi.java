/*
 * Gets the device online through a hotspot whose SSID matches "ChinaNet". It does this by running
 * a state machine that is shared through one StateCache. Public calls such as connect and
 * disconnect set a state number in the cache and notify the singleton's monitor. That wakes
 * DaemonThread, which loops: it acts on the current state, then waits on the same monitor for
 * waitInterval milliseconds. Card opening, heartbeats, logout notices, SMS codes, member requests
 * and ads go out as HTTP requests through NetworkTask, and their callbacks write results into the
 * cache and move the state on. Scan and connectivity broadcast receivers do the same. onResume
 * must run first, because it stores the context and creates the cache.
 */
package com.dallario.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import com.dallario.wifi.ad.AdCacheManager;
import com.dallario.wifi.ad.AdInfo;
import com.dallario.wifi.ad.AdUtils;
import com.dallario.wifi.ad.AdView;
import com.dallario.wifi.network.DKFAccountHeartBeatRequest;
import com.dallario.wifi.network.DKFAccountOpenRequest;
import com.dallario.wifi.network.DKFAccountRegisterRequest;
import com.dallario.wifi.network.DKFAccountSMSRequest;
import com.dallario.wifi.network.DKFAccountStatusRequest;
import com.dallario.wifi.network.DKFAdOrderRequest;
import com.dallario.wifi.network.DKFAdPaybackRequest;
import com.dallario.wifi.network.DKFOrderPackageRequest;
import com.dallario.wifi.network.DKFResponse;
import com.dallario.wifi.network.HttpRequest;
import com.dallario.wifi.network.HttpResponse;
import com.dallario.wifi.network.INetworkTaskCallback;
import com.dallario.wifi.network.NetworkTask;
import com.dallario.wifi.network.portal.PortalWebCaller;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Implementing IConstants lets constants such as BUSINESS_TYPE_FREE, checked in connect, be named
 * without a prefix.
 */
public class ChinaNetWifi implements IConstants {
    /**
     * ChinaNet热点认证工作类
     *
     */
    public static boolean isSmsValidationNeeded = true;
    /**
     * Becomes true only in setAdView and is never reset, so connect with BUSINESS_TYPE_FREE throws
     * until setAdView has been called at least once, even with a null view.
     */
    private boolean isAdSet;
    /**
     * Set by onPause and onResume and read by the daemon loop: while it is true most states do
     * nothing, and the loop waits up to two hours between passes unless a type 2 card heartbeat is
     * due.
     */
    private boolean isActivityPaused;
    private Context context;
    /**
     * Holds the ad most recently fetched by handleAd. paybackAd reports it and clears it, and when
     * the connection ends it is queued as a failed report instead.
     */
    private AdInfo recentAdInfo;
    /**
     * Each of these three callback fields is non-null only while its request is in flight. A
     * second public call made meanwhile is rejected with a busy message. The matching isFirst flag
     * allows exactly one retry through the white-list server.
     */
    private ISmsValidationCodeCallback smsValidationCodeCallback;
    private boolean isFirstSmsValidation;
    private IMemberRegisterCallback memberRegisterCallback;
    private boolean isFirstMemberRegister;
    private IMemberOrderPackageCallback memberOrderPackageCallback;
    private boolean isFirstMemberOrder;
    /**
     * Replaced only when absent or finished, so at most one live loop is started by
     * startDaemonThread.
     */
    private DaemonThread daemonThread;
    /**
     * The three receivers are created lazily, registered only while a state needs them, and
     * unregistered by themselves, by the daemon, or by destroy.
     */
    private DkfNetworkConditionReceiver dkfNetworkConditionReceiver;
    private PortalNetworkConditionReceiver portalStateChangeReceiver;
    private WifiReceiver scanWifiReceiver;
    private IChinaNetWifiCallback wifiCallback;
    private ILogger logger;
    private AdView adView;
    private StateCache cache;
    /**
     * Sums waitInterval over state 7 passes for type 2 cards until it reaches heartbeatF minutes.
     * For example, heartbeatF 5 gives 300000 ms, which with a 5000 ms interval means a heartbeat
     * every 60 passes.
     */
    private int countWaitInterval; // 两次心跳请求间隔时间累积和
    private boolean isHeartbeat;// 是否为心跳请求
    /**
     * Milliseconds the daemon waits after each pass: 5000 while actively connecting or connected,
     * 15000 while waiting for a network broadcast, and 60000 when idle, offline, in airplane mode
     * or after a failed card opening.
     */
    private int waitInterval = 5000;
    /**
     * Non-null exactly while location updates are registered, so start and stop each act only
     * once.
     */
    private DkfLocationListener locationListener;

    /**
     * Time of the last connect call that passed the two-second repeat filter.
     */
    private long lastConnectTime;
    /**
     * Starts at 0, so the first regularPingCheck always pings, and later ones at most once per
     * minute.
     */
    private long lastPingTime;
    /**
     * Counts portal login attempts since the last settled outcome, so that a rejected login
     * triggers one card reopen before the error is reported.
     */
    private int numLogin;

    /**
     * Written by connectToChinaNetWhenWhiteServerExist and read by
     * cleanupChinaNetAfterWhiteServerRequest, so Wi-Fi is switched back off only if it was off
     * before the temporary connection.
     */
    private boolean isWifiEnabledBeforeConnectToChinaNetTemporarily;

    /**
     * Private so that the eagerly built instance below is the only object; the same object also
     * serves as the lock and wait target of the daemon.
     */
    private ChinaNetWifi() {
        numLogin = 0;
    }

    /**
     * Messages are dropped until onResume receives a non-null logger.
     */
    private void log(String info) {
        if (logger != null) {
            logger.log(info);
        }
    }

    /**
     * Never returns null, because the static field is assigned when the class is initialised.
     */
    public static final ChinaNetWifi getInstance() {
        return instance;
    }

    public String codeMessage(int code) {
        return Utils.codeMessage(code);
    }

    /**
     * The daemon waits on this object's monitor, and every notify on it cuts the current wait
     * short so the new state is handled at once.
     */
    private static ChinaNetWifi instance = new ChinaNetWifi();

    /**
     * The daemon keeps running after this, but isActivityPaused makes most states idle and
     * stretches its waits; the ad cache is saved first so queued reports survive.
     */
    public void onPause(Context context) {
        isActivityPaused = true;
        AdCacheManager.getInstance().save(context);
        stopLocationService();
    }

    /**
     * A thread that has ended, for example after destroy, is replaced by a new one, because a
     * finished Thread cannot be started again.
     */
    private void startDaemonThread() {
        // start daemon thread
        if (daemonThread == null || !daemonThread.isAlive()) {
            daemonThread = new DaemonThread();
            daemonThread.start();
        }
    }

    /**
     * Same as the four-argument form with no logger, so any logger set earlier stays in place.
     */
    public void onResume(Context context, IChinaNetWifiCallback callback, String clientSecret) {
        onResume(context, callback, clientSecret, null);
    }

    /**
     * 同onCreate
     *
     * @param context Context
     * @param callback 回调函数
     */
    public void onResume(Context context, IChinaNetWifiCallback callback, String clientSecret, ILogger logger) {
        // The context and callback are replaced on every call, but the cache is built and
        // initialised only once, so clientSecret given here counts only on the first call; connect
        // and the member calls store it again.
        this.context = context;
        this.wifiCallback = callback;
        this.isActivityPaused = false;
        // clear cached adView
        adView = null;
        if (cache == null) {
            cache = new StateCache();
            cache.init(context);
            cache.setClientSecret(clientSecret);
        }
        cache.setContext(context);

        // A null logger leaves the previous one in place on this object and its helpers instead of
        // clearing it.
        if (logger != null) {
            this.logger = logger;
            cache.setLogger(logger);
            PortalWebCaller.getInstance().setLogger(logger);
            AdCacheManager.getInstance().setLogger(logger);
        }

        AdCacheManager.getInstance().setCache(cache);

        // Background scanning starts here only when the callback asks for auto scan and the SMS
        // check has passed; otherwise the daemon first starts in connect.
        if (callback.isAutoScanEnabled() && passSmsValidation()) {
            startDaemonThread();
        }

        // Retries one queued ad report while Wi-Fi is up.
        if (HandsetUtil.isWiFiConnected(context)) {
            AdCacheManager.getInstance().resendOneFailedAdInfo(context);
        }

        // Wakes the daemon so that it leaves a two-hour paused wait right away and resumes normal
        // intervals.
        synchronized (ChinaNetWifi.instance) {
            instance.notify();
        }
    }

    /**
     * Synchronized on the singleton, the daemon's monitor. It saves and reports ads, stops
     * location updates, unregisters every receiver, restores the Wi-Fi setting and stops the loop.
     */
    public synchronized void destroy() {
        AdCacheManager.getInstance().save(context);
        paybackAd();
        stopLocationService();
        for (BroadcastReceiver receiver : new BroadcastReceiver[] {scanWifiReceiver, dkfNetworkConditionReceiver,
                portalStateChangeReceiver}) {
            // unregisterReceiver throws for a receiver that is null or not currently registered;
            // those failures are ignored so the remaining receivers are still removed.
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }

        if (daemonThread != null) {
            // The initial Wi-Fi state is recorded when the daemon thread starts running, so it is
            // restored only if a daemon was created; a null value means it was never recorded and
            // Wi-Fi is left alone.
            Boolean initialState = cache.isWifiInitial();
            if (initialState != null) {
                if (initialState) {
                    HandsetUtil.openWifi(context);
                } else {
                    HandsetUtil.closeWifi(context);
                }
            }
            // Clearing the flag alone would let the thread sleep out its wait, which can be two
            // hours; notifyAll wakes it so the loop ends promptly.
            daemonThread.setRunning(false);
            synchronized (ChinaNetWifi.instance) {
                instance.notifyAll();
            }
        }
    }

    /**
     * Requests a new card. On success it stores the card data and expiry and moves to state 5 for
     * the portal login; on failure it returns to state 0 and reports an error code.
     */
    private void openAccount() {
        DKFAccountOpenRequest request = new DKFAccountOpenRequest(cache);
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                // Read once, so one callback object receives all reports even if onResume swaps
                // the field while this runs.
                IChinaNetWifiCallback callback = wifiCallback;

                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    DKFResponse dkfResponse = new DKFResponse(response.getResponseString(), cache);
                    if (dkfResponse.isSuccess()) {
                        Log.d("DKF", dkfResponse.toString());

                        cache.setCardCode(dkfResponse.getCardCode());
                        cache.setAccountCardCode(dkfResponse.getAccountCardCode());
                        cache.setAccountCardPasswd(dkfResponse.getAccountCardPwd());
                        cache.setCardType(dkfResponse.getCardType());
                        cache.setAccountTime(dkfResponse.getAccountTime()); // 购买阶梯计时时间
                        cache.setCardOrderId(dkfResponse.getCardOrderId());
                        cache.setWkProcessId(dkfResponse.getWkProcessId());
                        cache.setAppId(dkfResponse.getAppId());
                        cache.setHeartbeatF(dkfResponse.getHeartbeatF());

                        // Type 2 cards also keep a validity date string; loginPortal checks expiry
                        // against that date instead of expireTime.
                        if (dkfResponse.getCardType() == 2) {
                            cache.setAccountValidTime(dkfResponse.getAccountValidTime());// 阶梯有效时间
                        }
                        // accountTime is in minutes: for example, 120 minutes gives now + 120 × 60
                        // × 1000 = 7200000 ms. connect and the daemon compare this expiry against
                        // 5-minute and 2-minute thresholds.
                        cache.setExpireTime(System.currentTimeMillis() + dkfResponse.getAccountTime() * 60 * 1000);

                        if (callback != null) {
                            callback.onConnectProgress(30, "开卡成功");
                        }
                        prepareLoginPortal();
                    } else {
                        // Status "0016" additionally drops any stored term code. Every
                        // unsuccessful reply then resets to state 0 and slows the daemon to one
                        // pass per minute.
                        if (dkfResponse.getStatusCode().equals("0016")) {
                            if (!Utils.isEmpty(cache.getTermCode())) {
                                cache.setTermCode(null);
                            }
                        }
                        waitInterval = 60000;
                        cache.setState(0);

                        if (callback != null) {
                            callback.onConnectError(Utils.getErrorCode(dkfResponse.getStatusCode()));
                        }
                    }
                } else if (response.getStatus() == NetworkTask.STATUS_TIMEOUT) {
                    // A request timeout reports code 14 and any other HTTP status reports code 1.
                    // Both return to state 0 without changing waitInterval.
                    cache.setState(0);

                    if (callback != null) {
                        callback.onConnectError(14);
                    }
                } else {// 连接异常
                    cache.setState(0);

                    if (callback != null) {
                        callback.onConnectError(1);
                    }
                }
            }
        });
    }

    /**
     * The login start time is set together with state 5 under the monitor, so the woken daemon
     * sees both. State 5 allows 15 s from this time to reach the hotspot, and state 6 allows 45 s.
     */
    private void prepareLoginPortal() {
        synchronized (ChinaNetWifi.instance) {
            cache.setLoginPortalStartTime(System.currentTimeMillis());
            cache.setState(5);
            instance.notify();
        }
    }

    /**
     * Used when loginPortal finds the card expired. If the device is already on the hotspot, the
     * card opens at once. A scan result older than 7.5 s triggers a fresh scan in state 2. A
     * recent result decides by signal: none gives 6, and a level below -85 dBm (for example -90)
     * gives 4. A level of -70 starts opening.
     */
    private void prepareStartOpenCard() {
        if (HandsetUtil.isConnectedChinaNet(context)) {
            startOpenCard();
            return;
        }

        // Comparing with a 7500 ms age rather than any stored result stops stale scan data from
        // deciding whether the hotspot is in range.
        if (haveNoChinaNetRecently(7500)) {
            if (!HandsetUtil.isWifiEnabled(context)) {
                HandsetUtil.openWifi(context);
            }
            wifiCallback.onConnectProgress(10, "扫描ChinaNet热点");
            cache.setConnectStartTime(System.currentTimeMillis());
            cache.setState(2);

            synchronized (ChinaNetWifi.instance) {
                instance.notify();
            }
        } else {
            // check if signal level is too low to connect
            ScanResult result = cache.getLatestChinaNetWifiResult();
            if (result == null) {
                wifiCallback.onConnectError(6);
            } else if (result.level < -85) {
                wifiCallback.onConnectError(4);
            } else {
                startOpenCard();
            }
        }
    }

    /**
     * 开卡，登录门户
     */
    private void loginPortal() {
        // Type 2 cards expire at their parsed validity date and other cards at expireTime. An
        // expired card leads to a new card opening rather than a login.
        if (cache.getCardType() == 2) {
            try {
                // 获取阶梯计时卡有效日期时间
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                // The pattern uses kk, hour of day 1 to 24, so midnight must appear as 24; a
                // string that does not match makes parse throw.
                String validtimes = cache.getAccountValidTime();
                // 解析阶梯计时卡有效日期时间
                Date date = sdf.parse(validtimes);
                long time = date.getTime();
                if (System.currentTimeMillis() >= time) {
                    prepareStartOpenCard();// 重新开卡和登录操作
                    return;
                }
            } catch (Exception e) {
                // A null or unparsable validity date leaves the state unchanged without logging
                // in. When called from state 5, the daemon tries again on its next pass.
                return;
            }
        } else {
            if (System.currentTimeMillis() >= cache.getExpireTime()) {
                prepareStartOpenCard();
                return;
            }
        }

        // State 6 marks a login in progress; the daemon abandons it with code 16 once 45 s have
        // passed since the login start time.
        cache.setState(6);
        int loginResult = 0;
        try {
            numLogin++;
            //Login to Portal 
            loginResult = PortalWebCaller.getInstance().loginPortal(context, cache.getAccessNetUrl(), wifiCallback,
                    cache.getAccountCardCode(), cache.getAccountCardPasswd());
            // Result 3 turns Wi-Fi off and goes back to idle without any callback.
            if (loginResult == 3) {
                HandsetUtil.closeWifi(context);
                cache.setState(0);
                return;
            }

            // if login failed, try to open card again
            if (PortalWebCaller.getInstance().getLoginCode().equals("100")
                    && loginResult != 1
                    && loginResult != 2) {
                // Login code "100" with a result other than 1 or 2 is treated as a rejected card.
                // The first time, numLogin is 1 and a new card is opened, whose success leads back
                // here. On that retry numLogin is 2, so the count is cleared, the cache is reset
                // and code 19 is reported.
                if (numLogin == 1) {
                    openAccount();
                } else {
                    numLogin = 0;
                    cache.reset();
                    if (wifiCallback != null) {
                        wifiCallback.onConnectError(19);
                    }
                }
                // the reopened card logs in again, keeping the count; a second failure has been reported
                return;
            }

            // Any outcome not handled above clears the count, so a later rejection again gets one
            // reopen.
            numLogin = 0;
        } catch (Exception e) {
            // If the login call itself throws, loginResult stays 0, so the code below resets the
            // cache and reports code 50.
            log(e.toString());
        }

        waitInterval = 5000;
        // Results 1 and 2 both count as logged in. State 7 hands monitoring to the daemon, and the
        // server is told with at most one retry.
        if (loginResult == 1 || loginResult == 2) {
            cache.setState(7);
            if (wifiCallback != null) {
                wifiCallback.onConnectSuccess();
            }
            cache.setWifiIPAddress(HandsetUtil.getWifiIpAddress(context));
            notifyDkfLoginSuccess(true);
        } else {
            cache.reset();
            if (wifiCallback != null) {
                wifiCallback.onConnectError(50);
            }
        }
    }

    /**
     * 通知大快付登陆成功。
     *
     * @param shouldDelayAndRetry 如果通知失败，是否需要5秒钟后重试一次。
     */
    private void notifyDkfLoginSuccess(final boolean shouldDelayAndRetry) {
        // Sends account status 1. A non-200 reply or an unsuccessful body sleeps 5 s inside the
        // callback and resends once with retry disabled, so at most two requests go out.
        DKFAccountStatusRequest request = new DKFAccountStatusRequest(cache, 1, "");

        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    DKFResponse dkfResponse = new DKFResponse(response.getResponseString(), cache);
                    if (dkfResponse.isSuccess()) {
                        return;
                    }
                }

                if (shouldDelayAndRetry) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    notifyDkfLoginSuccess(false);
                }
            }
        });
    }

    /**
     * The phone number is stored even when the call is rejected as busy, so a later request uses
     * the newest number.
     */
    public void getSmsValidationCode(String phoneNumber, ISmsValidationCodeCallback callback) {
        cache.setPhoneNumber(phoneNumber);
        if (smsValidationCodeCallback == null) {
            isFirstSmsValidation = true;
            smsValidationCodeCallback = callback;
            sendSmsRequest();
        } else {
            callback.onFail("正在请求中，请稍候");
        }
    }

    /**
     * request sms validation code
     */
    private void sendSmsRequest() {
        // The first non-200 reply gets one retry through the white-list server. The device joins
        // the hotspot, checks that server, and if it answers, marks the cache as using it and
        // sends again. Because isFirstSmsValidation is now false, a second failure goes straight
        // to the normal result handling.
        DKFAccountSMSRequest request = new DKFAccountSMSRequest(cache);
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                ISmsValidationCodeCallback callback = smsValidationCodeCallback;

                // make second connect attempt when first time failed.
                if (isFirstSmsValidation && response.getStatus() != HttpURLConnection.HTTP_OK) {
                    isFirstSmsValidation = false;

                    // try to send request with white server.
                    if (connectToChinaNetWhenWhiteServerExist()) {
                        if (isWhiteNameServerReachable()) {
                            cache.setUsingWhite(true);
                            log("white name server is reachable, send SMS request again");

                            sendSmsRequest();
                            return;
                        } else {
                            cache.setUsingWhite(false);
                            log("white name server is not reachable");
                        }
                    }

                    // clean up the ChinaNet connection.
                    cleanupChinaNetAfterWhiteServerRequest();
                    // The callback field is cleared before the failure is reported, so the caller
                    // may request a new code from inside onFail.
                    smsValidationCodeCallback = null;
                    if (callback != null) {
                        callback.onFail("获取手机验证码失败，请检查您的网络连接状态");
                    }
                    return;
                }

                // Cleared before any callback runs so the busy guard in getSmsValidationCode is
                // released even if the callback throws.
                smsValidationCodeCallback = null;
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    DKFResponse dkfResponse = new DKFResponse(response.getResponseString(), cache);
                    if (dkfResponse.isSuccess()) {
                        // The value returned in the card code field is kept as the expected SMS
                        // code that validateSms compares against.
                        cache.setSmsValidationCode(dkfResponse.getCardCode());

                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFail(dkfResponse.getStatusMessage());
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFail("网络异常");
                    }
                }
            }
        });
    }

    /**
     * Exact, case-sensitive match against the code from the last successful SMS request. No stored
     * code or a null argument gives false. A match is kept in the cache and unlocks every call
     * gated by passSmsValidation.
     */
    public boolean validateSms(String code) {
        String savedCode = cache.getSmsValidationCode();
        if (savedCode != null && savedCode.equals(code)) {
            cache.setSmsValidated(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Setting the static isSmsValidationNeeded to false makes this always return true, bypassing
     * the SMS check for connect, the member calls and the auto-scan start in onResume.
     */
    private boolean passSmsValidation() {
        if (isSmsValidationNeeded) {
            return cache.isSmsValidated();
        } else {
            return true;
        }
    }

    /**
     * With the expiry at 0, connect computes a negative remaining time, so the next connection
     * opens a fresh card instead of reusing the old member's credentials.
     */
    private void cleanupOldCard() {
        cache.setAccountCardCode(null);
        cache.setAccountCardPasswd(null);
        cache.setExpireTime(0);
    }

    /**
     * 当用户点击wifi列表时，就会调用一次。并且受状态保护，也就是说，第二次点击wifi列表后，在第一次点击后的连接动作没有完成的情况下，会被忽略
     * 联网结果通过回调接口通知开发者
     */
    public synchronized void connect(int businessType, String clientSecret, String memId) {

        // connect is synchronized on the singleton, the daemon's monitor, so it cannot interleave
        // with state changes made under that lock. It is a no-op when the SMS check fails.
        if (!passSmsValidation()) {
            wifiCallback.onConnectError(18);
            return;
        }
        // Free business connections need an ad view; setAdView must come first or this throws.
        if (businessType == BUSINESS_TYPE_FREE && !isAdSet) {
            throw new RuntimeException("Please set adView when connect using BUSINESS_TYPE_FREE");
        }

        // Repeat calls within 2 s of the last accepted one are ignored: a call 1500 ms later is
        // dropped, one 2500 ms later runs. A difference of 0 or less, such as a clock set back, is
        // not filtered.
        long now = System.currentTimeMillis();
        // when send this message twice, ignore the second
        // time.
        if (now - lastConnectTime < 2000 && now - lastConnectTime > 0) {
            return;
        }

        // Stored before the airplane-mode check, so a call refused for airplane mode still starts
        // a new 2-second window.
        lastConnectTime = now;

        log("connect start ...");
        if (HandsetUtil.isAirplaneMode(context)) {
            wifiCallback.onConnectError(17);
            return;
        }
        log("is not airplane mode, continue");
        cache.setOpenCardType(businessType);
        cache.setClientSecret(clientSecret);
        // A different non-empty member id discards the previous card; a null or empty id keeps the
        // current member and card.
        if (memId != null && !memId.equals("")) {
            String currentMemId = cache.getOpenCardMemberId();
            if (currentMemId != null && !currentMemId.equals(memId)) {
                cleanupOldCard();
            }
            cache.setOpenCardMemberId(memId);
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getLastKnownLocation may return null, in which case the cached coordinates are left as
        // they were.
        Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            cache.setLatitude(location.getLatitude());
            cache.setLongitude(location.getLongitude());
        }

        // Starting here makes sure a loop exists even when auto scan kept onResume from starting
        // one.
        startDaemonThread();

        int currentState = cache.getState();
        long remainTime = cache.getExpireTime() - now;
        log("in connect(), state=" + currentState + ", remainTime=" + remainTime);
        // States 0 and 9 fall through to a new connection. State 7 with over 5 minutes left just
        // reports success. State 7 with 0 to 5 minutes left moves to state 4 to renew the card,
        // for example 200000 ms remaining, and with none left it falls through. State 8 reports
        // 15, and any other state, meaning work in progress, reports 5.
        switch (currentState) {
            case 0:
            case 9:
                break;
            case 7:
                if (remainTime > 300000) { // remain time more than 5 minutes
                    wifiCallback.onConnectSuccess();
                    return;
                } else {
                    if (remainTime > 0) {
                        synchronized (ChinaNetWifi.instance) {
                            cache.setState(4);
                            instance.notify();
                        }
                    } else {
                        break;
                    }
                }
                return;
            case 8:
                Log.d("DKF", "connect error, state=" + cache.getState());
                wifiCallback.onConnectError(15);
                return;
            default:
                Log.d("DKF", "connect error, state=" + cache.getState());
                wifiCallback.onConnectError(5);
                return;
        }

        // Example: 600000 ms left in state 0 skips card opening and goes straight to the portal
        // login, reusing the stored card.
        if (remainTime > 300000) { // remain time more than 5 minutes,
            // just try to login portal
            Log.d("DKF", "login portal again");
            prepareLoginPortal();
        } else {
			/*
			 * when remain time not more than 5 minutes, need check current network
			 * state
			 */
            if (HandsetUtil.isWiFiConnected(context)) { // check wifi state
                // firstly
                synchronized (ChinaNetWifi.instance) {
                    // State 1 lets the daemon ping first; if the current Wi-Fi already reaches the
                    // internet, it reports 20 instead of opening a card.
                    cache.setState(1);
                    instance.notify();
                }
            } else {
                openCardProcessAfterWifiCheck();
            }
        }
    }

    /**
     * Called from connect when Wi-Fi is not connected and from daemon state 1. Being on the
     * hotspot opens a card at once. A scan result older than 7.5 s schedules a 15 s scan in state
     * 2. Otherwise the last result's signal decides, with a -85 dBm floor.
     */
    private void openCardProcessAfterWifiCheck() {
        if (HandsetUtil.isConnectedChinaNet(context)) {
            startOpenCard();
            return;
        }

        if (haveNoChinaNetRecently(7500)) {
            if (!HandsetUtil.isWifiEnabled(context)) {
                HandsetUtil.openWifi(context);
            }
            wifiCallback.onConnectProgress(10, "扫描ChinaNet热点");
            cache.setConnectStartTime(System.currentTimeMillis());
            cache.setState(2);

            synchronized (ChinaNetWifi.instance) {
                instance.notify();
            }
        } else {
            // check if signal level is too low to connect
            ScanResult result = cache.getLatestChinaNetWifiResult();
            if (result == null) {
                wifiCallback.onConnectError(6);
            } else if (result.level < -85) {
                wifiCallback.onConnectError(4);
            } else {
                startOpenCard();
            }
        }
    }

    /**
     * Synchronized on the singleton. isSecretly suppresses every callback, for use by the daemon
     * and the heartbeat. Nothing is sent unless the device is on the hotspot.
     */
    private synchronized void disconnect(final String clientSecret, final boolean isSecretly) {
        if (!HandsetUtil.isConnectedChinaNet(context)) {
            if (wifiCallback != null && !isSecretly) {
                wifiCallback.onDisconnectError("只有在连接状态才可以断开！");
            }

            // do not notify server. because we are not connected.
            return;
        }

        // Kept so that a failed disconnect can restore the previous state. Meanwhile state 8 makes
        // connect report 15 and leaves the daemon idle.
        final int stateBeforeDisconnecting = cache.getState();
        cache.setState(8);
        cache.setClientSecret(clientSecret);
        DKFAccountStatusRequest request = new DKFAccountStatusRequest(cache, 2, "");
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    DKFResponse dkfResponse = new DKFResponse(response.getResponseString(), cache);
                    if (dkfResponse.isSuccess()) {
                        boolean logoutResult = false;
                        int i = 0;
                        // Portal logout is tried up to three times and stops at the first success.
                        while (i < 3 && !logoutResult) {
                            logoutResult = PortalWebCaller.getInstance().logoutPortal(cache.getAccountCardCode(),
                                    cache.getAccountCardPasswd());
                            i++;
                        }
                        if (logoutResult) {
                            // State 9 counts as idle in both connect and the daemon loop, so
                            // scanning resumes afterward.
                            cache.setState(9);
                        } else {
                            cache.setState(stateBeforeDisconnecting);
                        }
                        isHeartbeat = false;//判断为正常断开
                        if (logoutResult) {
                            if (wifiCallback != null && !isSecretly) {
                                wifiCallback.onDisconnectSuccess();
                            }
                            return;
                        }
                    }
                }

                // Reached on a non-200 reply, an unsuccessful body or three failed logouts; in
                // each case the previous state comes back.
                cache.setState(stateBeforeDisconnecting);
                if (wifiCallback != null && !isSecretly) {
                    wifiCallback.onDisconnectError("断开连接失败！");
                }
            }
        });

    }

    /**
     * 触发开卡流程，并非立刻开始，而是调用着先更新下自己的状态，后台线程会处理这件事情
     */
    private void startOpenCard() {
        // The connect start time begins the 15 s window that accountOpenPreparing allows for the
        // mobile data path.
        cache.setConnectStartTime(System.currentTimeMillis()); // setting ground
        // for open card
        if (wifiCallback != null) {
            wifiCallback.onConnectProgress(20, "检测到ChinaNet热点，准备开卡");
        }

        // check if white name server is reachable
        String pingWhiteUrl = cache.getPingWhiteUrl();
        // A configured white-list URL selects state 10, which joins the hotspot and tries that
        // server; otherwise state 3 opens the card over mobile data with Wi-Fi off.
        if (pingWhiteUrl != null && pingWhiteUrl.length() > 0) {
            synchronized (ChinaNetWifi.instance) {
                cache.setState(10);
                instance.notify();
            }
        } else {
            cache.setState(3);
            synchronized (ChinaNetWifi.instance) {
                instance.notify();
            }
        }
    }

    /**
     * True when the last ChinaNet scan result is more than time milliseconds old; with 7500 a
     * result from 8 s ago counts as absent.
     */
    private boolean haveNoChinaNetRecently(long time) {
        if (System.currentTimeMillis() - cache.getLatestChinaNetWifiResultTime() > time) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs one state per pass and then waits on the singleton's monitor; public calls and
     * receivers notify that monitor to wake it early. The loop only ends when destroy clears
     * isRunning.
     */
    private class DaemonThread extends Thread {
        /**
         * Cleared by destroy; checked only at the top of each pass, so the current pass and wait
         * finish first.
         */
        boolean isRunning = true;

        public void setRunning(boolean isRunning) {
            this.isRunning = isRunning;
        }

        /**
         * Handles state 3. The first pass turns Wi-Fi off, enables mobile data and listens for
         * connectivity changes. The receiver moves to state 4 once mobile data is up without
         * Wi-Fi. If 15 s pass from the connect start without that, the listener is removed and
         * code 3 or 2 is reported, depending on whether mobile data is enabled.
         */
        private void accountOpenPreparing() {
            if (System.currentTimeMillis() - cache.getConnectStartTime() >= 15000) {
                try {
                    context.unregisterReceiver(dkfNetworkConditionReceiver);
                } catch (Exception e) {
                    // may throw exception when unregister a unregistered
                    // receiver.
                }
                waitInterval = 5000;
                cache.setState(0);
                if (GprsUtil.isMobileEnabled(context)) {
                    wifiCallback.onConnectError(3);
                } else {
                    wifiCallback.onConnectError(2);
                }
            } else {
                // A 15 s wait makes the next pass land near the end of the window; the receiver
                // notifies sooner if the network becomes ready.
                waitInterval = 15000;
                IntentFilter dkfNetworkConditionFilter = new IntentFilter();
                dkfNetworkConditionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                if (dkfNetworkConditionReceiver == null) {
                    dkfNetworkConditionReceiver = new DkfNetworkConditionReceiver();
                }

                context.registerReceiver(dkfNetworkConditionReceiver, dkfNetworkConditionFilter);

                HandsetUtil.closeWifi(context);
                GprsUtil.setMobileDataEnabled(context, true);
            }
        }

        public void run() {
            // Records whether Wi-Fi was on when this thread began, for destroy to restore; each
            // new thread records it again.
            cache.setWifiInitial(HandsetUtil.isWifiEnabled(context));
            // Starts the ad timer, so handleAd fetches no ad within the first 15 s.
            cache.setLastFetchingAdTime(System.currentTimeMillis());
            // Gives this thread a Looper so that code needing one can run here; Looper.loop is
            // never called, so nothing is dispatched through it.
            Looper.prepare();

            while (isRunning) {

                try {
                    // Reset every pass so only a state 7 pass for a type 2 card can shorten the
                    // paused wait.
                    isHeartbeat = false;
                    int currentState = cache.getState();
                    log("during daemon run loop, state = " + currentState);

                    switch (currentState) {
                        // States 0 and 9 idle-scan: nothing while paused. Airplane mode or already
                        // being online over Wi-Fi slows the loop to once a minute. Disabled Wi-Fi
                        // is switched on, and otherwise a scan starts and WifiReceiver handles the
                        // result.
                        case 0: // go on, don't need
                            // break.
                        case 9: {
                            if (isActivityPaused) {
                                break;
                            }
                            if (HandsetUtil.isAirplaneMode(context)) {
                                if (wifiCallback != null) {
                                    wifiCallback.airplaneModeDetected();
                                }
                                waitInterval = 60000;
                                break;
                            }

                            if (HandsetUtil.isWifiEnabled(context)) {
                                if (isOnlineUsingWifiAlready()) {
                                    // don't need to execute any function
                                    // when online using wifi already
                                    waitInterval = 60000;
                                } else {
                                    scanWifi();
                                }
                            } else {
                                HandsetUtil.openWifi(context);
                            }
                        }
                        break;
                        // State 1: if the current Wi-Fi answers a ping within 3000 ms, the
                        // connection is reported as unnecessary and the state returns to 0;
                        // otherwise the normal card-opening path continues.
                        case 1: {
                            if (HandsetUtil.isWiFiConnected(context)) {
                                log("ping " + cache.getPingNetUrl() + " start");
                                if (PingUtil.isReachable(cache.getPingNetUrl(), 3000)) {
                                    log("ping success");
                                    if (wifiCallback != null) {
                                        wifiCallback.onConnectError(20);
                                        cache.setState(0);
                                    }
                                    break;
                                }
                                log("ping fail, go on open card process");
                            }
                            openCardProcessAfterWifiCheck();
                        }
                        break;
                        // State 2 keeps scanning until 15 s after the connect start; WifiReceiver
                        // leaves this state as soon as the hotspot shows up.
                        case 2: {
                            if (isActivityPaused) {
                                break;
                            }
                            // if waiting more than 15 seconds, cancel this
                            // opening card operation.
                            if (System.currentTimeMillis() - cache.getConnectStartTime() >= 15000) {
                                if (wifiCallback != null) {
                                    wifiCallback.onConnectError(6);
                                }
                                cache.setState(0);
                            } else {
                                // Each pass registers the scan receiver again and asks for a new
                                // scan.
                                scanWifi();
                            }
                        }
                        break;
                        case 3: {
                            if (isActivityPaused) {
                                break;
                            }
                            accountOpenPreparing();
                        }
                        break;
                        // State 4 opens a card over whatever network is up. The card code is
                        // cleared first, and the 15 s wait leaves time for the reply to move on to
                        // state 5.
                        case 4: {
                            if (isActivityPaused) {
                                break;
                            }
                            waitInterval = 15000;
                            cache.setCardCode("");
                            openAccount();
                        }
                        break;
                        // State 5 waits for the hotspot connection. Once connected, the receiver
                        // is removed and the login runs. After 15 s from the login start the
                        // attempt ends with code 4. Until then the receiver is armed to turn Wi-Fi
                        // on and join the hotspot.
                        case 5: {
                            if (isActivityPaused) {
                                break;
                            }
                            if (isPortalNetworkConditionReady()) {
                                try {
                                    context.unregisterReceiver(portalStateChangeReceiver);
                                } catch (Exception e) {
                                }
                                loginPortal();
                            } else if (System.currentTimeMillis() - cache.getLoginPortalStartTime() >= 15000) {
                                try {
                                    context.unregisterReceiver(portalStateChangeReceiver);
                                } catch (Exception e) {
                                }
                                waitInterval = 5000;
                                cache.setState(0);
                                wifiCallback.onConnectError(4);
                            } else {
                                waitInterval = 15000;
                                IntentFilter intentFilter = new IntentFilter();
                                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                                if (portalStateChangeReceiver == null) {
                                    portalStateChangeReceiver = new PortalNetworkConditionReceiver();
                                }

                                // Clearing the receiver's flags before each registration lets it
                                // turn Wi-Fi on once and join once per pass.
                                portalStateChangeReceiver.reset();
                                context.registerReceiver(portalStateChangeReceiver, intentFilter);
                            }
                        }
                        break;
                        // State 6: a login still pending 45 s after the login start is abandoned
                        // with code 16 and the cache is reset.
                        case 6: {
                            if (isActivityPaused) {
                                break;
                            }
                            if (System.currentTimeMillis() - cache.getLoginPortalStartTime() < 45000) {
                                break;
                            }
                            wifiCallback.onConnectError(16);
                            cache.reset();
                            break;
                        }
                        // State 7 watches an established connection. It renews or drops the card
                        // near expiry, re-logs in on failed pings, sends heartbeats, reports
                        // remaining minutes, and fetches ads and location.
                        case 7: {
                            waitInterval = 5000;
                            if (HandsetUtil.isConnectedChinaNet(context)) {
                                // 验证稳定连接
                                Log.d("DKF", "连接到ChinaNet，正常工作中");
                                long remainTime = cache.getExpireTime() - System.currentTimeMillis();
                                // 剩余时间 小于2分钟
                                if (remainTime <= 120000) {
                                    if (isActivityPaused) {
                                        break;
                                    }
                                    waitInterval = 5000;
                                    cache.reset();
                                    AdCacheManager.getInstance().putFailedAdInfo(recentAdInfo);
                                    recentAdInfo = null;
                                    break;
                                }

                                // false means regularPingCheck already ran loginPortal in this
                                // pass, so the rest is skipped.
                                if (!regularPingCheck()) {
                                    break;
                                }
                                if (cache.getCardType() == 2) {
                                    isHeartbeat = true;
                                    // Only type 2 cards build up time toward a heartbeat; other
                                    // card types keep the counter at 0.
                                    countWaitInterval += waitInterval;

                                    if (countWaitInterval >= cache.getHeartbeatF() * 60 * 1000) {
                                        countWaitInterval = 0;
                                        // isGoOn returning false ends the session quietly instead
                                        // of sending the heartbeat.
                                        if (!wifiCallback.isGoOn()) {
                                            disconnect(cache.getClientSecret(), true);
                                            break;
                                        }
                                        heartBeat();

                                    }
                                } else {
                                    countWaitInterval = 0;
                                }

                                if (isActivityPaused) {
                                    break;
                                }

                                if (wifiCallback != null) {
                                    // Integer division rounds down: 599999 ms reports 9 minutes.
                                    wifiCallback.onConnected(remainTime / 60000);
                                }
                                handleAd();
                                startLocationService();

                            } else {
                                // connect exception
                                Log.d("DKF", "注意连接ChinaNet异常");

                                // Losing the hotspot queues the current ad as failed, resets the
                                // cache and reports an unexpected disconnect.
                                AdCacheManager.getInstance().putFailedAdInfo(recentAdInfo);
                                recentAdInfo = null;

                                cache.reset();

                                if (wifiCallback != null) {
                                    wifiCallback.onDisconnectUnexpectedly();
                                }
                            }
                        }
                        break;
                        // State 10 joins the hotspot and checks the white-list server. If the
                        // server answers, the card is opened directly over Wi-Fi. If not, the
                        // state becomes 3 and the mobile data path starts in the same pass.
                        // Failing to join reports 4 and returns to idle.
                        case 10: {
                            boolean connectSuccess = HandsetUtil.connectChinaNet(context);
                            log("connect ChinaNet result = " + connectSuccess);
                            if (connectSuccess) {
                                if (isWhiteNameServerReachable()) {
                                    cache.setUsingWhite(true);
                                    log("white name server is reachable, open card directly!");

                                    cache.setCardCode("");
                                    openAccount();
                                    break;
                                } else {
                                    cache.setUsingWhite(false);
                                    log("white name server is not reachable, go gprs open card process");
                                    cache.setState(3);

                                    accountOpenPreparing();
                                }
                            } else {
                                if (wifiCallback != null) {
                                    wifiCallback.onConnectError(4);
                                }

                                cache.setState(0);
                            }
                        }
                        // State 8, and any other value without a case, does nothing in a pass; the
                        // thread only waits.
                        default:
                            break;
                    }
                } catch (Throwable e) {
                    // Any throwable from a pass is logged and the loop goes on to its wait, so one
                    // failing pass does not stop the thread.
                    Log.w("DKF", e);
                    log(e.toString());
                } finally {
                    // While paused, the wait is 7200000 ms (two hours) unless a type 2 heartbeat
                    // is active. Otherwise it is waitInterval. A notify on the singleton ends the
                    // wait early in both cases.
                    synchronized (ChinaNetWifi.instance) {
                        try {
                            if (isActivityPaused) {
                                if (cache.getCardType() == 2 && isHeartbeat) {
                                    instance.wait(waitInterval);// 启动心跳、
                                } else {
                                    Log.d("DKF", "Daemon thread waiting in background for 7200000ms");
                                    // sleep
                                    instance.wait(7200000L);
                                }
                            } else {
                                Log.d("DKF", "Daemon thread start waiting  for " + waitInterval + "ms");
                                instance.wait(waitInterval);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Pings at most once per 60 s. A failed ping while still on the hotspot triggers a new portal
     * login and returns false so the caller skips the rest of its pass. A failed ping off the
     * hotspot returns true, and the disconnection is handled by the next state 7 pass.
     */
    private boolean regularPingCheck() {

        long now = System.currentTimeMillis();
        if (now - lastPingTime > 60 * 1000) {
            lastPingTime = now;
            if (!PingUtil.isReachable(cache.getPingNetUrl(), 6000)) {
                if (HandsetUtil.isConnectedChinaNet(context)) {
                    log("regular ping failed, the card might be out of date!");
                    loginPortal();
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * 读取扫描热点结果的Receiver
     */
    private class WifiReceiver extends BroadcastReceiver {
        /**
         * Handles one scan result broadcast per registration. It keeps the first SSID equal to
         * "ChinaNet" ignoring case, then either opens a card, logs in with a still-valid card, or
         * tells the host the hotspot is nearby.
         */
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                //scan wifi completed
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    List<ScanResult> results = mainWifi.getScanResults();
                    IChinaNetWifiCallback callback = wifiCallback;
                    Log.d("DKF", "Received wifi scan results ...");
                    boolean findChinaNet = false;
                    for (ScanResult result : results) {
                        if ("ChinaNet".equalsIgnoreCase(result.SSID)) {
                            findChinaNet = true;
                            cache.setLatestChinaNetWifiResult(result);
                            break;
                        }
                    }

                    // The receiver removes itself after each broadcast, so each scanWifi call
                    // handles exactly one result.
                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception e) {

                    }

                    // No hotspot: the success count drops to 0 and scanning slows to once a
                    // minute. A user waiting in state 2 gets code 6 and the state returns to idle.
                    if (!findChinaNet) {
                        cache.setLatestChinaNetWifiScanSuccessCount(0);
                        waitInterval = 60000;
                        if (cache.getState() == 2) {
                            callback.onConnectError(6);
                            cache.setState(0);
                        }
                        return;
                    }

                    // In state 2 the user is waiting, so card opening starts at once.
                    if (cache.getState() == 2) {
                        startOpenCard();
                        return;
                    } else {
                        // Idle with over 5 minutes left on the card, for example 400000 ms, logs
                        // in with the stored card without a new opening.
                        if (cache.getExpireTime() - System.currentTimeMillis() > 300000
                                && cache.getState() == 0) { // 剩余时间 大于5分钟
                            prepareLoginPortal();
                        } else {
                            // The host is told the hotspot is available only once the cache's
                            // success count exceeds 2.
                            if (cache.getLatestChinaNetWifiScanSuccessCount() > 2) {
                                callback.chinaNetFound();
                            }
                        }
                    }

                    // A found hotspot returns scanning to 5 s and wakes the daemon so the shorter
                    // interval applies right away.
                    if (waitInterval != 5000) {
                        Log.d("DKF", "ChinaNet wifi found, scan more frequently!");
                        waitInterval = 5000;
                        synchronized (ChinaNetWifi.instance) {
                            instance.notify();
                        }
                    }
                }

            } catch (Exception e) {
                Log.w("DKF", e);
                log(e.toString());
            }
        }
    }

    /**
     * 打开GPRS连接的Receiver
     */
    private class DkfNetworkConditionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on connectivity changes while state 3 waits. Once Wi-Fi is off and mobile data
            // is enabled, it removes itself and moves to state 4 to open the card over mobile
            // data.
            if (isDkfNetworkConditionReady()) {
                try {
                    context.unregisterReceiver(this);
                } catch (Exception e) {
                }

                synchronized (ChinaNetWifi.instance) {
                    cache.setState(4);
                    instance.notify();
                }
            }
        }

    }

    /**
     * 连接ChinaNet热点的Receiver
     */
    private class PortalNetworkConditionReceiver extends BroadcastReceiver {
        /**
         * These two flags limit the receiver to one Wi-Fi switch-on and one join attempt between
         * resets.
         */
        boolean isOpenWifi;
        boolean isConnectChinaNetWifi;

        void reset() {
            isOpenWifi = false;
            isConnectChinaNetWifi = false;
        }

        @Override
        public void onReceive(Context context, Intent i) {
            // Connected to the hotspot: the flags are cleared and the daemon woken so state 5 can
            // run the login.
            if (HandsetUtil.isConnectedChinaNet(context)) {
                // notify the daemon thread to continue.

                reset();
                synchronized (ChinaNetWifi.instance) {
                    instance.notify();
                }
            } else {
                // With Wi-Fi off it is turned on once; with Wi-Fi on the hotspot is joined once,
                // and the Wi-Fi IP address at that moment is stored.
                if (!HandsetUtil.isWifiEnabled(context)) {
                    if (!isOpenWifi) {
                        isOpenWifi = true;
                        if (wifiCallback != null) {
                            wifiCallback.onConnectProgress(40, "打开Wifi，准备连接ChinaNet");
                        }
                        Log.d("DKF", "open Wifi");
                        HandsetUtil.openWifi(context);
                    }
                } else {
                    if (!isConnectChinaNetWifi) {
                        isConnectChinaNetWifi = true;
                        if (!HandsetUtil.isConnectedChinaNet(context)) {
                            if (wifiCallback != null) {
                                wifiCallback.onConnectProgress(50, "连接ChinaNet热点");
                            }
                            Log.d("DKF", "connect ChinaNet");
                            HandsetUtil.connectChinaNet(context);
                            cache.setWifiIPAddress(HandsetUtil.getWifiIpAddress(context));
                        }
                    }
                }
            }

        }
    }

    /**
     * True only when Wi-Fi is disabled and mobile data is enabled.
     */
    private boolean isDkfNetworkConditionReady() {
        if (HandsetUtil.isWifiEnabled(context) || !GprsUtil.isMobileEnabled(context)) {
            return false;
        }
        return true;
    }

    /**
     * 断开ChinaNet热点的连接
     *
     * @param clientSecret 开发者自定义
     */
    public synchronized void disconnect(String clientSecret) {
        // The public form always reports through the callbacks; calling the synchronized private
        // form while holding the same lock works because Java monitors are reentrant.
        disconnect(clientSecret, false);
    }

    /**
     * 心跳请求
     */
    private void heartBeat() {
        // Sends a heartbeat. The body is parsed whatever the HTTP status, and a successful reply
        // with status "0015" ends the session quietly through the private disconnect.
        DKFAccountHeartBeatRequest request = new DKFAccountHeartBeatRequest(cache);
        NetworkTask.execute(context, request, new INetworkTaskCallback() {

            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                DKFResponse dkfResponse = new DKFResponse(response.getResponseString(), cache);
                if (dkfResponse.isSuccess()
                        && "0015".equals(dkfResponse.getStatusCode())) {
                    disconnect(cache.getClientSecret(), true);// disconnect and
                    // cancel heart
                    // beat.
                }
            }
        });
    }

    /**
     * The portal path is ready only while the device is joined to the hotspot.
     */
    private boolean isPortalNetworkConditionReady() {
        return HandsetUtil.isConnectedChinaNet(context);
    }

    /**
     * 检查白名单服务器是否可达
     */
    private boolean isWhiteNameServerReachable() {
        // A null or empty white-list URL gives false without any network call.
        String pingWhiteUrl = cache.getPingWhiteUrl();

        boolean reachable = false;
        if (pingWhiteUrl != null && pingWhiteUrl.length() > 0) {
            reachable = PingUtil.isReachable(pingWhiteUrl, 8880, 13000);
        }
        return reachable;
    }

    /**
     * 检查当前Wifi连接是否已经可以上网
     */
    private boolean isOnlineUsingWifiAlready() {
        // Online means Wi-Fi is connected and the ping URL answers within 3000 ms; the ping is
        // skipped when Wi-Fi is not connected.
        if (HandsetUtil.isWiFiConnected(context) && PingUtil.isReachable(cache.getPingNetUrl(), 3000)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 扫描附近热点
     */
    private void scanWifi() {
        // The receiver is registered before startScan so the result broadcast cannot arrive before
        // anyone listens.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (scanWifiReceiver == null) {
                scanWifiReceiver = new WifiReceiver();
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(scanWifiReceiver, intentFilter);

            wifiManager.startScan();
        }
    }

    /**
     * Reports the shown ad's space, display time, code and click flag. A non-200 reply queues it
     * for resendOneFailedAdInfo. recentAdInfo is cleared right away, so the callback uses its own
     * final copy.
     */
    private void paybackAd() {
        if (recentAdInfo != null) {
            DKFAdPaybackRequest request = new DKFAdPaybackRequest(cache, recentAdInfo.getSpaceId(), recentAdInfo.getDisplayTime(),
                    recentAdInfo.getAdCode(), recentAdInfo.isClicked());
            log("payback adCode=" + recentAdInfo.getAdCode() + ",isClicked=" + recentAdInfo.isClicked() + ",time=" + recentAdInfo.getDisplayTime());
            final AdInfo adInfo = recentAdInfo;
            NetworkTask.execute(context, request, new INetworkTaskCallback() {
                @Override
                public void taskFinished(HttpRequest request, HttpResponse response) {
                    if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                        log("payback success");
                    } else {
                        AdCacheManager.getInstance().putFailedAdInfo(adInfo);
                        log("payback fail");
                    }
                }
            });
        }

        recentAdInfo = null;
    }

    private void startLocationService() {
        // Registers once per start and stop cycle, under the singleton lock that
        // stopLocationService also takes.
        if (locationListener == null) {
            synchronized (ChinaNetWifi.instance) {
                DkfLocationListener listener = new DkfLocationListener(cache);
                listener.logger = this.logger;
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // 2 minutes, 200 meter; delivered on the main looper, since the daemon thread's looper never loops
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2 * 60 * 1000, 200, listener,
                        Looper.getMainLooper());
                // Assigned only after registration succeeds, so a failure leaves the field null
                // and the next pass tries again.
                locationListener = listener;
            }
        }
    }

    /**
     * Removes the listener and clears the field so startLocationService can register again later.
     */
    private void stopLocationService() {
        if (locationListener != null) {
            synchronized (ChinaNetWifi.instance) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                manager.removeUpdates(locationListener);
                locationListener = null;
            }
        }
    }

    /**
     * Called each state 7 pass. It resends one failed report every time, but fetches at most once
     * per 15 s. The previous ad is reported before a new one is asked for, and nothing is fetched
     * while no ad view is set.
     */
    private void handleAd() {
        AdCacheManager.getInstance().resendOneFailedAdInfo(context);
        long now = System.currentTimeMillis();
        if (now - cache.getLastFetchingAdTime() < 15000L) {
            return;
        }

        paybackAd();

        final AdView curAdView = adView;
        if (curAdView == null) return;

        cache.setLastFetchingAdTime(now);
        final AdView.AdDisplayMode requestDisplayMode = curAdView.getDisplayMode();
        String height, width;
        // Banner mode asks for 320 by 50; every other mode asks for 300 by 250.
        if (requestDisplayMode == AdView.AdDisplayMode.Banner) {
            height = "50";
            width = "320";
        } else {
            height = "250";
            width = "300";
        }
        DKFAdOrderRequest adRequest = new DKFAdOrderRequest(cache, curAdView.getSpaceId(), width, height);
        log("fetch ad");
        NetworkTask.execute(context, adRequest, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    DKFResponse adResponse = new DKFResponse(response.getResponseString(), cache);
                    if (adResponse.isSuccess()) {
                        AdInfo adInfo = new AdInfo(adResponse.getAdCode(), adResponse.getAdUrl(), adResponse.getClickUrl());
                        // The ad view may have been replaced or cleared during the request; the ad
                        // is kept only if the current view still has the requested display mode.
                        AdView latestAdView = adView;
                        if (latestAdView != null && latestAdView.getDisplayMode() == requestDisplayMode) {
                            AdUtils.download(context, adInfo.getAdUrl());
                            latestAdView.setCurrentAdInfo(adInfo);
                            adInfo.setSpaceId(latestAdView.getSpaceId());
                            recentAdInfo = adInfo;
                            // A snapshot is stored only when the ad file is already present.
                            if (AdUtils.fileExist(context, adInfo.getAdUrl())) {
                                AdCacheManager.getInstance().snapshot(context, adInfo);
                            }
                            log("fetch ad success");
                        } else {
                            log("fetch ad success, but adView changed, ignore it");
                        }
                    } else {
                        log("fetch ad fail");
                    }
                }
            }

        });
    }

    /**
     * 尝试打开wifi连接到ChinaNet，以便访问白名单服务器。
     * 调用后需要调用cleanupChinaNetAfterWhiteServerRequest以清理状态。
     */
    private boolean connectToChinaNetWhenWhiteServerExist() {
        // Recorded before any early return, so the cleanup step always has the state Wi-Fi was in.
        isWifiEnabledBeforeConnectToChinaNetTemporarily = HandsetUtil.isWifiEnabled(context);

        // check white server exist or not.
        String pingWhiteUrl = cache.getPingWhiteUrl();
        // Only a null URL skips the attempt; an empty one still joins the hotspot, and
        // isWhiteNameServerReachable then reports false.
        if (pingWhiteUrl == null) {
            return false;
        }

        if (!isWifiEnabledBeforeConnectToChinaNetTemporarily) {
            HandsetUtil.openWifi(context);

            // 等待Wifi打开。
            try {
                // Gives Wi-Fi about a second to come up before joining.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return HandsetUtil.connectChinaNet(context);
    }

    /**
     * 调用完白名单服务器后，清理wifi状态
     */
    private void cleanupChinaNetAfterWhiteServerRequest() {
        // Turns Wi-Fi off only if it was off before the temporary connection.
        if (!isWifiEnabledBeforeConnectToChinaNetTemporarily) {
            HandsetUtil.closeWifi(context);
        }
    }

    /**
     * Gated by the SMS check and the busy guard. A stored phone number is kept and the argument is
     * used only when none is stored, while member id and client secret are always replaced.
     */
    public void dkf_memberRegister(String memId, String phoneNumber, String clientSecret, IMemberRegisterCallback callback) {
        if (!passSmsValidation()) {
            callback.onFail(Utils.codeMessage(18));
            return;
        }

        cache.setOpenCardMemberId(memId);
        if (cache.getPhoneNumber() == null) {
            cache.setPhoneNumber(phoneNumber);
        }
        cache.setClientSecret(clientSecret);

        if (memberRegisterCallback == null) {
            isFirstMemberRegister = true;
            memberRegisterCallback = callback;
            memberRegister();
        } else {
            callback.onFail("正在请求中，请稍候");
        }
    }

    private void memberRegister() {
        DKFAccountRegisterRequest request = new DKFAccountRegisterRequest(cache);
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                IMemberRegisterCallback callback = memberRegisterCallback;

                // Uses the same one-time white-list server retry as sendSmsRequest; status "0006"
                // counts as already registered and goes to onRegisterAlready instead of onFail.
                if (isFirstMemberRegister && response.getStatus() != HttpURLConnection.HTTP_OK) {
                    isFirstMemberRegister = false;

                    // try to send request with white server.
                    if (connectToChinaNetWhenWhiteServerExist()) {
                        if (isWhiteNameServerReachable()) {
                            cache.setUsingWhite(true);
                            log("white name server is reachable, member register again");

                            memberRegister();
                            return;
                        } else {
                            cache.setUsingWhite(false);
                            log("white name server is not reachable");
                        }
                    }

                    // clean up the ChinaNet connection.
                    cleanupChinaNetAfterWhiteServerRequest();
                    memberRegisterCallback = null;
                    if (callback != null) {
                        callback.onFail("注册失败，请检查您的网络连接状态");
                    }
                    return;
                }

                memberRegisterCallback = null;
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    DKFResponse dkfResponse = new DKFResponse(response.getResponseString(), cache);
                    if (dkfResponse.isSuccess()) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if ("0006".equals(dkfResponse.getStatusCode())) {
                            if (callback != null) {
                                callback.onRegisterAlready();
                            }
                        } else {
                            if (callback != null) {
                                callback.onFail(dkfResponse.getStatusMessage());
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFail("网络异常");
                    }
                }
            }
        });
    }

    /**
     * Gated like dkf_memberRegister. The member id and client secret are stored before the busy
     * check, so they change even when the call is rejected.
     */
    public void dkf_memberOrderPackage(String memId, String clientSecret, IMemberOrderPackageCallback callback) {
        if (!passSmsValidation()) {
            callback.onFail(Utils.codeMessage(18));
            return;
        }

        cache.setOpenCardMemberId(memId);
        cache.setClientSecret(clientSecret);

        if (memberOrderPackageCallback == null) {
            isFirstMemberOrder = true;
            memberOrderPackageCallback = callback;
            sendOrder();
        } else {
            callback.onFail("正在请求中，请稍候");
        }
    }

    private void sendOrder() {
        DKFOrderPackageRequest request = new DKFOrderPackageRequest(cache);
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                IMemberOrderPackageCallback callback = memberOrderPackageCallback;

                // Uses the same one-time white-list server retry as sendSmsRequest; status "0008"
                // is reported through orderedAlready instead of onFail.
                if (isFirstMemberOrder && response.getStatus() != HttpURLConnection.HTTP_OK) {
                    isFirstMemberOrder = false;

                    // try to send request with white server.
                    if (connectToChinaNetWhenWhiteServerExist()) {
                        if (isWhiteNameServerReachable()) {
                            cache.setUsingWhite(true);
                            log("white name server is reachable, send order again");

                            sendOrder();
                            return;
                        } else {
                            cache.setUsingWhite(false);
                            log("white name server is not reachable");
                        }
                    }

                    // clean up the ChinaNet connection.
                    cleanupChinaNetAfterWhiteServerRequest();
                    memberOrderPackageCallback = null;
                    if (callback != null) {
                        callback.onFail("订购失败，请检查您的网络连接状态");
                    }
                    return;
                }

                memberOrderPackageCallback = null;
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    DKFResponse dkfResponse = new DKFResponse(response.getResponseString(), cache);
                    if (dkfResponse.isSuccess()) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if ("0008".equals(dkfResponse.getStatusCode())) {
                            if (callback != null) {
                                callback.orderedAlready();
                            }
                        } else {
                            if (callback != null) {
                                callback.onFail(dkfResponse.getStatusMessage());
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFail("网络异常");
                    }
                }
            }
        });
    }

    /**
     * Returns null before the first onResume creates the cache.
     */
    public String getMemberId() {
        if (cache != null) {
            return cache.getOpenCardMemberId();
        }
        return null;
    }

    /**
     * 设置 adView
     * <p/>
     * 在使用广告时，如果不设置广告，将导致系统运行出错。
     *
     * @param adView
     */
    public void setAdView(AdView adView) {
        // onResume clears the view again, so this must follow every resume for ads to be fetched.
        this.adView = adView;
        isAdSet = true;
    }
}
