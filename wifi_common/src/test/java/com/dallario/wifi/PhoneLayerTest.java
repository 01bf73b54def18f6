/*
 * Runs Robolectric tests of the phone-facing helpers. It covers joining and leaving the hotspot
 * through HandsetUtil with the PhoneStandIn object, reading the airplane-mode setting, and the TCP
 * form of PingUtil against a local port.
 */
package com.dallario.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.dallario.wifi.stubs.PhoneStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class PhoneLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PhoneStandIn phone = new PhoneStandIn(context);

    @Test
    public void connectChinaNetJoinsOnlyInRangeAndCloseWifiDropsIt() {
        HandsetUtil.openWifi(context);
        // With the first argument false the connect call still returns true, yet no connection
        // follows, so the join depends on that argument, not on the call's result.
        phone.setChinaNet(false, -60);
        assertTrue(HandsetUtil.connectChinaNet(context));
        phone.tick();
        assertFalse(HandsetUtil.isConnectedChinaNet(context));

        phone.setChinaNet(true, -60);
        phone.tick();
        assertTrue(HandsetUtil.isConnectedChinaNet(context));
        assertEquals("127.0.0.1", HandsetUtil.getWifiIpAddress(context));

        HandsetUtil.closeWifi(context);
        phone.tick();
        assertFalse(HandsetUtil.isWifiEnabled(context));
        assertFalse(HandsetUtil.isConnectedChinaNet(context));
    }

    @Test
    public void airplaneModeFollowsTheSetting() {
        // Off by default. The second check sees the changed setting, so the value is not cached
        // between calls.
        assertFalse(HandsetUtil.isAirplaneMode(context));
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(HandsetUtil.isAirplaneMode(context));
    }

    @Test
    public void tcpPingTellsAListeningPortFromAClosedOne() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, which is known to be listening while this
        // socket is open.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
            // The connect succeeds without accept() being called, because the system completes the
            // handshake into the listen backlog.
            assertTrue(PingUtil.isReachable("127.0.0.1", port, 2000));
        }
        // After close nothing listens on that port, so the connection is refused and the ping
        // reports false.
        assertFalse(PingUtil.isReachable("127.0.0.1", port, 2000));
    }
}
