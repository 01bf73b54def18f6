/*
 * Drives a device onto the ChinaNet Wi-Fi hotspot through one shared controller: it opens an
 * account card on a remote server, logs in to the hotspot's portal, keeps the session alive with
 * pings, heartbeats and ad checks, and disconnects. Public calls from the activity record their
 * inputs in the shared StateCache, set its integer state and notify the singleton's monitor. A
 * background DaemonThread reads that state on each loop, performs one step and waits on the same
 * monitor. NetworkTask callbacks and broadcast receivers move the state forward and wake the
 * thread. onResume must run first, because it creates the cache and sets the context that every
 * other method uses.
 */
package com.dallario.wifi;

import android.app.Activity;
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
import android.view.View;

import com.dallario.wifi.ad.AdCacheManager;
import com.dallario.wifi.ad.AdInfo;
import com.dallario.wifi.ad.AdUtils;
import com.dallario.wifi.ad.AdView;
import com.dallario.wifi.ad.IAdStatusCallback;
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
 * Implements IConstants, which supplies BUSINESS_TYPE_FREE; handleAd and the daemon's background
 * wait use it without qualification.
 */
public class ChinaNetWifi implements IConstants {

    /**
     * 是否使用利用白名单  true-使用 false-不使用
     */
    public static boolean isUsingWhite = true;
    /**
     * 是否进行短信验证  true-进行 false-不进行
     */
    public static boolean isSmsValidationNeeded = true;
    /**
     * 扫描到ChinaNet热点且卡剩余时间超过5分钟时，是否自动重新登录portal
     */
    public static boolean isAutoConnectWhenRecovery = true;
    /**
     * 在断开连接后，是否关闭Wifi
     */
    public static boolean closeWifiAfterDisconnect = true;
    /**
     * 无广告警告时间
     */
    public static long NO_AD_DETECTED_WARNING_TIME = 300000;
    /**
     * 进行ChinaNet热点检测时，需要连续3次检测到才算检测有效
     */
    public static int CONTINUOUS_TIMES_FOR_CHINANET_FOUND_DETECT = 3;
    /**
     * Created eagerly. The instance is also the monitor that public calls, receivers and callbacks
     * notify, and on which the daemon thread waits, so any change of state followed by a notify
     * wakes the loop early.
     */
    private static ChinaNetWifi instance = new ChinaNetWifi();
    /**
     * startDaemonThread replaces it only when it is absent or no longer alive.
     */
    private DaemonThread daemonThread;
    /**
     * Created on the first onResume and kept afterwards. It holds the state value the daemon
     * switches on, together with the card, portal and timing data.
     */
    private StateCache cache;
    private Context context;
    private IChinaNetWifiCallback wifiCallback;
    private IMemberRegisterCallback memberRegisterCallback;
    /**
     * True while the first register attempt is outstanding. A network failure on that attempt
     * switches to the white-list retry in state 12 once. The same pattern holds for the order flag
     * (state 13) and the SMS flag (state 11).
     */
    private boolean isFirstMemberRegister;
    private IMemberOrderPackageCallback memberOrderPackageCallback;
    private boolean isFirstMemberOrder;
    private ISmsValidationCodeCallback smsValidationCodeCallback;
    private boolean isFirstSmsValidation;
    private WifiReceiver scanWifiReceiver;
    private DkfNetworkConditionReceiver dkfNetworkConditionReceiver;
    private PortalNetworkConditionReceiver portalStateChangeReceiver;
    private WhiteServerNetworkConditionReceiver whiteServerNetworkConditionReceiver;
    /**
     * Set by onPause and cleared by onResume. Most daemon states skip their work while it is true,
     * and the daemon's wait grows to two hours except in the ad-card and heartbeat cases.
     */
    private boolean isActivityPaused;
    private ILogger logger;
    /**
     * Time the ad view was last seen showing. Portal login success also sets it, so the no-ad
     * timer starts from login.
     */
    private long lastValidAdShowTime;
    private AdView adView;
    private IAdStatusCallback adStatusCallback;
    /**
     * Ad currently displayed. paybackAd reports it to the server and clears it; on expiry or an
     * unexpected disconnect it is stored as a failed ad for a later resend.
     */
    private AdInfo recentAdInfo;
    /**
     * Cleared at the top of each daemon loop and set in state 7 for card type 2. The background
     * wait in the finally block then keeps the short interval, so heartbeats continue.
     */
    private boolean isHeartbeat;
    /**
     * Captured by disconnect so that a failed ping or server reply can roll the state back to it.
     */
    int stateBeforeDisconnecting;
    /**
     * When true, disconnect errors and success are not reported to wifiCallback. Internal callers
     * such as expiry, heartbeat, the ad timeout and isGoOn pass true.
     */
    boolean isDisconnectSecretly;
    /**
     * Adds up waitInterval on each state-7 loop for card type 2 until it reaches heartbeatF
     * minutes, then restarts at 0.
     */
    private int countWaitInterval;
    /**
     * Counts portal attempts within one login sequence, so that a "100" login code reopens the
     * account only once before giving up.
     */
    private int numLogin = 0;
    /**
     * Start value 0 lets the first regularPingCheck run at once; later checks are spaced by more
     * than 60000 ms.
     */
    private long lastPingTime;
    /**
     * Used by connect to drop calls that come less than 2000 ms after the previous one.
     */
    private long lastConnectTime;
    /**
     * Non-null while location updates are registered. startLocationService and stopLocationService
     * use it to register and remove the listener at most once.
     */
    private DkfLocationListener locationListener;
    /**
     * Every caller shares this object and the one cache it owns.
     */
    public static final ChinaNetWifi getInstance() {
        return instance;
    }

    private ChinaNetWifi() {
    }

    /**
     * Does nothing until a non-null logger has been passed to onResume.
     */
    private void log(String info) {
        if (logger != null)
            logger.log(info);
    }

