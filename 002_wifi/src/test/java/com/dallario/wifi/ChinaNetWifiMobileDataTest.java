/*
 * Robolectric test with the white-list server closed. A first free connect fails with error 1.
 * After the phone leaves ChinaNet, a second connect must succeed with mobile data enabled and the
 * portal logged in.
 */
package com.dallario.wifi;

import static org.junit.Assert.assertTrue;

import com.dallario.wifi.ad.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChinaNetWifiMobileDataTest extends WifiTestBase {
    @Override
    protected boolean openWhiteServer() {
        return false;
    }

    @Test
    public void aFailedWhiteListOpeningSendsTheNextOneOverMobileData() throws Exception {
        ChinaNetWifi wifi = ChinaNetWifi.getInstance();
        wifi.onResume(activity, events, SECRET, events);
        wifi.getSmsValidationCode(PHONE, SECRET, events);
        await("onSuccess", 20);
        assertTrue(wifi.validateSms(smsCode()));
        AdView adView = new AdView(activity, "space2", AdView.DISPLAY_MODE_BANNER);
        activity.setContentView(adView);
        wifi.setAdView(adView);

        wifi.connect(1, SECRET, "member1");
        await("onConnectError:1", 60);
        // Disables ChinaNet, waits until Wi-Fi is no longer connected and two more seconds, then
        // clears events so the await only sees the retry's outcome.
        HandsetUtil.disableChinaNetWifi(activity);
        waitUntil("ChinaNet left", 10, () -> !HandsetUtil.isWiFiConnected(activity));
        Thread.sleep(2000);
        events.clear();
        wifi.connect(1, SECRET, "member1");
        await("onConnectSuccess", 90);
        assertTrue(GprsUtil.isMobileEnabled(activity));
        assertTrue(server.isPortalLoggedIn());
    }
}
