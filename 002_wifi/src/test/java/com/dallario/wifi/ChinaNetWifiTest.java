/*
 * Robolectric tests that drive the ChinaNetWifi instance against the test server and a simulated
 * phone. Results are read from recorded events, server requests, and the services the activity
 * started. The helpers give the order of calls the SDK needs: resume, SMS validation, an ad view
 * set on the SDK, then connect and wait for the status report. The tests cover scanning and
 * airplane mode, SMS, register and order with retries through the white-list server in states 11
 * to 13, connect refusals, ads, location and disconnect, the no-ad warning, package heartbeats,
 * the background logoff service, and reset.
 */
package com.dallario.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.dallario.wifi.ad.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChinaNetWifiTest extends WifiTestBase {
    private ChinaNetWifi wifi() {
        return ChinaNetWifi.getInstance();
    }

    private void resume() {
        wifi().onResume(activity, events, SECRET, events);
    }

    private void validated() {
        resume();
        wifi().getSmsValidationCode(PHONE, SECRET, events);
        await("onSuccess", 40);
        assertTrue(wifi().validateSms(smsCode()));
        // Clears the recorded events so that later waits only match what happens after validation.
        events.clear();
    }

    /**
     * Puts a banner ad view on screen and sets it on the SDK. It returns the view so tests can
     * watch its drawable and click it.
     */
    private AdView shownAdView() {
        AdView adView = new AdView(activity, "space2", AdView.DISPLAY_MODE_BANNER);
        activity.setContentView(adView);
        wifi().setAdView(adView);
        return adView;
    }

    /**
     * Connects with the shop locator shop9 and returns only after both onConnectSuccess and the
     * first account status request have been seen.
     */
    private void connected(int type, String memberId) {
        wifi().connect(type, SECRET, memberId, "shop9");
        await("onConnectSuccess", 60);
        waitUntil("status online told", 10, () -> !server.requests("/account/status").isEmpty());
    }

    /**
     * Takes queued service intents until one carries the wanted flag, and checks that it holds the
     * client secret. It then creates the service and runs onStartCommand with that intent, so a
     * flag-2 intent starts logging off right away.
     */
    private ServiceController<WifiConnectService> startedService(int flag) {
        Intent intent = shadowOf(activity).getNextStartedService();
        // Intents without a flag extra read as 0 and are skipped.
        while (intent != null && intent.getIntExtra("flag", 0) != flag) {
            intent = shadowOf(activity).getNextStartedService();
        }
        assertNotNull("service started with flag " + flag, intent);
        assertEquals(SECRET, intent.getStringExtra("clientPwd"));
        return Robolectric.buildService(WifiConnectService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void lifecycleScansFindsChinaNetDetectsAirplaneModeAndDestroyRestoresWifi() throws Exception {
        HandsetUtil.closeWifi(activity);
        validated();
        resume();
        await("chinaNetFound", 40);
        assertTrue(HandsetUtil.isWifiEnabled(activity));

        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        resume();
        await("airplaneModeDetected", 20);
        wifi().onPause(activity);
        wifi().destroy();
        // Wi-Fi going off after destroy is waited for rather than asserted at once.
        waitUntil("Wi-Fi put back off", 10, () -> !HandsetUtil.isWifiEnabled(activity));
    }

    @Test
    public void smsValidation() {
        resume();
        synchronized (server) { // the stand-in answers once the test lets go: the first request is still out
            wifi().getSmsValidationCode(PHONE, SECRET, events);
            wifi().getSmsValidationCode(PHONE, SECRET, events);
        }
        assertEquals("onFail:正在请求中，请稍候", events.find("onFail"));
        await("onSuccess", 20);
        String code = smsCode();
        // The wrong code never equals the real one: 000000, or 111111 when the real code is
        // 000000.
        assertFalse(wifi().validateSms(code.equals("000000") ? "111111" : "000000"));
        assertTrue(wifi().validateSms(code));
    }

    @Test
    public void memberRegisterAndOrder() {
        resume();
        wifi().dkf_memberRegister("member1", PHONE, SECRET, events);
        // Before SMS validation, registering fails at once with the message for code 18.
        assertEquals("onFail:" + wifi().codeMessage(18), events.find("onFail"));

        validated();
        wifi().dkf_memberRegister("member1", PHONE, SECRET, events);
        await("onSuccess", 20);
        assertEquals("member1", wifi().getMemberId());
        wifi().dkf_memberRegister("member1", PHONE, SECRET, events);
        await("onRegisterAlready", 20);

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
    public void smsRetriesThroughTheWhiteListServerInState11() {
        // The main server is down before the first SMS request, which still succeeds, and the log
        // shows that state 11 was set.
        server.setMainDown(true);
        resume();
        wifi().getSmsValidationCode(PHONE, SECRET, events);
        await("onSuccess", 40);
        assertNotNull(events.find("log:setState 11"));
        assertTrue(wifi().validateSms(smsCode()));
    }

    @Test
    public void registerRetriesThroughTheWhiteListServerInState12() {
        validated();
        // The main server goes down after validation, and registering still succeeds, passing
        // through state 12.
        server.setMainDown(true);
        wifi().dkf_memberRegister("member1", PHONE, SECRET, events);
        await("onSuccess", 40);
        assertNotNull(events.find("log:setState 12"));
    }

    @Test
    public void orderRetriesThroughTheWhiteListServerInState13() {
        server.setPaid(true);
        validated();
        wifi().dkf_memberRegister("member1", PHONE, SECRET, events);
        await("onSuccess", 20);
        // The main server goes down after registering, and ordering still succeeds, passing
        // through state 13.
        server.setMainDown(true);
        events.clear();
        wifi().dkf_memberOrderPackage("member1", SECRET, events);
        await("onSuccess", 40);
        assertNotNull(events.find("log:setState 13"));
    }

    @Test
    public void connectRefusals() {
        resume();
        wifi().connect(1, SECRET, "member1");
        assertEquals("onConnectError:18", events.find("onConnectError"));

        validated();
        // With no ChinaNet in range (signal -60), connect ends in error 6.
        phone.setChinaNet(false, -60);
        wifi().connect(1, SECRET, "member1");
        await("onConnectError:6", 40);
    }

    @Test
    public void loginRefusedTwiceReopensTheCardOnceThenGivesUp() {
        validated();
        shownAdView();
        // With the portal refusing logins, connect ends in error 19 after exactly two card
        // openings, and no error 50 is reported in between.
        server.setPortalRefusing(true);
        wifi().connect(1, SECRET, "member1", "shop9");
        await("onConnectError:19", 60);
        assertEquals(2, server.requests("/account/open").size());
        assertNull("no error while the card is reopened", events.find("onConnectError:50"));
    }

    @Test
    public void connectFreeWithAdsAndLocationThenDisconnect() throws Exception {
        validated();
        AdView adView = shownAdView();
        connected(1, "member1");
        // The shop locator given to connect reaches the card opening as bLocator.
        assertEquals("shop9", last(server.requests("/account/open")).get("bLocator"));
        // After login, a service must have been started with flag 1 and the client secret.
        startedService(1);
        waitUntil("an ad on screen", 40, () -> adView.getDrawable() != null);
        adView.performClick();
        waitUntil("the first ad's payback", 40, () -> !server.requests("/ad/payback").isEmpty());
        assertEquals("true", server.requests("/ad/payback").get(0).get("clicked"));

        waitUntil("a second ad", 40, () -> events.count("log:fetch ad success") == 2);
        // The payback that fails while the main server is down is sent again once the server is
        // back, for two paybacks in all.
        server.setMainDown(true);
        await("log:payback fail", 40);
        server.setMainDown(false);
        waitUntil("the failed payback sent again", 30, () -> server.requests("/ad/payback").size() == 2);

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        shadowOf(manager).simulateLocation(location);
        // Clearing the last known location leaves the delivered update as the only source of the
        // latitude checked later.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        waitUntil("location delivered", 10, () -> events.find("log:location changed") != null);

        events.clear();
        wifi().disconnect(SECRET);
        await("onDisconnectSuccess", 30);
        // Disconnect passes through state 8, logs out of the portal and closes Wi-Fi. The next
        // card opening carries latitude 31.25.
        assertNotNull(events.find("log:setState 8"));
        assertFalse(server.isPortalLoggedIn());
        assertFalse("Wi-Fi closed after disconnect", HandsetUtil.isWifiEnabled(activity));

        events.clear();
        wifi().connect(1, SECRET, "member2", "shop9");
        await("onConnectSuccess", 60);
        assertEquals("31.25", last(server.requests("/account/open")).get("latitude"));
    }

    @Test
    public void noAdDetectedWarningWhenTheAdViewIsNotShown() {
        long warningTime = ChinaNetWifi.NO_AD_DETECTED_WARNING_TIME;
        // The static warning time is cut to 1 so the warning fires within the wait. The finally
        // block restores it for the other tests.
        ChinaNetWifi.NO_AD_DETECTED_WARNING_TIME = 1;
        try {
            validated();
            // This view is never put on screen, and the second argument receives the
            // noAdDetectedWarning callback.
            wifi().setAdView(new AdView(activity, "space2", AdView.DISPLAY_MODE_BANNER), () -> events.list.add("noAd"));
            connected(1, "member1");
            await("noAd", 20);
        } finally {
            ChinaNetWifi.NO_AD_DETECTED_WARNING_TIME = warningTime;
        }
    }

    @Test
    public void packageCardRunsHeartbeatsUntilTheUserStops() {
        server.setPaid(true);
        validated();
        wifi().dkf_memberRegister("member1", PHONE, SECRET, events);
        await("onSuccess", 20);
        wifi().dkf_memberOrderPackage("member1", SECRET, events);
        waitUntil("ordered", 20, () -> server.requests("/account/order").size() == 1);
        connected(2, "member1");

        waitUntil("a heartbeat", 60, () -> {
            resume();
            return !server.requests("/account/heartbeat").isEmpty();
        });
        // With goOn off, further resumes must bring the card offline with status 2, and without
        // any onDisconnectSuccess.
        events.goOn = false;
        waitUntil("the card offline", 60, () -> {
            resume();
            return !server.isPortalLoggedIn();
        });
        assertEquals("2", last(server.requests("/account/status")).get("status"));
        assertNull(events.find("onDisconnectSuccess"));
    }

    @Test
    public void disconnectRemotelyIsCarriedOutByTheService() {
        validated();
        shownAdView();
        connected(1, "member1");
        // disconnectRemotely starts a flag-2 service. Running it logs out of the portal, closes
        // Wi-Fi and reports status 2.
        wifi().disconnectRemotely(SECRET);
        startedService(2);
        waitUntil("portal logged out", 20, () -> !server.isPortalLoggedIn());
        waitUntil("Wi-Fi off", 10, () -> !HandsetUtil.isWifiEnabled(activity));
        assertEquals("2", last(server.requests("/account/status")).get("status"));
    }

    @Test
    public void serviceStartedAfterLoginDisconnectsWhenTheTaskIsRemoved() {
        validated();
        shownAdView();
        connected(1, "member1");
        // Removing the task from the flag-1 service started at login logs out of the portal.
        startedService(1).get().onTaskRemoved(null);
        waitUntil("portal logged out", 20, () -> !server.isPortalLoggedIn());
    }

    @Test
    public void resetLetsConnectLogInAgainWhileOnline() throws Exception {
        validated();
        shownAdView();
        connected(1, "member1");
        // After reset while online, connecting again succeeds without progress 70 and without a
        // second card opening.
        wifi().reset();
        events.clear();
        Thread.sleep(2000);
        wifi().connect(1, SECRET, "member1");
        await("onConnectSuccess", 30);
        assertNull("online already: no portal traffic", events.find("onConnectProgress:70"));
        assertEquals(1, server.requests("/account/open").size());
    }
}
