/*
 * Sends the card-manager and portal requests through `NetworkTask` to a local `DkfServer` stub and
 * reads the replies with `DKFResponse`. Each test shares a freshly built `StateCache` that points
 * at the stub. The helper `send` turns the asynchronous callback into a blocking call. The cases
 * cover the open-card round trip and a forged term code, an unreachable port, a non-JSON body, and
 * portal login with right and wrong passwords followed by logout.
 */
package com.dallario.wifi.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dallario.wifi.DES;
import com.dallario.wifi.IChinaNetWifiCallback;
import com.dallario.wifi.StateCache;
import com.dallario.wifi.TestCaches;
import com.dallario.wifi.Utils;
import com.dallario.wifi.network.portal.PortalWebCaller;
import com.dallario.wifi.stubs.DkfServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Dynamic proxy answers `false` for every boolean-returning callback method and null for every
     * other one, so the portal code runs without a real listener.
     */
    private final IChinaNetWifiCallback callback = (IChinaNetWifiCallback) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {IChinaNetWifiCallback.class},
            (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    private DkfServer server;
    private StateCache cache;

    @Before
    public void setUp() throws Exception {
        server = new DkfServer(0, false);
        cache = TestCaches.newCache(context, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HttpResponse send(HttpRequest request) throws InterruptedException {
        // One slot is enough because each request delivers a single response. `poll` waits at most
        // 20 seconds, so a silent failure ends as the "no answer" assertion.
        BlockingQueue<HttpResponse> responses = new ArrayBlockingQueue<>(1);
        NetworkTask.execute(context, request, (r, response) -> responses.add(response));
        HttpResponse response = responses.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer", response);
        return response;
    }

    private DKFResponse openCard() throws InterruptedException {
        HttpResponse response = send(new DKFAccountOpenRequest(cache));
        assertEquals(200, response.getStatus());
        return new DKFResponse(response.getResponseString(), cache);
    }

    @Test
    public void openCardRoundTripCarriesTheCardAndStoresTheTermCode() throws Exception {
        cache.setOpenCardType(1);
        DKFResponse card = openCard();
        assertTrue(card.isSuccess());
        assertEquals(1, card.getCardType());
        assertEquals(60, card.getAccountTime());
        assertNotNull(card.getCardOrderId());
        assertTrue(DES.decrypt(card.getAccountCardCode()).startsWith("ct"));
        assertNotNull(cache.getTermCode());

        // With the stored term code replaced, the next open-card call is expected to be refused
        // with status code `0016`.
        cache.setTermCode("forged");
        DKFResponse refused = openCard();
        assertFalse(refused.isSuccess());
        assertEquals("0016", refused.getStatusCode());
    }

    @Test
    public void unreachablePortAndNonJsonBody() throws Exception {
        int freePort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there.
        // The request is then expected to end with status 0.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        cache.setCardManagerUrl("127.0.0.1:" + freePort);
        HttpResponse response = send(new DKFAccountSMSRequest(cache));
        assertEquals(0, response.getStatus());

        // Parsing the failed response gives no success and an empty status code. A plain `<html>`
        // body is likewise not a success.
        DKFResponse dkf = new DKFResponse(response.getResponseString(), cache);
        assertFalse(dkf.isSuccess());
        assertEquals("", dkf.getStatusCode());
        assertFalse(new DKFResponse("<html>", cache).isSuccess());
    }

    @Test
    public void portalLoginWithTheCardsAccountThenLogout() throws Exception {
        DKFResponse card = openCard();
        // A second card supplies a valid password that belongs to a different account.
        DKFResponse other = openCard();
        PortalWebCaller portal = PortalWebCaller.getInstance();
        String url = cache.getAccessNetUrl();

        // With the portal-server key cleared, login returns 0 and posts nothing to the stub.
        // `storeSettings` then runs again before the remaining logins.
        Utils.save(context, "com.dallario.wifi.portal_server", null); // the built-in portal server
        assertEquals(0, portal.loginPortal(context, url, callback, card.getAccountCardCode(), card.getAccountCardPwd()));
        assertFalse("no account posted outside the portal server", server.isPortalLoggedIn());
        TestCaches.storeSettings(context, server);

        // Mismatched password: the result is 0, the login code is "100", and the stub records no
        // login.
        assertEquals(0, portal.loginPortal(context, url, callback, card.getAccountCardCode(), other.getAccountCardPwd()));
        assertEquals("100", portal.getLoginCode());
        assertFalse(server.isPortalLoggedIn());

        // Matching credentials: the result is 1, the code is "50", and the stub shows a login,
        // which logout then clears.
        assertEquals(1, portal.loginPortal(context, url, callback, card.getAccountCardCode(), card.getAccountCardPwd()));
        assertEquals("50", portal.getLoginCode());
        assertTrue(server.isPortalLoggedIn());

        assertTrue(portal.logoutPortal(card.getAccountCardCode(), card.getAccountCardPwd()));
        assertFalse(server.isPortalLoggedIn());
    }
}
