/*
 * Robolectric tests that drive the ChinaNetWifi instance only through its public calls, against
 * the test server and a simulated phone. Results are read from the callbacks recorded in events
 * and from the requests the server received. The helpers build the order of calls the SDK needs:
 * onResume first, then SMS validation, then an ad view set on the SDK before connect. The tests
 * cover the scanning daemon and airplane mode, SMS and member calls, connect refusals, free
 * connections with ads and paybacks, portal refusals, the white-list fallback, package heartbeats
 * and a location carried into the next card opening.
 */
package com.dallario.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.dallario.wifi.ad.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChinaNetWifiTest extends WifiTestBase {
    private ChinaNetWifi wifi() {
        return ChinaNetWifi.getInstance();
    }

    /**
     * Registers the activity and the events recorder with the SDK. Tests call it again later to
     * wake the daemon, or to make it notice changed settings such as airplane mode.
     */
    private void resume() {
        wifi().onResume(activity, events, SECRET, events);
    }

    /** Resumes, then passes SMS validation with the code from the stand-in's inbox. */
    private void validated() {
        resume();
        wifi().getSmsValidationCode(PHONE, events);
        await("onSuccess", 20);
        assertTrue(wifi().validateSms(smsCode()));
        // Clears the recorded events so that later find and await calls only see what happens
        // after validation.
        events.clear();
    }

    /**
     * Puts a banner ad view on screen and sets it on the SDK, connects on the free business type
     * and waits up to 60 seconds for onConnectSuccess. It returns the view so callers can watch
     * the ads it shows.
     */
    private AdView connectFree(String memberId) {
        AdView adView = new AdView(activity, "space1", AdView.AdDisplayMode.Banner);
        activity.setContentView(adView);
        // The ad view has to be set before connect: connectRefusals shows that connect throws once
        // validated if no view was set.
        wifi().setAdView(adView);
        wifi().connect(IConstants.BUSINESS_TYPE_FREE, SECRET, memberId);
        await("onConnectSuccess", 60);
        return adView;
    }

    /**
     * Reads the private daemonThread field by reflection, so the lifecycle test can join that
     * thread after destroy and check that it ended.
     */
    private Thread daemon() throws Exception {
        java.lang.reflect.Field field = ChinaNetWifi.class.getDeclaredField("daemonThread");
        field.setAccessible(true);
        return (Thread) field.get(wifi());
    }

    @Test
    public void lifecycleScansFindsChinaNetDetectsAirplaneModeAndDestroyRestoresWifi() throws Exception {
        // Wi-Fi starts off, so the test can see the daemon switch it on to scan and destroy switch
        // it back off.
        HandsetUtil.closeWifi(activity);
        validated();
        resume();
        await("chinaNetFound", 40);
        assertTrue("the daemon switched Wi-Fi on to scan", HandsetUtil.isWifiEnabled(activity));

        // Airplane mode is set in the global settings, and the next resume is followed by a wait
        // for airplaneModeDetected.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        resume();
        await("airplaneModeDetected", 20);

        wifi().onPause(activity);
        // The thread is read before destroy, then given five seconds to end.
        Thread daemon = daemon();
        wifi().destroy();
        daemon.join(5000);
        assertFalse(daemon.isAlive());
        assertFalse("Wi-Fi is put back off", HandsetUtil.isWifiEnabled(activity));
    }

    @Test
    public void smsValidation() {
        resume();
        synchronized (server) { // the stand-in answers once the test lets go: the first request is still out
            wifi().getSmsValidationCode(PHONE, events);
            wifi().getSmsValidationCode(PHONE, events);
        }
        // The second call is made while the first is still unanswered, so it fails at once with
        // the in-progress message.
        assertEquals("onFail:正在请求中，请稍候", events.find("onFail"));
        await("onSuccess", 20);
        String code = smsCode();
        // The wrong code is built so it never equals the real one: 000000, or 111111 when the real
        // code is 000000.
        assertFalse(wifi().validateSms(code.equals("000000") ? "111111" : "000000"));
        assertTrue(wifi().validateSms(code));
    }

    @Test
    public void memberRegisterNeedsSmsThenRegistersOnce() {
        resume();
        wifi().dkf_memberRegister("member1", PHONE, SECRET, events);
        // Before SMS validation, registering fails at once with the message for code 18, and
        // codeMessage(18) gives the same text as Utils.codeMessage.
        assertEquals("onFail:" + Utils.codeMessage(18), events.find("onFail"));
        assertEquals(Utils.codeMessage(18), wifi().codeMessage(18));

        validated();
        wifi().dkf_memberRegister("member1", PHONE, SECRET, events);
        await("onSuccess", 20);
        assertEquals("member1", wifi().getMemberId());
        // Registering the same member a second time reports onRegisterAlready instead of success.
        wifi().dkf_memberRegister("member1", PHONE, SECRET, events);
        await("onRegisterAlready", 20);
    }

    @Test
    public void orderPackageIsRefusedUnpaidThenOrderedOnce() {
        validated();
        wifi().dkf_memberRegister("member1", PHONE, SECRET, events);
        await("onSuccess", 20);
        events.clear();
        wifi().dkf_memberOrderPackage("member1", SECRET, events);
        // While the server is unpaid, ordering fails. After setPaid the first order succeeds and a
        // repeat order reports orderedAlready.
        assertEquals("onFail:尚未付款，订购失败", await("onFail", 20));

        server.setPaid(true);
        events.clear();
        wifi().dkf_memberOrderPackage("member1", SECRET, events);
        await("onSuccess", 20);
        wifi().dkf_memberOrderPackage("member1", SECRET, events);
        await("orderedAlready", 20);
    }

    @Test
    public void connectRefusals() {
        resume();
        wifi().connect(IConstants.BUSINESS_TYPE_FREE, SECRET, "member1");
        // Without SMS validation, connect fails at once with error 18.
        assertEquals("onConnectError:18", events.find("onConnectError"));

        validated();
        // Once validated but with no ad view set, connect throws.
        assertThrows(RuntimeException.class, () -> wifi().connect(IConstants.BUSINESS_TYPE_FREE, SECRET, "member1"));

        // With no ChinaNet in range (signal -60) and an ad view set, connect ends in error 6.
        phone.setChinaNet(false, -60);
        wifi().setAdView(new AdView(activity, "space1", AdView.AdDisplayMode.Banner));
        wifi().connect(IConstants.BUSINESS_TYPE_FREE, SECRET, "member1");
        await("onConnectError:6", 40);
    }

    @Test
    public void connectFreeShowsAdsPaysThemBackAndDisconnects() throws Exception {
        validated();
        wifi().disconnect(SECRET);
        // Disconnecting before any connection fails with the not-connected message.
        assertEquals("onDisconnectError:只有在连接状态才可以断开！", events.find("onDisconnectError"));

        AdView adView = connectFree("member1");
        // A connect progress event at 30 is taken as the sign that the white-list server was used.
        assertNotNull("white-list server used", events.find("onConnectProgress:30"));
        assertTrue(server.isPortalLoggedIn());
        await("onConnected", 20);
        waitUntil("an ad on screen", 40, () -> adView.getDrawable() != null);
        // Clicking the ad on screen makes the first payback carry clicked=true, and its
        // displayTime must be at least 10.
        adView.performClick();

        waitUntil("the first ad's payback", 40, () -> !server.requests("/ad/payback").isEmpty());
        Map<String, String> payback = server.requests("/ad/payback").get(0);
        assertEquals("true", payback.get("clicked"));
        assertTrue(Long.parseLong(payback.get("displayTime")) >= 10);

        waitUntil("a second ad", 40, () -> events.count("log:fetch ad success") == 2);
        // While the main server is down the next payback fails. Once the server is back, the
        // failed payback is sent again, so two paybacks and two ad orders are seen in the end.
        server.setMainDown(true);
        await("log:payback fail", 40);
        server.setMainDown(false);
        waitUntil("the failed payback sent again", 30, () -> server.requests("/ad/payback").size() == 2);
        assertEquals(server.requests("/ad/order").size(), 2);

        waitUntil("status online told", 10, () -> !server.requests("/account/status").isEmpty());
        events.clear();
        wifi().disconnect(SECRET);
        await("onDisconnectSuccess", 30);
        assertFalse(server.isPortalLoggedIn());
        // The last status report, sent on disconnect, carries status 2.
        assertEquals("2", last(server.requests("/account/status")).get("status"));
    }

    @Test
    public void loginRefusedTwiceReopensTheCardOnceThenGivesUp() {
        validated();
        // With the portal refusing logins, connect ends in error 19 after exactly two card
        // openings, and no error 50 is reported while the card is reopened.
        server.setPortalRefusing(true);
        wifi().setAdView(new AdView(activity, "space1", AdView.AdDisplayMode.Banner));
        wifi().connect(IConstants.BUSINESS_TYPE_FREE, SECRET, "member1");
        await("onConnectError:19", 60);
        assertEquals(2, server.requests("/account/open").size());
        assertNull("no error while the card is reopened", events.find("onConnectError:50"));
    }

    @Test
    public void disconnectFailsWhileThePortalKeepsTheLogin() {
        validated();
        connectFree("member1");
        waitUntil("status online told", 10, () -> !server.requests("/account/status").isEmpty());
        // The portal refuses once the login is in place, so disconnect fails and the portal stays
        // logged in.
        server.setPortalRefusing(true);
        events.clear();
        wifi().disconnect(SECRET);
        assertEquals("onDisconnectError:断开连接失败！", await("onDisconnectError", 30));
        assertNull(events.find("onDisconnectSuccess"));
        assertTrue(server.isPortalLoggedIn());
    }

    @Test
    public void whiteListServerTakesSmsRegisterAndOrderWhenTheMainServerIsDown() {
        // The main server is down from the start, so SMS, register and order all have to go
        // through the white-list server, and exactly one order is recorded.
        server.setMainDown(true);
        server.setPaid(true);
        validated();
        wifi().dkf_memberRegister("member1", PHONE, SECRET, events);
        await("onSuccess", 30);
        events.clear();
        wifi().dkf_memberOrderPackage("member1", SECRET, events);
        await("onSuccess", 30);
        assertEquals(1, server.requests("/account/order").size());
    }

    @Test
    public void packageCardRunsHeartbeatsUntilTheUserStops() {
        server.setPaid(true);
        validated();
        wifi().dkf_memberRegister("member1", PHONE, SECRET, events);
        await("onSuccess", 20);
        wifi().dkf_memberOrderPackage("member1", SECRET, events);
        waitUntil("ordered", 20, () -> server.requests("/account/order").size() == 1);
        // Business type 2 is used after a paid order.
        wifi().connect(2, SECRET, "member1");
        await("onConnectSuccess", 60);

        // each onResume wakes the daemon, whose every round counts as one interval towards heartbeatF
        waitUntil("a heartbeat", 60, () -> {
            resume();
            return !server.requests("/account/heartbeat").isEmpty();
        });
        assertNotNull(events.find("isGoOn"));
        // With goOn off, further resumes must bring the card offline with status 2, and without
        // any onDisconnectSuccess.
        events.goOn = false;
        waitUntil("the card offline", 60, () -> {
            resume();
            return !server.isPortalLoggedIn();
        });
        assertEquals("2", last(server.requests("/account/status")).get("status"));
        assertNull("a secret disconnect", events.find("onDisconnectSuccess"));
    }

    @Test
    public void locationWhileConnectedIsSentWithTheNextCardOpening() {
        validated();
        connectFree("member1");
        await("onConnected", 20);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Waits until the SDK listens for network locations before a location is simulated.
        waitUntil("location listener", 20,
                () -> !shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        shadowOf(manager).simulateLocation(location);
        // Clearing the last known location leaves the delivered update as the only source of the
        // coordinates checked later.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        waitUntil("location delivered", 10, () -> events.find("log:location changed") != null);

        // Closing Wi-Fi drops the connection. The next free connection, for member2, must send
        // latitude 31.25 with its card opening.
        HandsetUtil.closeWifi(activity);
        await("onDisconnectUnexpectedly", 20);
        events.clear();
        connectFree("member2");
        assertEquals("31.25", last(server.requests("/account/open")).get("latitude"));
    }
}
