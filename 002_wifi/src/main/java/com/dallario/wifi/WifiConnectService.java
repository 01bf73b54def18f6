/*
 * Android service that takes a ChinaNet card offline in the background, using only the client
 * secret it was started with. onStartCommand stores the secret and the close-Wi-Fi setting from
 * each intent, and logs off at once only when flag is 2; otherwise the stored values wait for
 * onTaskRemoved. Logging off reports status 2 to the DKF server. Then, whatever that request
 * returned, it tries the portal logout up to three times, closes Wi-Fi if asked, and stops the
 * service.
 */
package com.dallario.wifi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dallario.wifi.network.DKFAccountStatusRequest;
import com.dallario.wifi.network.HttpRequest;
import com.dallario.wifi.network.HttpResponse;
import com.dallario.wifi.network.INetworkTaskCallback;
import com.dallario.wifi.network.NetworkTask;
import com.dallario.wifi.network.portal.PortalWebCaller;

/**
 * 在后台断开ChinaNet：flag 2 立即通过DKF服务器下线；flag 1（portal登录后）在应用的任务被移除时下线
 */
public class WifiConnectService extends Service {
    private static final int FLAG_CONNECTED = 1;
    private static final int FLAG_DISCONNECT = 2;

    private String clientPwd;
    private boolean closeWifiAfterDisconnect;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            clientPwd = intent.getStringExtra("clientPwd");
            // Wi-Fi is closed after logging off unless the intent explicitly says false.
            closeWifiAfterDisconnect = intent.getBooleanExtra("closeWifiAfterDisconnect", true);
            // A missing flag counts as 1, so only an explicit 2 logs off immediately.
            if (intent.getIntExtra("flag", FLAG_CONNECTED) == FLAG_DISCONNECT) {
                disconnect();
            }
        }
        // Not sticky: the system does not recreate the service with a null intent after killing
        // it, and a null intent is skipped above in any case.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // clientPwd is only set by onStartCommand, so a service that never got a secret does
        // nothing when its task is removed.
        if (clientPwd != null) {
            disconnect();
        }
    }

    /**
     * 用保存的状态通知DKF服务器下线，然后注销portal（最多三次），按设置关闭Wifi后停止服务
     */
    private void disconnect() {
        // A new StateCache is loaded through init and given the secret; the card code and password
        // for the portal logout are read from it.
        final StateCache cache = new StateCache();
        cache.init(this);
        cache.setContext(this);
        cache.setClientSecret(clientPwd);
        // Copied into a final local so the callback uses the setting from the time of this call,
        // even if a later start command changes the field.
        final boolean closeWifi = closeWifiAfterDisconnect;
        NetworkTask.execute(this, new DKFAccountStatusRequest(cache, 2, ""), new INetworkTaskCallback() {
            @Override
            public void taskFinished(HttpRequest request, HttpResponse response) {
                // The DKF response is not looked at, so a failed status report still goes on to
                // the portal logout.
                PortalWebCaller portal = PortalWebCaller.getInstance();
                portal.init(WifiConnectService.this);
                boolean loggedOut = false;
                // Stops at the first successful logout or after three tries. If every try fails,
                // the service still closes Wi-Fi when asked and stops itself.
                for (int i = 0; i < 3 && !loggedOut; i++) {
                    loggedOut = portal.logoutPortal(cache.getAccountCardCode(), cache.getAccountCardPasswd());
                }
                if (closeWifi) {
                    HandsetUtil.closeWifi(WifiConnectService.this);
                }
                stopSelf();
            }
        });
    }
}
