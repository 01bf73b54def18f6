/*
 * Robolectric test that runs a session with the white-list server left closed. It resumes, passes
 * SMS validation, puts a banner ad view on screen and connects on the free business type. It then
 * expects the connection to succeed with mobile data enabled, the portal logged in, ChinaNet
 * connected and a connect progress event at 40.
 */
package com.dallario.wifi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallario.wifi.ad.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChinaNetWifiMobileDataTest extends WifiTestBase {
    /**
     * Returning false keeps the white-list server closed for this test, so the card has to be
     * opened over mobile data.
     */
    @Override
    protected boolean openWhiteServer() {
        return false;
    }

    @Test
    public void withoutTheWhiteListServerTheCardIsOpenedOverMobileData() {
        ChinaNetWifi wifi = ChinaNetWifi.getInstance();
        wifi.onResume(activity, events, SECRET, events);
        wifi.getSmsValidationCode(PHONE, events);
        await("onSuccess", 20);
        assertTrue(wifi.validateSms(smsCode()));

        AdView adView = new AdView(activity, "space1", AdView.AdDisplayMode.Banner);
        activity.setContentView(adView);
        wifi.setAdView(adView);
        wifi.connect(IConstants.BUSINESS_TYPE_FREE, SECRET, "member1");
        await("onConnectSuccess", 90);
        assertTrue(GprsUtil.isMobileEnabled(activity));
        // A progress event at 40 is taken as the sign that Wi-Fi was switched back on to reach the
        // portal after the card was opened.
        assertNotNull("Wi-Fi was switched on again for the portal", events.find("onConnectProgress:40"));
        assertTrue(HandsetUtil.isConnectedChinaNet(activity));
        assertTrue(server.isPortalLoggedIn());
    }
}