    /**
     * 启动WifiConnectService
     */
    private void startWifiConnectService() {
        // The service is started only when the stored context is an Activity; with any other
        // context the call does nothing.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Intent intent = new Intent(activity, WifiConnectService.class);

            // Flag 1 starts the service for a connected session; disconnectRemotely sends flag 2
            // to the same service.
            intent.putExtra("flag", 1);
            // The password and close-Wi-Fi extras are added only once the cache exists, that is,
            // after onResume.
            if (cache != null) {
                intent.putExtra("clientPwd", cache.getClientSecret());
                intent.putExtra("closeWifiAfterDisconnect", closeWifiAfterDisconnect);
            }

            activity.startService(intent);
        }
    }

    /**
     * 获取错误码描述
     *
     * @param code 错误码
     * @return 描述
     */
    public String codeMessage(int code) {
        // Delegates to Utils, which maps the numeric codes passed to onConnectError into text.
        return Utils.codeMessage(code);
    }

    /**
     * 此方法应该在activity的onPause()生命周期中调用
     *
     * @param context activity上下文
     */
    public void onPause(Context context) {
        // Does not stop the daemon. The thread keeps looping, but its wait in the finally block
        // becomes two hours unless an ad-type card is connected or a heartbeat is active.
        isActivityPaused = true;
        AdCacheManager.getInstance().save(context);
        stopLocationService();
    }

    private void startDaemonThread() {
        // A Java Thread can be started only once, so a thread whose run has ended after destroy is
        // replaced by a new one.
        if (daemonThread == null || !daemonThread.isAlive()) {
            daemonThread = new DaemonThread();
            daemonThread.start();
        }
    }

    /**
     * 此方法应该在activity的onResume()生命周期中调用
     *
     * @param context     activity上下文
     * @param wifiCallback 事件回调
     * @param clientPwd   app客户端密码
     */
    public void onResume(Context context, IChinaNetWifiCallback wifiCallback, String clientPwd) {
        // Passes a null logger, which leaves any logger set by an earlier call in place.
        onResume(context, wifiCallback, clientPwd, null);
    }

    /**
     * 此方法应该在activity的onResume()生命周期中调用
     *
     * @param context     activity上下文
     * @param wifiCallback 事件回调
     * @param clientPwd   app客户端密码
     * @param logger      日志输出
     */
    public void onResume(Context context, IChinaNetWifiCallback wifiCallback, String clientPwd, ILogger logger) {
        // Each call replaces the context and callback. The cache is built only on the first call,
        // so clientPwd is stored only then; connect and the member calls set the secret again
        // later.
        this.context = context;
        this.wifiCallback = wifiCallback;
        isActivityPaused = false;
        // Clears the ad view on every resume. handleAd fetches no ad until setAdView is called
        // again.
        adView = null;

        if (cache == null) {
            cache = new StateCache();
            cache.init(context);
            cache.setClientSecret(clientPwd);
        }
        cache.setContext(context);

        // A null logger keeps the previous one. A non-null logger is handed to the cache, the
        // portal caller and the ad cache, so they all log to the same sink.
        if (logger != null) {
            this.logger = logger;
            cache.setLogger(logger);
            PortalWebCaller.getInstance().setLogger(logger);
            AdCacheManager.getInstance().setLogger(logger);
        }

        AdCacheManager.getInstance().setCache(cache);

        // wifiCallback is dereferenced here without a null check. The daemon starts automatically
        // only when auto scan is on and SMS validation has passed; connect starts it otherwise.
        if (wifiCallback.isAutoScanEnabled()) {
            if (passSmsValidation()) {
                startDaemonThread();
            }
        }

        // Retries one failed ad report while Wi-Fi is up.
        if (HandsetUtil.isWiFiConnected(context)) {
            AdCacheManager.getInstance().resendOneFailedAdInfo(context);
        }

        // Wakes the daemon so it runs its loop at once with isActivityPaused false, instead of
        // finishing a background wait of up to two hours.
        synchronized (instance) {
            instance.notify();
        }
    }

    /**
     * 在activity onDestroy 生命周期中调用，恢复Wifi初始状态并停止后台线程
     */
    public synchronized void destroy() {
        // Saves ad state and reports the current ad before teardown. Each unregister is wrapped
        // separately, because unregistering a receiver that was never registered, or is null,
        // throws and would otherwise stop the loop.
        AdCacheManager.getInstance().save(context);
        paybackAd();
        stopLocationService();
        for (BroadcastReceiver receiver : new BroadcastReceiver[] {scanWifiReceiver, dkfNetworkConditionReceiver,
                portalStateChangeReceiver, whiteServerNetworkConditionReceiver}) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        // Wi-Fi is restored only if the daemon was created, because its run method records the
        // initial Wi-Fi state. A null value means nothing was recorded, so Wi-Fi is left as it is.
        if (daemonThread != null) {
            Boolean isWifiInit = cache.isWifiInitial();
            if (isWifiInit != null) {
                if (isWifiInit)
                    HandsetUtil.openWifi(context);
                else
                    HandsetUtil.closeWifi(context);
            }
            // The loop exits only after its current wait, so notifyAll is needed to wake it at
            // once; it then sees isRunning false and ends.
            daemonThread.setRunning(false);
            synchronized (instance) {
                instance.notifyAll();
            }
        }
    }

    /**
     * Sends the open-card request. On success it copies the card data into the cache and moves on
     * to portal login; on failure it returns to state 0 and reports. isFromWhite is true when the
     * request goes over ChinaNet via the white-list server (state 10). A network failure then sets
     * white-server-temp-error, so startOpenCard uses the mobile-data path next time.
     */
    private void openAccount(final boolean isFromWhite) {
        DKFAccountOpenRequest request = new DKFAccountOpenRequest(cache);
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                // Captured once, so that all reports from this response go to the callback that
                // was current when the response arrived.
                IChinaNetWifiCallback callback = wifiCallback;
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    DKFResponse r = new DKFResponse(response.getResponseString(), cache);
                    if (r.isSuccess()) {
                        Log.d("DKF", r.toString());
                        cache.setCardCode(r.getCardCode());
                        cache.setAccountCardCode(r.getAccountCardCode());
                        cache.setAccountCardPasswd(r.getAccountCardPwd());
                        cache.setCardType(r.getCardType());
                        cache.setAccountTime(r.getAccountTime());
                        cache.setCardOrderId(r.getCardOrderId());
                        cache.setWkProcessId(r.getWkProcessId());
                        cache.setAppId(r.getAppId());
                        cache.setHeartbeatF(r.getHeartbeatF());
                        // Card type 2 carries a validity timestamp, which loginPortal checks
                        // instead of expireTime.
                        if (r.getCardType() == 2) {
                            cache.setAccountValidTime(r.getAccountValidTime());
                        }
                        // Account time is in minutes. For example, 60 gives now plus 60 × 60 ×
                        // 1000 = 3,600,000 ms, and connect and state 7 measure the remaining time
                        // against this.
                        cache.setExpireTime(System.currentTimeMillis() + r.getAccountTime() * 60 * 1000);
                        if (callback != null)
                            callback.onConnectProgress(30, "开卡成功");
                        // Sets state 5 and wakes the daemon, which then connects to ChinaNet if
                        // needed and calls loginPortal.
                        prepareLoginPortal();
                    } else {
                        // Status "0016" clears the stored TERM code, if one is stored, before the
                        // generic failure handling. That handling slows the daemon to 60000 ms and
                        // returns it to state 0.
                        if (r.getStatusCode().equals("0016") && !Utils.isEmpty(cache.getTermCode()))
                            cache.setTermCode(null); // 清除TERM串码信息
                        waitInterval = 60000;
                        cache.setState(0);
                        if (callback != null)
                            callback.onConnectError(Utils.getErrorCode(r.getStatusCode()));
                    }
                } else if (response.getStatus() == NetworkTask.STATUS_TIMEOUT){
                    if (isFromWhite) {
                        cache.setWhiteServerTempError(true);
                        cache.setUsingWhite(false);
                    }
                    cache.setState(0);
                    if (callback != null)
                        callback.onConnectError(14);
                } else{
                    if (isFromWhite) {
                        cache.setWhiteServerTempError(true);
                        cache.setUsingWhite(false);
                    }
                    cache.setState(0);
                    if (callback != null)
                        callback.onConnectError(1);
                }

            }
        });
    }

    /**
     * Records the start time used by the 15-second timeout in state 5 and the 45-second timeout in
     * state 6. Setting the state and notifying inside the monitor means the daemon cannot miss the
     * change between reading the state and starting its wait.
     */
    private void prepareLoginPortal() {
        synchronized (instance) {
            cache.setLoginPortalStartTime(System.currentTimeMillis());
            cache.setState(5);
            instance.notify();
        }
    }

    /**
     * Called from loginPortal when the card has expired. It either scans (state 2), reports no
     * hotspot or a weak signal, or opens a new card.
     */
    private void prepareStartOpenCard() {
        if (!HandsetUtil.isConnectedChinaNet(context)) {
            // When no ChinaNet result is newer than 7500 ms, it turns Wi-Fi on and hands over to
            // state 2. That state scans until 15000 ms after the connect start time recorded here.
            if (haveNoChinaNetRecently(7500)) { // 7.5秒内从未搜到过ChinaNet热点
                if (!HandsetUtil.isWifiEnabled(context))
                    HandsetUtil.openWifi(context);
                wifiCallback.onConnectProgress(10, "扫描ChinaNet热点");
                cache.setConnectStartTime(System.currentTimeMillis());
                cache.setState(2);
                synchronized (instance) {
                    instance.notify();
                }
                return;
            }

            ScanResult result = cache.getLatestChinaNetWifiResult();
            if (null == result) { // 无chinanet热点
                wifiCallback.onConnectError(6);
                return;
            } else if (result.level < -85) { // 信号过弱
                wifiCallback.onConnectError(4);
                return;
            }
        }

        startOpenCard();
    }

    /**
     * Runs on the daemon thread, from state 5 and from regularPingCheck. It first checks that the
     * card is still valid: card type 2 by its validity timestamp, other types by expireTime. An
     * expired card restarts the open-card process instead of logging in.
     */
    private void loginPortal() {
        if (cache.getCardType() == 2) {
            // 判断时长
            try {
                // Pattern kk is the hour in 1–24 form. A missing or unparsable value clears
                // accountValidTime and falls through to the login attempt.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                Date accountValidTime = df.parse(cache.getAccountValidTime());
                if (System.currentTimeMillis() >= accountValidTime.getTime()) {
                    prepareStartOpenCard();
                    return;
                }
            } catch (Exception e) {
                cache.setAccountValidTime(null);
                e.printStackTrace();
            }
        } else if (System.currentTimeMillis() >= cache.getExpireTime()) {
            prepareStartOpenCard();
            return;
        }

        // Marks the login as in progress. State 6 stays set while an account reopen started below
        // is pending, and the daemon ends it after 45000 ms from the login start.
        cache.setState(6);
        int r = 0;
        try {
            numLogin ++;
            // Result 1 or 2 counts as success below. Result 3 closes Wi-Fi and returns to state 0
            // without any callback.
            r = PortalWebCaller.getInstance().loginPortal(context, cache.getAccessNetUrl(), wifiCallback,
                    cache.getAccountCardCode(), cache.getAccountCardPasswd(), cache.getPingNetUrl());
            if (r == 3) {
                HandsetUtil.closeWifi(context);
                cache.setState(0);
                return;
            } else if (PortalWebCaller.getInstance().getLoginCode().equals("100") && r != 1 && r != 2) {
                if (numLogin == 1) {
                    openAccount(false);
                    return; // the reopened card logs in again, keeping the count
                } else {
                    numLogin = 0;
                    cache.reset();
                    waitInterval = 5000;
                    if (wifiCallback != null) {
                        wifiCallback.onConnectError(19);
                        return;
                    }
                }
            }
            numLogin = 0;
        } catch (Exception e) {
            // An exception leaves r at 0, so the failure branch below resets the cache and reports
            // error 50.
            log(e.toString());
        }
        waitInterval = 5000;
        if (r == 1 || r == 2) {
            // Success starts the no-ad timer from now, enters connected state 7, starts
            // WifiConnectService, reports success and then records the Wi-Fi IP before telling the
            // server.
            lastValidAdShowTime = System.currentTimeMillis();
            cache.setState(7);
            startWifiConnectService();
            if (wifiCallback != null)
                wifiCallback.onConnectSuccess();

            // 通知DKF，portal登录成功！
            cache.setWifiIPAddress(HandsetUtil.getWifiIpAddress(context));
            notifyDkfLoginSuccess(true);
        } else {
            cache.reset();
            if (wifiCallback != null)
                wifiCallback.onConnectError(50);
        }
    }

    /**
     * Sends account status 1 to report portal success. If the HTTP status or the server reply is a
     * failure, it sleeps 5000 ms and sends once more with retry off, so at most two requests are
     * made.
     */
    private void notifyDkfLoginSuccess(boolean shouldDelayAndRetry) {
        DKFAccountStatusRequest request = new DKFAccountStatusRequest(cache, 1, "");
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                boolean isFailed = false;
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    DKFResponse r = new DKFResponse(response.getResponseString(), cache);
                    if (!r.isSuccess())
                        isFailed = true;
                } else
                    isFailed = true;

                if (isFailed && shouldDelayAndRetry) {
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
     * 为发送短信获取短信验证码
     *
     * @param mobileNumber 手机号码
     * @param clientSecret app客户端密码
     * @param callback     事件回调
     */
    public void getSmsValidationCode(String mobileNumber, String clientSecret, ISmsValidationCodeCallback callback) {
        cache.setPhoneNumber(mobileNumber);
        cache.setClientSecret(clientSecret);

        if (smsValidationCodeCallback == null)
        {
            isFirstSmsValidation = true;
            smsValidationCodeCallback = callback;
            sendSmsRequest(false);
        }
        else
            callback.onFail("正在请求中，请稍候");
    }

    /**
     * On the first network failure, with a white-list ping URL configured, the daemon moves to
     * state 11. There it joins ChinaNet and calls this again with isFromWhite true. The callback
     * field stays set meanwhile, so the guard in getSmsValidationCode keeps holding; clearing the
     * first-attempt flag means a later failure is reported.
     */
    private void sendSmsRequest(final boolean isFromWhite) {
        DKFAccountSMSRequest request = new DKFAccountSMSRequest(cache);
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public  void taskFinished(HttpRequest request, HttpResponse response) {
                // A failed retry over the white-list server marks that server as temporarily
                // failed and stops using it.
                if (isFromWhite && response.getStatus() != HttpURLConnection.HTTP_OK){
                    cache.setWhiteServerTempError(true);
                    cache.setUsingWhite(false);
                }
                ISmsValidationCodeCallback smsCallback = smsValidationCodeCallback;
                if (isFirstSmsValidation && response.getStatus() != HttpURLConnection.HTTP_OK)
                {
                    isFirstSmsValidation = false;
                    String pingWhiteUrl = cache.getPingWhiteUrl();
                    if (isUsingWhite && pingWhiteUrl != null && pingWhiteUrl.length() > 0) {
                        startDaemonThread();
                        synchronized (instance) {
                            cache.setCheckWhiteNameStartTime(System.currentTimeMillis());
                            cache.setState(11);
                            instance.notify();
                        }
                        return;
                    }
                    smsValidationCodeCallback = null;
                    if (smsCallback != null)
                        smsCallback.onFail("获取手机验证码失败，请检查您的网络连接状态");
                    return;
                }

                smsValidationCodeCallback = null;
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {

                    DKFResponse r = new DKFResponse(response.getResponseString(), cache);
                    if (r.isSuccess()) {
                        // The server returns the code in the card-code field. It is kept in the
                        // cache so validateSms can compare it locally.
                        cache.setSmsValidationCode(r.getCardCode());
                        if (smsCallback != null)
                            smsCallback.onSuccess();
                    } else {
                        if (smsCallback != null)
                            smsCallback.onFail(r.getStatusMessage());
                    }
                } else {
                    if (smsCallback != null)
                        smsCallback.onFail("网络异常");
                }
            }
        });
    }

    /**
     * 用于验证短信验证码
     *
     * @param code 短信验证码
     * @return 成功-true 失败-false
     */
    public boolean validateSms(String code) {
        // Compares the code with the one stored by sendSmsRequest; with no stored code the result
        // is false. A match sets the flag that passSmsValidation reads.
        String vCode = cache.getSmsValidationCode();
        if (vCode != null && vCode.equals(code)) {
            cache.setSmsValidated(true);
            return true;
        } else
            return false;
    }

    private boolean passSmsValidation() {
        if (isSmsValidationNeeded)
            return cache.isSmsValidated();
        else
            return true;
    }

    /**
     * expireTime 0 makes the remaining time negative, so connect opens a new card rather than
     * reusing the old one for portal login.
     */
    private void cleanupOldCard() {
        cache.setAccountCardCode(null);
        cache.setAccountCardPasswd(null);
        cache.setExpireTime(0);
    }

    /**
     * 以MemberId对应的帐号，使用聚合方式连接ChinaNet
     *
     * @param openCardType 开卡类型
     * @param clientSecret app客户端密码
     * @param memId        成员ID
     */
    public synchronized void connect(int openCardType, String clientSecret, String memId) {
        connect(openCardType, clientSecret, memId, null);
    }

    /**
     * 在bLocator附近，以MemberId对应的帐号，使用聚合方式连接ChinaNet
     *
     * @param openCardType 开卡类型
     * @param clientSecret app客户端密码
     * @param memId        成员ID
     * @param bLocator     商户ID
     */
    public synchronized void connect(int openCardType, String clientSecret, String memId, String bLocator) {
        // wifiCallback is used without a null check here and below, so onResume must have set it.
        if (!passSmsValidation()) {
            wifiCallback.onConnectError(18);
            return;
        }

        long now = System.currentTimeMillis();
        //过滤两次连接调用之间的间隔不能过短
        if (now - lastConnectTime < 2000 && now - lastConnectTime > 0) {
            return;
        }
        lastConnectTime = now;
        log("connect start ...");
        if (HandsetUtil.isAirplaneMode(context)) {
            wifiCallback.onConnectError(17);
            return;
        }
        log("is not airplane mode, continue");

        cache.setOpenCardType(openCardType);
        cache.setClientSecret(clientSecret);
        // A different non-empty member ID clears the previous member's card, so it is not logged
        // in under the new member.
        if (memId != null && !memId.equals("")) {
            String oldMemId = cache.getOpenCardMemberId();
            if (oldMemId != null && !oldMemId.equals(memId))
                cleanupOldCard();
            cache.setOpenCardMemberId(memId);
        }

        if (bLocator != null && !bLocator.equals(""))
            cache.setbLocator(bLocator);

        // The last known network location, if there is one, is stored in the cache for later
        // requests.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(location != null) {
            cache.setLatitude(location.getLatitude());
            cache.setLongitude(location.getLongitude());
        }
        startDaemonThread();

        // States -1, 0 and 9 are idle and continue below. In state 7, more than 300000 ms left
        // reports success at once, 1–300000 ms left switches to state 4 to reopen the account, and
        // an expired card falls through. State 8, a disconnect in progress, reports error 15; any
        // other busy state reports error 5.
        int state = cache.getState();
        long remainTime = cache.getExpireTime() - now;
        log("in connect(), state=" + state + ", remainTime=" + remainTime);
        switch (state) {
            case -1:
            case 0:
            case 9:
                break;
            case 7:
                if (remainTime > 300000) {
                    wifiCallback.onConnectSuccess();
                    return;
                } else if (remainTime > 0) {
                    synchronized (instance) {
                        cache.setState(4);
                        instance.notify();
                    }
                    return;
                }
                break;
            case 8:
                Log.d("DKF", "connect error, state=" + cache.getState());
                wifiCallback.onConnectError(15);
                return;
            default:
                Log.d("DKF", "connect error, state=" + cache.getState());
                wifiCallback.onConnectError(5);
                return;
        }

        // A card with more than five minutes left goes straight to portal login. Otherwise, an
        // existing Wi-Fi connection is first tested in state 1 in case the device is already
        // online, and without Wi-Fi the ChinaNet check runs at once.
        if (remainTime > 300000) {
            Log.d("DKF", "login portal again");
            prepareLoginPortal();
        } else {
            if (HandsetUtil.isWiFiConnected(context)) {
                synchronized (instance) {
                    cache.setState(1);
                    instance.notify();
                }
            } else {
                openCardProcessAfterWifiCheck();
            }
        }
    }

    /**
     * If the device is not on ChinaNet, it uses the latest scan: scanning again if that scan is
     * older than 7500 ms, and failing on no hotspot (error 6) or a weak signal (error 4). If the
     * device is already on ChinaNet, the card is opened directly.
     */
    private void openCardProcessAfterWifiCheck() {
        if (!HandsetUtil.isConnectedChinaNet(context)) {
            if (haveNoChinaNetRecently(7500)) { // 7.5秒内从未搜到过ChinaNet热点
                if (!HandsetUtil.isWifiEnabled(context))
                    HandsetUtil.openWifi(context);
                wifiCallback.onConnectProgress(10, "扫描ChinaNet热点");
                cache.setConnectStartTime(System.currentTimeMillis());
                cache.setState(2);
                synchronized (instance) {
                    instance.notify();
                }
                return;
            }

            ScanResult result = cache.getLatestChinaNetWifiResult();
            if (null == result) { // no chinanet
                wifiCallback.onConnectError(6);
                return;
            } else if (result.level < -85) { // chinanet signal too weak
                wifiCallback.onConnectError(4);
                return;
            }
        }
        startOpenCard();
    }

    /**
     * Sends account status 2. A success reply or status "0018" counts as the server accepting the
     * disconnect; after that the portal logout is tried up to three times.
     */
    private void sendDisconnectRequest() {
        DKFAccountStatusRequest request = new DKFAccountStatusRequest(cache, 2, "");
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public  void taskFinished(HttpRequest request, HttpResponse response) {
                boolean isDkfServerOk = false; // DKF服务器Ok
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    DKFResponse r = new DKFResponse(response.getResponseString(), cache);
                    if (r.isSuccess() || "0018".equals(r.getStatusCode())) {
                        isDkfServerOk = true;
                    }
                }

                if (isDkfServerOk) {
                    boolean isOk = false;
                    for (int i = 0; i < 3 && !isOk; i++) {
                        isOk = PortalWebCaller.getInstance().logoutPortal(cache.getAccountCardCode(), cache.getAccountCardPasswd());
                    }

                    // If logout succeeded, or the disconnect started from connected state 7, the
                    // card is cleared and the state becomes 9. Otherwise the previous state is
                    // restored, for example state 5 if the disconnect began during portal login.
                    if (isOk || 7 == stateBeforeDisconnecting) {
                        cleanupOldCard();
                        cache.setState(9);
                    } else
                        cache.setState(stateBeforeDisconnecting);


                    // After the server accepts, ChinaNet is disabled and Wi-Fi is optionally
                    // closed, whether or not the portal logout succeeded.
                    isHeartbeat = false;
                    HandsetUtil.disableChinaNetWifi(context);
                    if (closeWifiAfterDisconnect)
                        HandsetUtil.closeWifi(context);
                    if (wifiCallback != null && !isDisconnectSecretly)
                        wifiCallback.onDisconnectSuccess();
                } else {
                    cache.setState(stateBeforeDisconnecting);
                    if (wifiCallback != null && !isDisconnectSecretly)
                        wifiCallback.onDisconnectError("断开连接失败！");
                }
            }
        });
    }


    /**
     * Works only while connected to ChinaNet and is ignored if a disconnect (state 8) is already
     * in progress. It saves the current state, sets 8 and wakes the daemon; state 8 pings and then
     * calls sendDisconnectRequest.
     */
    private synchronized void disconnect(String clientPwd, boolean isDisconnectSecretly) {
        if (!HandsetUtil.isConnectedChinaNet(context))  // 必须连接到ChinaNet时，才可以断开
        {
            if (wifiCallback != null && !isDisconnectSecretly)
                wifiCallback.onDisconnectError("只有在连接状态才可以断开！");
            return;
        }

        if (cache.getState() == 8)
            return;

        synchronized (instance) {
            this.isDisconnectSecretly = isDisconnectSecretly;
            stateBeforeDisconnecting = cache.getState();
            cache.setState(8);
            cache.setClientSecret(clientPwd);

            instance.notify();
        }
    }

    /**
     * 断开ChinaNet连接
     *
     * @param clientSecret app客户端密码
     */
    public synchronized void disconnect(String clientSecret) {
        disconnect(clientSecret, false);
    }

    /**
     * Picks how the account gets opened. State 10 stays on ChinaNet and uses the white-list
     * server; state 3 closes Wi-Fi and uses mobile data. The white-list path is skipped once the
     * white server has been marked as temporarily failed.
     */
    private void startOpenCard() {
        cache.setConnectStartTime(System.currentTimeMillis());
        if (wifiCallback != null)
            wifiCallback.onConnectProgress(20, "检测到ChinaNet热点，准备开卡");

        String pingWhiteUrl = cache.getPingWhiteUrl();
        if (isUsingWhite && pingWhiteUrl != null && pingWhiteUrl.length() > 0 && !cache.isWhiteServerTempError()) {
            synchronized (instance) {
                cache.setCheckWhiteNameStartTime(System.currentTimeMillis());
                cache.setState(10);
                instance.notify();
            }
        } else {
            cache.setState(3);
            synchronized (instance) {
                instance.notify();
            }
        }
    }

    /**
     * For example, with the last ChinaNet result at 10000 and now at 18000, 8000 ms have passed,
     * which is more than 7500, so the method returns true.
     */
    private boolean haveNoChinaNetRecently(long milliseconds) {
        long latestTime = cache.getLatestChinaNetWifiResultTime();
        if (System.currentTimeMillis() - latestTime > milliseconds)
            return true;
        else
            return false;
    }

    /**
     * True only when Wi-Fi is off and mobile data is on, which is the condition under which the
     * open-card request goes over mobile data.
     */
    private boolean isDkfNetworkConditionReady() {
        if (!HandsetUtil.isWifiEnabled(context) && GprsUtil.isMobileEnabled(context))
            return true;
        else
            return false;
    }

    /**
     * Uses the same guard as startOpenCard, so the white server is pinged only when the white-list
     * path is enabled, configured and not marked as failed.
     */
    private boolean isWhiteNameServerReachable() {
        String pingWhiteUrl = cache.getPingWhiteUrl();
        if (isUsingWhite && pingWhiteUrl != null && pingWhiteUrl.length() > 0 && !cache.isWhiteServerTempError())
            return PingUtil.isReachable(pingWhiteUrl);
        else
            return false;
    }

    /**
     * A 3000 ms ping over an existing Wi-Fi connection. Success means scanning and opening a card
     * are not needed.
     */
    private boolean isOnlineUsingWifiAlready() {
        if (HandsetUtil.isWiFiConnected(context)) {
            if (PingUtil.isReachable(cache.getPingNetUrl(), 3000)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by the daemon loop, network callbacks and WifiReceiver. The branch that ran last
     * decides how long the next wait in the finally block lasts.
     */
    private int waitInterval = 5000;

    /**
     * Runs the state machine. Each pass reads the cache state, performs one step and then waits on
     * the monitor, so any notify from a public call, callback or receiver starts the next step
     * early.
     */
    private class DaemonThread extends Thread {
        /**
         * Cleared by destroy; the loop ends once it finishes its current pass.
         */
        boolean isRunning = true;

        public void setRunning(boolean isRunning) {
            this.isRunning = isRunning;
        }

        /**
         * State 3. Once 25000 ms have passed since the connect start, it stops waiting and reports
         * error 3 if mobile data is enabled, or error 2 if not. Before that, it registers a
         * connectivity receiver, closes Wi-Fi and enables mobile data; the receiver moves to state
         * 4 once mobile data alone is up.
         */
        private void accountOpenPreparing() {
            boolean isConnectStateTimeout = System.currentTimeMillis() - cache.getConnectStartTime() >= 25000;
            if (isConnectStateTimeout) {
                try {
                    context.unregisterReceiver(dkfNetworkConditionReceiver);
                } catch (Exception e) {
                }
                waitInterval = 5000;
                cache.setState(0);
                if (GprsUtil.isMobileEnabled(context)) {
                    wifiCallback.onConnectError(3);
                } else {
                    wifiCallback.onConnectError(2);
                }


            } else {
                // A 25000 ms wait lets the receiver's notify, rather than the timer, drive the
                // next step. After a connect start at 0, a pass at 26000 hits the timeout branch.
                waitInterval = 25000;
                IntentFilter dkfNetworkConditionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                if (dkfNetworkConditionReceiver == null)
                    dkfNetworkConditionReceiver = new DkfNetworkConditionReceiver();
                context.registerReceiver(dkfNetworkConditionReceiver, dkfNetworkConditionFilter);

                HandsetUtil.closeWifi(context);
                GprsUtil.setMobileDataEnabled(context, true);
            }
        }

        @Override
        public void run() {
            // Records the Wi-Fi state once per thread start, before the loop changes it; destroy
            // restores it from this value.
            cache.setWifiInitial(HandsetUtil.isWifiEnabled(context));
            cache.setLastFetchingAdTime(System.currentTimeMillis());
            PortalWebCaller.getInstance().init(context);
            // Looper.prepare may be called only once per thread; run executes once per thread, so
            // that holds.
            Looper.prepare();
            while (isRunning) {
                try {
                    // Reset on every pass, so only a state-7 pass with card type 2 can leave it
                    // true for the wait in the finally block.
                    isHeartbeat = false;
                    int state = cache.getState();
                    log("during daemon run loop, state = " + state);
                    switch (state) {
                        // Parking state after the SMS, register and order retries. It only waits
                        // 60000 ms until another call changes the state.
                        case -1:
                            waitInterval = 60000;
                            break;
                        // Idle or after a disconnect, and only in the foreground. In airplane mode
                        // it reports and waits a minute. With Wi-Fi on, it either waits a minute
                        // if already online or scans. With Wi-Fi off, it turns Wi-Fi on so that a
                        // later pass can scan.
                        case 0:
                        case 9:
                            if (!isActivityPaused) {
                                if (HandsetUtil.isAirplaneMode(context)) {
                                    if (wifiCallback != null)
                                        wifiCallback.airplaneModeDetected();
                                    waitInterval = 60000;
                                } else if (HandsetUtil.isWifiEnabled(context)) {
                                    if (isOnlineUsingWifiAlready())
                                        waitInterval = 60000;
                                    else
                                        scanWifi();
                                } else
                                    HandsetUtil.openWifi(context);
                            }
                            break;

                        // Set by connect when Wi-Fi was already connected. A successful 3000 ms
                        // ping means the device is online without ChinaNet, so error 20 is
                        // reported; otherwise the open-card check continues.
                        case 1:
                            if (HandsetUtil.isWiFiConnected(context)) {
                                log("ping " + cache.getPingNetUrl() + " start");
                                if (PingUtil.isReachable(cache.getPingNetUrl(), 3000)) {
                                    log("ping success");
                                    if (wifiCallback != null){
                                        wifiCallback.onConnectError(20);
                                        cache.setState(0);
                                    }
                                    break;
                                } else
                                    log("ping fail, go on open card process");
                            }
                            openCardProcessAfterWifiCheck();
                            break;

                        // Waiting for a scan to find ChinaNet after connect. After 15000 ms from
                        // the connect start it reports error 6 and goes idle; otherwise it scans
                        // again, and WifiReceiver calls startOpenCard on a match.
                        case 2:
                            if (isActivityPaused)
                                break;

                            if (System.currentTimeMillis() - cache.getConnectStartTime() >= 15000) {
                                if (wifiCallback != null)
                                    wifiCallback.onConnectError(6);
                                cache.setState(0);
                                break;
                            }

                            scanWifi();
                            break;
                        case 3:
                            if (isActivityPaused)
                                break;
                            accountOpenPreparing();
                            break;

                        // Reached from DkfNetworkConditionReceiver once mobile data is ready, or
                        // from connect when the card is near expiry. The card code is cleared
                        // before reopening, and the 15000 ms wait leaves time for the response.
                        case 4:
                            if (isActivityPaused)
                                break;
                            waitInterval = 15000;
                            cache.setCardCode("");
                            openAccount(false);
                            break;

                        // Portal login. If already on ChinaNet, the receiver is dropped and the
                        // login runs now. Otherwise, for up to 15000 ms from the login start, a
                        // receiver turns Wi-Fi on and joins ChinaNet, then notifies this loop;
                        // after that, error 4 and state 0.
                        case 5:
                            if (isActivityPaused)
                                break;
                            if (HandsetUtil.isConnectedChinaNet(context)) {
                                try {
                                    context.unregisterReceiver(portalStateChangeReceiver);
                                } catch (Exception e) {
                                }
                                loginPortal();
                            } else {
                                boolean isConnectStateTimeout = System.currentTimeMillis() - cache.getLoginPortalStartTime() >= 15000;
                                if (isConnectStateTimeout) {
                                    try {
                                        context.unregisterReceiver(portalStateChangeReceiver);
                                    } catch (Exception e) {
                                    }
                                    waitInterval = 5000;
                                    cache.setState(0);
                                    wifiCallback.onConnectError(4);
                                } else {
                                    waitInterval = 15000;
                                    IntentFilter filter = new IntentFilter();
                                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                                    if (portalStateChangeReceiver == null)
                                        portalStateChangeReceiver = new PortalNetworkConditionReceiver();
                                    // Clears the receiver's once-only flags, so each pass can open
                                    // Wi-Fi and join ChinaNet again.
                                    portalStateChangeReceiver.reset();
                                    context.registerReceiver(portalStateChangeReceiver, filter);
                                }
                            }
                            break;

                        // Only leaves state 6 on timeout: 45000 ms after the login start it
                        // reports error 16 and resets the cache.
                        case 6:
                            if (isActivityPaused)
                                break;
                            boolean isPortalStateTimeout = System.currentTimeMillis() - cache.getLoginPortalStartTime() >= 45000;
                            if (isPortalStateTimeout) {
                                wifiCallback.onConnectError(16);
                                cache.reset();
                            }
                            break;

                        // Connected. Checks every 5000 ms. With more than 90000 ms left it pings,
                        // sends heartbeats for card type 2, reports the minutes left, handles ads
                        // and starts location updates. At zero or less it disconnects without
                        // callbacks. If ChinaNet was lost, it reports an unexpected disconnect.
                        case 7:
                            waitInterval = 5000;

                            if (HandsetUtil.isConnectedChinaNet(context)) {
                                Log.d("DKF", "连接到ChinaNet，正常工作中");
                                long remainTime = cache.getExpireTime() - System.currentTimeMillis();
                                if (remainTime > 90000) {
                                    if (!regularPingCheck())
                                        break;
                                    if (cache.getCardType() == 2){
                                        isHeartbeat = true;
                                        // For example, heartbeatF 2 gives 120000 ms; with 5000 ms
                                        // waits, a heartbeat is sent every 24 passes, unless the
                                        // callback's isGoOn returns false, which triggers a
                                        // disconnect instead.
                                        countWaitInterval += waitInterval;
                                        if (countWaitInterval >= cache.getHeartbeatF()*60*1000) {
                                            countWaitInterval = 0;
                                            if (!wifiCallback.isGoOn()) {
                                                disconnect(cache.getClientSecret(), true);
                                                break;
                                            }
                                            heartBeat();
                                        }
                                    }
                                    else
                                        countWaitInterval = 0;

                                    if (isActivityPaused)
                                        break;

                                    if (wifiCallback != null)
                                        wifiCallback.onConnected(remainTime / 60000);
                                    handleAd();
                                    startLocationService();
                                } else if (remainTime <= 0) {
                                    if (!isActivityPaused) {
                                        waitInterval = 60000;
                                        disconnect(cache.getClientSecret(), true);

                                        // The ad being shown is queued as failed so that
                                        // AdCacheManager can report it later.
                                        AdCacheManager.getInstance().putFailedAdInfo(recentAdInfo);
                                        recentAdInfo = null;
                                    }
                                }
                            } else {
                                Log.d("DKF", "注意连接ChinaNet异常");
                                AdCacheManager.getInstance().putFailedAdInfo(recentAdInfo);
                                recentAdInfo = null;
                                cache.reset();
                                if (wifiCallback != null)
                                    wifiCallback.onDisconnectUnexpectedly();
                            }
                            break;

                        // Pings for up to 5000 ms before sending the disconnect, so the request
                        // goes out only while online. If the ping fails, the state rolls back and
                        // the disconnect error is reported unless the disconnect is silent.
                        case 8:
                            if (PingUtil.isReachable(cache.getPingNetUrl(), 5000)) { // 断开前先Ping一下，以确定连接状态
                                log("during disconnecting ping success");
                                sendDisconnectRequest();
                                waitInterval = 15000;
                            } else {
                                log("during disconnecting ping fail, rollback state to " + stateBeforeDisconnecting);
                                cache.setState(stateBeforeDisconnecting);
                                if (wifiCallback != null && !isDisconnectSecretly)
                                    wifiCallback.onDisconnectError("断开连接失败！");
                            }
                            break;

                        // White-list open card. On ChinaNet, a reachable white server opens the
                        // account over Wi-Fi; otherwise this same pass switches to the mobile-data
                        // path (state 3). Off ChinaNet, it uses the same 15000 ms receiver scheme
                        // as state 5, timed from the white-name check start.
                        case 10:
                            if (isActivityPaused)
                                break;

                            if (HandsetUtil.isConnectedChinaNet(context)) {
                                try {
                                    context.unregisterReceiver(whiteServerNetworkConditionReceiver);
                                } catch (Exception e) {
                                }
                                if (isWhiteNameServerReachable()) {
                                    cache.setUsingWhite(true);
                                    log("white name server is reachable, open card directly!");
                                    cache.setCardCode("");
                                    openAccount(true);
                                } else {
                                    cache.setUsingWhite(false);
                                    log("white name server is not reachable, go gprs open card process");
                                    cache.setState(3);
                                    accountOpenPreparing();
                                }
                            } else {
                                boolean isConnectStateTimeout = System.currentTimeMillis() - cache.getCheckWhiteNameStartTime() >= 15000;
                                if (isConnectStateTimeout) {
                                    try {
                                        context.unregisterReceiver(whiteServerNetworkConditionReceiver);
                                    } catch (Exception e) {
                                    }
                                    if (wifiCallback != null)
                                        wifiCallback.onConnectError(4);
                                    cache.setState(0);
                                } else {
                                    waitInterval = 15000;
                                    IntentFilter filter = new IntentFilter();
                                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                                    if (whiteServerNetworkConditionReceiver == null)
                                        whiteServerNetworkConditionReceiver = new WhiteServerNetworkConditionReceiver();
                                    whiteServerNetworkConditionReceiver.reset();
                                    context.registerReceiver(whiteServerNetworkConditionReceiver, filter);
                                }
                            }
                            break;

                        // Retries the SMS request over the white-list server after its first
                        // network failure. The callback is either handed on to sendSmsRequest or
                        // failed here, and the state then parks at -1 while the retry completes.
                        case 11:
                            if (isActivityPaused)
                                break;
                            if (HandsetUtil.isConnectedChinaNet(context)) {
                                try {
                                    context.unregisterReceiver(whiteServerNetworkConditionReceiver);
                                } catch (Exception e) {
                                }
                                if (isWhiteNameServerReachable()) {
                                    cache.setUsingWhite(true);
                                    log("white name server is reachable, send SMS request again");
                                    sendSmsRequest(true);
                                } else {
                                    cache.setUsingWhite(false);
                                    HandsetUtil.closeWifi(context);
                                    ISmsValidationCodeCallback smsCallback = smsValidationCodeCallback;
                                    smsValidationCodeCallback = null;
                                    if (smsCallback != null)
                                        smsCallback.onFail("获取手机验证码失败，请检查您的网络连接状态");
                                }

                                cache.setState(-1);
                            } else {
                                // On timeout the first-attempt flag is set back to true and the
                                // pending callback fails, so a new request can start.
                                boolean isStateTimeout = System.currentTimeMillis() - cache.getCheckWhiteNameStartTime() >= 15000;
                                if (isStateTimeout) {
                                    try {
                                        context.unregisterReceiver(whiteServerNetworkConditionReceiver);
                                    } catch (Exception e) {
                                    }

                                    isFirstSmsValidation = true;

                                    ISmsValidationCodeCallback smsCallback = smsValidationCodeCallback;
                                    smsValidationCodeCallback = null;
                                    if (smsCallback != null)
                                        smsCallback.onFail("获取手机验证码失败，请检查您的网络连接状态");
                                    cache.setState(-1);
                                } else {
                                    waitInterval = 15000;
                                    IntentFilter filter = new IntentFilter();
                                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                                    if (whiteServerNetworkConditionReceiver == null)
                                        whiteServerNetworkConditionReceiver = new WhiteServerNetworkConditionReceiver();
                                    whiteServerNetworkConditionReceiver.reset();
                                    context.registerReceiver(whiteServerNetworkConditionReceiver, filter);
                                }
                            }
                            break;

                        // Same pattern as state 11, for member registration: a reachable white
                        // server resends with memberRegister(true), otherwise the register
                        // callback fails and the state parks at -1.
                        case 12:
                            if (isActivityPaused)
                                break;
                            if (HandsetUtil.isConnectedChinaNet(context)) {
                                try {
                                    context.unregisterReceiver(whiteServerNetworkConditionReceiver);
                                } catch (Exception e) {
                                }
                                if (isWhiteNameServerReachable()) {
                                    cache.setUsingWhite(true);
                                    log("white name server is reachable, member register again");
                                    memberRegister(true);
                                } else {
                                    cache.setUsingWhite(false);
                                    HandsetUtil.closeWifi(context);
                                    IMemberRegisterCallback callback = memberRegisterCallback;
                                    memberRegisterCallback = null;
                                    if (callback != null)
                                        callback.onFail("注册失败，请检查您的网络连接状态");
                                }

                                cache.setState(-1);
                            } else {
                                boolean isStateTimeout = System.currentTimeMillis() - cache.getCheckWhiteNameStartTime() >= 15000;
                                if (isStateTimeout) {
                                    try {
                                        context.unregisterReceiver(whiteServerNetworkConditionReceiver);
                                    } catch (Exception e) {
                                    }

                                    isFirstMemberRegister = true;

                                    IMemberRegisterCallback callback = memberRegisterCallback;
                                    memberRegisterCallback = null;
                                    if (callback != null)
                                        callback.onFail("注册失败，请检查您的网络连接状态");
                                    cache.setState(-1);
                                } else {
                                    waitInterval = 15000;
                                    IntentFilter filter = new IntentFilter();
                                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                                    if (whiteServerNetworkConditionReceiver == null)
                                        whiteServerNetworkConditionReceiver = new WhiteServerNetworkConditionReceiver();
                                    whiteServerNetworkConditionReceiver.reset();
                                    context.registerReceiver(whiteServerNetworkConditionReceiver, filter);
                                }
                            }
                            break;

                        // Same pattern as state 11, for the package order: a reachable white
                        // server resends with sendOrder(true), otherwise the order callback fails
                        // and the state parks at -1.
                        case 13:
                            if (isActivityPaused)
                                break;
                            if (HandsetUtil.isConnectedChinaNet(context)) {
                                try {
                                    context.unregisterReceiver(whiteServerNetworkConditionReceiver);
                                } catch (Exception e) {
                                }
                                if (isWhiteNameServerReachable()) {
                                    cache.setUsingWhite(true);
                                    log("white name server is reachable, send order again");
                                    sendOrder(true);
                                } else {
                                    cache.setUsingWhite(false);
                                    HandsetUtil.closeWifi(context);
                                    IMemberOrderPackageCallback callback = memberOrderPackageCallback;
                                    memberOrderPackageCallback = null;
                                    if (callback != null)
                                        callback.onFail("订购失败，请检查您的网络连接状态");
                                }

                                cache.setState(-1);
                            } else {
                                boolean isStateTimeout = System.currentTimeMillis() - cache.getCheckWhiteNameStartTime() >= 15000;
                                if (isStateTimeout) {
                                    try {
                                        context.unregisterReceiver(whiteServerNetworkConditionReceiver);
                                    } catch (Exception e) {
                                    }

                                    isFirstMemberOrder = true;
                                    IMemberOrderPackageCallback callback = memberOrderPackageCallback;
                                    memberOrderPackageCallback = null;
                                    if (callback != null)
                                        callback.onFail("订购失败，请检查您的网络连接状态");
                                    cache.setState(-1);
                                } else {
                                    waitInterval = 15000;
                                    IntentFilter filter = new IntentFilter();
                                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                                    if (whiteServerNetworkConditionReceiver == null)
                                        whiteServerNetworkConditionReceiver = new WhiteServerNetworkConditionReceiver();
                                    whiteServerNetworkConditionReceiver.reset();
                                    context.registerReceiver(whiteServerNetworkConditionReceiver, filter);
                                }
                            }
                            break;
                    }
                } catch (Throwable e) {
                    Log.w("DKF", e);
                    log(e.toString());
                } finally {
                    // The wait always happens, even after an exception. In the background, a
                    // connected free-type card and an active heartbeat keep the normal interval;
                    // any other state waits 7200000 ms unless onResume or another caller notifies
                    // first.
                    synchronized (instance) {
                        try {
                            if (isActivityPaused) {
                                // 处于后台时，仅在使用中的广告开卡或心跳期间按间隔等待
                                if (cache.getState() == 7 && cache.getOpenCardType() == BUSINESS_TYPE_FREE) {
                                    instance.wait(waitInterval);
                                } else if (cache.getCardType() == 2 && isHeartbeat) {
                                    instance.wait(waitInterval);
                                } else {
                                    Log.d("DKF", "Daemon thread waiting in background for 7200000ms");
                                    instance.wait(7200000);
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
     * Pings at most once every 60000 ms. A failed ping while still on ChinaNet calls loginPortal,
     * which may reopen the card, and returns false so state 7 skips the rest of that pass.
     */
    private boolean regularPingCheck() {
        long current = System.currentTimeMillis();
        long timeDiff = current - lastPingTime;
        if (timeDiff > 60000) {//每隔一分钟检测一次联网状况
            lastPingTime = current;
            if (!PingUtil.isReachable(cache.getPingNetUrl())) {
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
     * Registered by scanWifi before each startScan. It unregisters itself after the first results,
     * so each scan is handled once, and it keeps the first ChinaNet match, compared
     * case-insensitively.
     */
    private class WifiReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    IChinaNetWifiCallback callback = wifiCallback;
                    Log.d("DKF", "Received wifi scan results ...");

                    boolean isChinaNetFound = false;
                    for (ScanResult sr : scanResults) {
                        if ("ChinaNet".equalsIgnoreCase(sr.SSID)) {
                            isChinaNetFound = true;
                            cache.setLatestChinaNetWifiResult(sr);
                            break;
                        }
                    }

                    try {
                        context.unregisterReceiver(this);
                    } catch (Exception e) {
                    }

                    // With no ChinaNet, the loop slows to 60000 ms. A connect that is waiting in
                    // state 2 fails with error 6 and goes idle.
                    if (!isChinaNetFound) {
                        cache.setLatestChinaNetWifiScanSuccessCount(0);
                        waitInterval = 60000;

                        if (cache.getState() == 2) {
                            callback.onConnectError(6);
                            cache.setState(0);
                        }
                    } else {
                        // A connect waiting in state 2 moves straight on to opening the card.
                        if (cache.getState() == 2) {
                            startOpenCard();
                            return;
                        }

                        // While idle with more than 300000 ms of card time left and auto-connect
                        // on, it logs in again without a user call; otherwise it reports the
                        // hotspot only after the required number of consecutive finds.
                        long remainTime = cache.getExpireTime() - System.currentTimeMillis();
                        if (remainTime > 300000 && cache.getState() == 0 && isAutoConnectWhenRecovery)
                            prepareLoginPortal();
                        else {
                            if (cache.getLatestChinaNetWifiScanSuccessCount() >= CONTINUOUS_TIMES_FOR_CHINANET_FOUND_DETECT)
                                callback.chinaNetFound();
                        }

                        //找到chinanet，则扫描间隔变成5秒
                        if (waitInterval != 5000) {
                            Log.d("DKF", "ChinaNet wifi found, scan more frequently!");

                            waitInterval = 5000;

                            synchronized (instance) {
                                instance.notify();
                            }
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
     * Registered in state 3. On each connectivity change it waits until Wi-Fi is off and mobile
     * data is on, then unregisters and moves to state 4, where the account is opened.
     */
    private class DkfNetworkConditionReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (isDkfNetworkConditionReady()) {
                try {
                    context.unregisterReceiver(this);
                } catch (Exception e) {
                }

                synchronized (instance) {
                    cache.setState(4);
                    instance.notify();
                }
            }
        }
    }

    /**
     * The flags make "open Wi-Fi" and "join ChinaNet" happen at most once until reset, despite
     * repeated broadcasts. Once on ChinaNet, it wakes state 5, which unregisters it and logs in.
     */
    private class PortalNetworkConditionReceiver extends BroadcastReceiver {
        boolean isConnectChinaNetWifi;
        boolean isOpenWifi;

        void reset() {
            isConnectChinaNetWifi = false;
            isOpenWifi = false;
        }

        public void onReceive(Context context, Intent intent) {
            if (HandsetUtil.isConnectedChinaNet(context)) {
                reset();

                synchronized (instance) {
                    instance.notify();
                }
            } else if (!HandsetUtil.isWifiEnabled(context)) {
                if (!isOpenWifi) {
                    isOpenWifi = true;
                    if (wifiCallback != null)
                        wifiCallback.onConnectProgress(40, "打开Wifi，准备连接ChinaNet");

                    log("open Wifi");
                    HandsetUtil.openWifi(context);
                }
            } else {
                if (!isConnectChinaNetWifi) {
                    isConnectChinaNetWifi = true;
                    if (!HandsetUtil.isConnectedChinaNet(context)) {
                        if (wifiCallback != null)
                            wifiCallback.onConnectProgress(50, "连接ChinaNet热点");

                        log("connect ChinaNet");
                        HandsetUtil.connectChinaNet(context);
                        // Stores the Wi-Fi IP right after the join request; loginPortal stores it
                        // again after a successful login.
                        cache.setWifiIPAddress(HandsetUtil.getWifiIpAddress(context));
                    }
                }
            }
        }
    }

    /**
     * Same once-only logic as the portal receiver, without progress callbacks; used by states 10
     * to 13.
     */
    private class WhiteServerNetworkConditionReceiver extends BroadcastReceiver {
        boolean isConnectChinaNetWifi;
        boolean isOpenWifi;

        void reset() {
            isConnectChinaNetWifi = false;
            isOpenWifi = false;
        }

        public void onReceive(Context context, Intent intent) {
            if (HandsetUtil.isConnectedChinaNet(context)) {
                reset();

                synchronized (instance) {
                    instance.notify();
                }
            } else if (!HandsetUtil.isWifiEnabled(context)) {
                if (!isOpenWifi) {
                    isOpenWifi = true;

                    log("open Wifi");
                    HandsetUtil.openWifi(context);
                }
            } else {
                if (!isConnectChinaNetWifi) {
                    isConnectChinaNetWifi = true;

                    if (!HandsetUtil.isConnectedChinaNet(context)) {
                        log("connect ChinaNet");
                        HandsetUtil.connectChinaNet(context);
                        cache.setWifiIPAddress(HandsetUtil.getWifiIpAddress(context));
                    }
                }
            }
        }
    }

    /**
     * Registers the scan receiver and then requests a scan. If the Wi-Fi service is missing,
     * nothing is scanned and the daemon keeps its current interval.
     */
    private void scanWifi() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (scanWifiReceiver == null)
                scanWifiReceiver = new WifiReceiver();
            IntentFilter scanWifiFilter = new IntentFilter();
            scanWifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(scanWifiReceiver, scanWifiFilter);
            wifiManager.startScan();
        }
    }

    /**
     * Reports the current ad's display time and click state. A failed report is queued in
     * AdCacheManager for resending. The field is cleared before the reply arrives, so the same ad
     * is not reported twice; the callback uses the captured copy.
     */
    private void paybackAd() {
        if (recentAdInfo != null){
            final AdInfo adInfo = recentAdInfo;
            DKFAdPaybackRequest request
                    = new DKFAdPaybackRequest(cache, adInfo.getSpaceId(), adInfo.getDisplayTime(), adInfo.getAdCode(), adInfo.isClicked());
            log("payback adCode=" + adInfo.getAdCode() + ",isClicked=" + adInfo.isClicked() + ",time="
                    + adInfo.getDisplayTime());
            NetworkTask.execute(context, request, new INetworkTaskCallback() {
                @Override public void taskFinished(HttpRequest request, HttpResponse response){
                    if (response.getStatus() == HttpURLConnection.HTTP_OK){
                        log("payback success");
                    }else{
                        AdCacheManager.getInstance().putFailedAdInfo(adInfo);
                        log("payback fail");
                    }
                }
            });
        }
        recentAdInfo = null;
    }

    /**
     * Registers once; repeated state-7 calls do nothing while a listener exists. Updates are
     * requested every 120000 ms or every 200 metres from the network provider and are delivered on
     * the main looper.
     */
    private void startLocationService(){
        if (locationListener == null) {
            synchronized (instance) {
                DkfLocationListener locationListener = new DkfLocationListener(cache);
                locationListener.logger = logger;
                LocationManager locationService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                locationService.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000L,
                        200.0F, locationListener, Looper.getMainLooper());
                this.locationListener = locationListener;
            }
        }
    }

    /**
     * Called from onPause and destroy. Clearing the field lets the next state-7 pass register
     * again.
     */
    private void stopLocationService(){
        if (locationListener != null){
            synchronized (instance) {
                LocationManager locationService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                locationService.removeUpdates(locationListener);
                locationListener = null;
            }
        }
    }
    /**
     * For a free-type card, the ad view must be focused, visible and shown. Otherwise, after
     * NO_AD_DETECTED_WARNING_TIME it warns, and after a further 60000 ms it disconnects silently.
     * It then resends one failed ad and, at most every 15000 ms, reports the previous ad and
     * requests a new one.
     */
    private void handleAd() {
        // 开卡类型为1时，检测广告控件是否正在显示，长时间未显示则警告或断开
        if (cache.getOpenCardType() == BUSINESS_TYPE_FREE) {
            long now = System.currentTimeMillis();
            if (!isActivityPaused && adView != null && adView.hasWindowFocus()
                    && adView.getVisibility() == View.VISIBLE && adView.isShown())
                lastValidAdShowTime = now;
            else {
                // With the ad last seen at 0 and the default of 300000: at now = 330000 it warns,
                // and at now = 370000, past 360000, it disconnects.
                if (now - lastValidAdShowTime > (NO_AD_DETECTED_WARNING_TIME + 60000))
                    disconnect(cache.getClientSecret(), true);
                else if (now - lastValidAdShowTime > NO_AD_DETECTED_WARNING_TIME) {
                    IAdStatusCallback callback = adStatusCallback;
                    if (callback != null)
                        callback.noAdDetectedWarning();

                }
            }
        }

        AdCacheManager.getInstance().resendOneFailedAdInfo(context);

        long now = System.currentTimeMillis();
        long passedTime = now - cache.getLastFetchingAdTime();
        if (passedTime < 15000)
            return;

        // The previous ad is reported before a new one replaces recentAdInfo, even when no ad view
        // is set and no new ad is fetched.
        paybackAd();

        final AdView curAdView = adView;
        if (curAdView != null) {
            cache.setLastFetchingAdTime(now);
            final int requestDisplayMode = curAdView.getDisplayMode();
            String height, width;
            // A banner requests 320 by 50; any other display mode requests 300 by 250.
            if (requestDisplayMode == AdView.DISPLAY_MODE_BANNER) {
                height = "50";
                width = "320";
            } else {
                height = "250";
                width = "300";
            }
            DKFAdOrderRequest request = new DKFAdOrderRequest(cache, curAdView.getSpaceId(), width, height);
            log("fetch ad");
            NetworkTask.execute(context, request, new INetworkTaskCallback() {
                @Override
                public void taskFinished(HttpRequest request, HttpResponse response) {
                    if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                        DKFResponse r = new DKFResponse(response.getResponseString(), cache);
                        if (r.isSuccess()) {
                            final AdInfo adInfo = new AdInfo(r.getAdCode(), r.getAdUrl(), r.getClickUrl());

                            // Reads the view again in the callback. If it has been removed, or its
                            // display mode differs from the one requested, the ad is dropped so
                            // that a wrongly sized ad is not shown.
                            final AdView latestAdView = adView;
                            if (latestAdView != null && latestAdView.getDisplayMode() == requestDisplayMode) {
                                AdUtils.download(context, adInfo.getAdUrl());
                                latestAdView.setCurrentAdInfo(adInfo);
                                adInfo.setSpaceId(latestAdView.getSpaceId());
                                recentAdInfo = adInfo;

                                // A snapshot is stored only when the downloaded file is already
                                // present.
                                if (AdUtils.fileExist(context, adInfo.getAdUrl()))
                                    AdCacheManager.getInstance().snapshot(context, adInfo);

                                log("fetch ad success");
                            } else
                                log("fetch ad success, but adView changed, ignore it");
                        } else
                            log("fetch ad fail");
                    }
                }
            });
        }
    }

    /**
     * 会员注册, 在手机验证码验证成功后调用
     *
     * @param memId       成员ID
     * @param phoneNumber 手机号码
     * @param clientPwd   app客户端密码
     * @param callback    注册结果回调
     */
    public void dkf_memberRegister(String memId, String phoneNumber, String clientPwd, IMemberRegisterCallback callback) {
        if (!passSmsValidation()) {
            callback.onFail(Utils.codeMessage(18));
            return;
        }

        cache.setOpenCardMemberId(memId);
        if (cache.getPhoneNumber() == null)
            cache.setPhoneNumber(phoneNumber);
        cache.setClientSecret(clientPwd);

        if (memberRegisterCallback == null) {
            isFirstMemberRegister = true;
            memberRegisterCallback = callback;
            memberRegister(false);
        } else
            callback.onFail("正在请求中，请稍候");
    }

    /**
     * Follows the same first-failure white-list retry as sendSmsRequest, using state 12. Server
     * status "0006" is reported as an existing registration rather than a failure.
     */
    private void memberRegister(final boolean isFromWhite) {
        DKFAccountRegisterRequest request = new DKFAccountRegisterRequest(cache);
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                if (isFromWhite && response.getStatus() != HttpURLConnection.HTTP_OK){
                    cache.setWhiteServerTempError(true);
                    cache.setUsingWhite(false);
                }

                IMemberRegisterCallback callback = memberRegisterCallback;

                if (isFirstMemberRegister && response.getStatus() != HttpURLConnection.HTTP_OK)
                {
                    isFirstMemberRegister = false;
                    String pingWhiteUrl = cache.getPingWhiteUrl();
                    if (isUsingWhite && pingWhiteUrl != null && pingWhiteUrl.length() > 0) {
                        startDaemonThread();
                        synchronized (instance) {
                            cache.setCheckWhiteNameStartTime(System.currentTimeMillis());
                            cache.setState(12);
                            instance.notify();
                        }
                        return;
                    }

                    memberRegisterCallback = null;
                    if (callback != null)
                        callback.onFail("注册失败，请检查您的网络连接状态");
                    return;
                }

                memberRegisterCallback = null;
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    DKFResponse dkfResponse = new DKFResponse(response.getResponseString(), cache);
                    if (dkfResponse.isSuccess()) {
                        if (callback != null)
                            callback.onSuccess();
                    } else if ("0006".equals(dkfResponse.getStatusCode())) {
                        if (callback != null)
                            callback.onRegisterAlready();
                    } else {
                        if (callback != null)
                            callback.onFail(dkfResponse.getStatusMessage());
                    }
                } else {
                    if (callback != null)
                        callback.onFail("网络异常");
                }
            }
        });
    }

    /**
     * 包时订购, 在手机验证码验证成功后调用
     *
     * @param memId       成员ID
     * @param clientPwd   app客户端密码
     * @param callback    订购结果回调
     */
    public void dkf_memberOrderPackage(String memId, String clientPwd, IMemberOrderPackageCallback callback) {
        if (!passSmsValidation()) {
            callback.onFail(Utils.codeMessage(18));
            return;
        }

        cache.setOpenCardMemberId(memId);
        cache.setClientSecret(clientPwd);

        if (memberOrderPackageCallback == null) {
            isFirstMemberOrder = true;
            memberOrderPackageCallback = callback;
            sendOrder(false);
        } else
            callback.onFail("正在请求中，请稍候");
    }

    /**
     * Follows the same first-failure white-list retry as sendSmsRequest, using state 13. Server
     * status "0008" is reported as an existing order.
     */
    private void sendOrder(final boolean isFromWhite) {
        DKFOrderPackageRequest request = new DKFOrderPackageRequest(cache);
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                if (isFromWhite && response.getStatus() != HttpURLConnection.HTTP_OK){
                    cache.setWhiteServerTempError(true);
                    cache.setUsingWhite(false);
                }

                IMemberOrderPackageCallback callback = memberOrderPackageCallback;

                if (isFirstMemberOrder && response.getStatus() != HttpURLConnection.HTTP_OK)
                {
                    isFirstMemberOrder = false;
                    String pingWhiteUrl = cache.getPingWhiteUrl();
                    if (isUsingWhite && pingWhiteUrl != null && pingWhiteUrl.length() > 0) {
                        startDaemonThread();
                        synchronized (instance) {
                            cache.setCheckWhiteNameStartTime(System.currentTimeMillis());
                            cache.setState(13);
                            instance.notify();
                        }
                        return;
                    }

                    memberOrderPackageCallback = null;
                    if (callback != null)
                        callback.onFail("订购失败，请检查您的网络连接状态");
                    return;
                }

                memberOrderPackageCallback = null;
                if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                    DKFResponse dkfResponse = new DKFResponse(response.getResponseString(), cache);
                    if (dkfResponse.isSuccess()) {
                        if (callback != null)
                            callback.onSuccess();
                    } else if ("0008".equals(dkfResponse.getStatusCode())) {
                        if (callback != null)
                            callback.orderedAlready();
                    } else {
                        if (callback != null)
                            callback.onFail(dkfResponse.getStatusMessage());
                    }
                } else {
                    if (callback != null)
                        callback.onFail("网络异常");
                }
            }
        });
    }


    /**
     * 设置广告控件和广告状态回调
     *
     * @param adView           广告控件
     * @param adStatusCallback 广告状态回调
     */
    public void setAdView(AdView adView, IAdStatusCallback adStatusCallback) {
        // Must be called again after each onResume, because onResume clears the view. handleAd
        // reads both fields on the daemon thread.
        this.adView = adView;
        this.adStatusCallback = adStatusCallback;
    }

    /**
     * 设置广告控件
     *
     * @param adView 广告控件
     */
    public void setAdView(AdView adView) {
        setAdView(adView, null);
    }

    /**
     * 通过DKF服务器下线
     *
     * @param clientSecret app客户端密码
     */
    public synchronized void disconnectRemotely(String clientSecret) {
        Log.d("DKF", "disconnectRemotely start");
        if (HandsetUtil.isConnectedChinaNet(context)) // 必须连接到ChinaNet时，才可以断开
        {
            Log.d("DKF", "is connected to chinanet, go on");
            cache.setClientSecret(clientSecret);
            if (context instanceof Activity) {
                Log.d("DKF", "start wifi connect service with FLAG_DISCONNECT");
                Activity activity = (Activity) context;
                Intent intent = new Intent(activity, WifiConnectService.class);

                intent.putExtra("flag", 2);
                intent.putExtra("clientPwd", clientSecret);
                intent.putExtra("closeWifiAfterDisconnect", closeWifiAfterDisconnect);

                activity.startService(intent);
            }
        }
    }

    /**
     * A success reply with status "0015" triggers a silent disconnect. Any other reply leaves the
     * session running until the next heartbeat.
     */
    private void heartBeat(){
        DKFAccountHeartBeatRequest request = new DKFAccountHeartBeatRequest(cache);
        NetworkTask.execute(context, request, new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                DKFResponse r = new DKFResponse(response.getResponseString(), cache);
                if (r.isSuccess() && r.getStatusCode().equals("0015")){
                    disconnect(cache.getClientSecret(), true);
                }
            }
        });
    }

    /**
     * Returns null before the first onResume has created the cache.
     */
    public String getMemberId(){
        if (cache != null)
            return cache.getOpenCardMemberId();
        else
            return null;
    }

    /**
     * Does nothing before the first onResume; after that it clears the shared cache that the
     * daemon reads on its next pass.
     */
    public void reset(){
        if (cache != null)
            cache.reset();
    }
}
