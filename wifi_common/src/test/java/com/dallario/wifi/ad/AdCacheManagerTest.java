/*
 * Checks that a failed ad payback report survives a save and a reload and is sent exactly once
 * after the stub server comes back. One manager queues the record and tries to resend while the
 * server's main endpoint is down, then saves. A second manager on a fresh cache resends twice
 * after the server is back up. The test expects a single `/ad/payback` request that carries the ad
 * code, the space id and the clicked flag.
 */
package com.dallario.wifi.ad;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dallario.wifi.TestCaches;
import com.dallario.wifi.stubs.DkfServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdCacheManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DkfServer server;

    @Before
    public void setUp() throws Exception {
        server = new DkfServer(0, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 100 times at 100 ms, so roughly 10 seconds. On timeout it returns without
     * failing, and the following assertion reports the failure.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void failedPaybackIsKeptAcrossSaveAndSentOnceTheServerAnswers() throws Exception {
        AdCacheManager manager = new AdCacheManager();
        manager.setCache(TestCaches.newCache(context, server));
        AdInfo adInfo = new AdInfo("AD7", "http://127.0.0.1/ad/AD7.png", "http://127.0.0.1/ad/AD7/click");
        adInfo.setSpaceId("space1");
        adInfo.setClicked();
        manager.putFailedAdInfo(adInfo);
        // A null record is queued as well. The final count of exactly one payback shows the test
        // expects it to produce no request.
        manager.putFailedAdInfo(null);

        server.setMainDown(true);
        manager.resendOneFailedAdInfo(context);
        // The resend is not awaited, so this pause lets the failing attempt finish before `save`
        // persists the queue.
        Thread.sleep(1000);
        manager.save(context);

        AdCacheManager reread = new AdCacheManager();
        reread.setCache(TestCaches.newCache(context, server));
        server.setMainDown(false);
        reread.resendOneFailedAdInfo(context);
        // Blocks until the reloaded record's payback has reached the server.
        waitUntil(() -> server.requests("/ad/payback").size() == 1);
        Thread.sleep(500);
        // This second resend comes after a successful send. The later assertion of one request
        // checks that the sent record was not resent.
        reread.resendOneFailedAdInfo(context);
        Thread.sleep(1000);

        assertEquals(1, server.requests("/ad/payback").size());
        Map<String, String> payback = server.requests("/ad/payback").get(0);
        assertEquals("AD7", payback.get("adCode"));
        assertEquals("space1", payback.get("spaceId"));
        assertEquals("true", payback.get("clicked"));
    }
}
