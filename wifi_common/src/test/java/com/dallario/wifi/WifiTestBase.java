/*
 * Base for end-to-end tests of ChinaNetWifi. Before each test it swaps in a fresh ChinaNetWifi by
 * reflection and empties the ad resend list. It also starts a resumed activity with COM_KEY and
 * APP_KEY meta-data, starts a DkfServer, stores its settings, and calls setChinaNet(true, -60) on
 * the phone object. Tests drive the SDK with Events as every callback and logger, then poll with
 * waitUntil or await, which tick the phone and drain the main looper between checks. After each
 * test the SDK is destroyed and the server stopped.
 */
package com.dallario.wifi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.dallario.wifi.ad.AdCacheManager;
import com.dallario.wifi.stubs.DkfServer;
import com.dallario.wifi.stubs.PhoneStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Drives a part's ChinaNetWifi as an app does: an activity hosts it, DkfServer and PhoneStandIn stand in for the
 * servers and the phone. Each test gets a new ChinaNetWifi, since the singleton's cache is made at its first onResume.
 */
public abstract class WifiTestBase {
    protected static final String SECRET = "secret";
    /**
     * The number smsCode looks up the server's last code under.
     */
    protected static final String PHONE = "13800001234";
    protected final Events events = new Events();
    protected Activity activity;
    protected DkfServer server;
    protected PhoneStandIn phone;

    @Before
    public void startHost() throws Exception {
        Class<?> wifiClass = Class.forName("com.dallario.wifi.ChinaNetWifi");
        Constructor<?> constructor = wifiClass.getDeclaredConstructor();
        // The private no-arg constructor and the static instance field are opened so a new object
        // can replace the singleton.
        constructor.setAccessible(true);
        Field instance = wifiClass.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        // AdCacheManager is one object per process, so failures left by an earlier test would
        // otherwise be resent during this one. Its snapshot and loaded flag are not reset.
        Field failedAds = AdCacheManager.class.getDeclaredField("failedAdInfos");
        failedAds.setAccessible(true);
        ((List<?>) failedAds.get(AdCacheManager.getInstance())).clear();

        // setup() drives the activity through create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putString("COM_KEY", "company");
        metaData.putString("APP_KEY", "app");
        // As StateCacheTest shows, StateCache.init stops at its defaults without COM_KEY, so both
        // keys are set here.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        server = new DkfServer(0, openWhiteServer());
        // Stored before any SDK call, so the first cache built from storage points at this server.
        TestCaches.storeSettings(activity, server);
        phone = new PhoneStandIn(activity);
        phone.setChinaNet(true, -60);
    }

    /**
     * Subclasses override this to start the server with false as its second argument.
     */
    protected boolean openWhiteServer() {
        return true;
    }

    @After
    public void stopHost() throws Exception {
        Object wifi = Class.forName("com.dallario.wifi.ChinaNetWifi").getMethod("getInstance").invoke(null);
        wifi.getClass().getMethod("destroy").invoke(wifi);
        Thread.sleep(1000); // the last ad's payback, sent by destroy()
        // Stopping only after the pause lets the request sent by destroy still be answered.
        server.stop();
    }

    /** Runs the phone and the main looper until the condition holds. */
    protected void waitUntil(String what, int seconds, BooleanSupplier condition) {
        // seconds * 1000L is computed as a long; 3 gives a deadline 3000 ms ahead.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            phone.tick();
            // Running the main looper's queued tasks delivers work posted to the UI thread, such
            // as BaseAdView.setCurrentAdInfo, before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so a condition that holds on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; events: " + events);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for an event that starts with the prefix and returns it. */
    protected String await(String prefix, int seconds) {
        waitUntil(prefix, seconds, () -> events.find(prefix) != null);
        // Returns the earliest matching event, so an older event with the same prefix ends the
        // wait at once; clear the events first to wait for a new one.
        return events.find(prefix);
    }

    protected String smsCode() {
        String code = server.getLastSmsCode(PHONE);
        // Fails the test if the server has issued no code for PHONE.
        assertNotNull(code);
        return code;
    }

    protected static Map<String, String> last(List<Map<String, String>> list) {
        // An empty list throws IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    /** Records every callback as "name" or "name:argument". */
    public static class Events implements IChinaNetWifiCallback, ISmsValidationCodeCallback, IMemberRegisterCallback,
            IMemberOrderPackageCallback, ILogger {
        /**
         * Copy-on-write, because NetworkTask callbacks arrive on their own threads while the test
         * thread iterates the list.
         */
        public final List<String> list = new CopyOnWriteArrayList<>();
        /**
         * Volatile, so a value the test sets is seen by isGoOn on any thread.
         */
        public volatile boolean goOn = true;

        /**
         * Matches by prefix and returns the first match in arrival order.
         */
        public String find(String prefix) {
            for (String event : list) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            return null;
        }

        /**
         * Counts exact matches only, so an event with an argument, such as "onFail:x", is not
         * counted as "onFail".
         */
        public long count(String event) {
            return list.stream().filter(event::equals).count();
        }

        public void clear() {
            list.clear();
        }

        @Override
        public String toString() {
            return list.toString();
        }

        /**
         * Always true, and not recorded in the list.
         */
        public boolean isAutoScanEnabled() {
            return true;
        }

        public void onConnectProgress(int progress, String message) {
            list.add("onConnectProgress:" + progress);
        }

        public void onConnectError(int code) {
            list.add("onConnectError:" + code);
        }

        public void onConnectSuccess() {
            list.add("onConnectSuccess");
        }

        public void onConnected(long remainMinutes) {
            list.add("onConnected:" + remainMinutes);
        }

        public void onDisconnectSuccess() {
            list.add("onDisconnectSuccess");
        }

        public void onDisconnectError(String message) {
            list.add("onDisconnectError:" + message);
        }

        public void onDisconnectUnexpectedly() {
            list.add("onDisconnectUnexpectedly");
        }

        public void airplaneModeDetected() {
            list.add("airplaneModeDetected");
        }

        public void chinaNetFound() {
            list.add("chinaNetFound");
        }

        public boolean isGoOn() {
            // Each query is recorded, so tests can count how often the SDK asked.
            list.add("isGoOn");
            return goOn;
        }

        /**
         * Shared by the SMS, register and order callbacks, so the event does not tell which one
         * fired.
         */
        public void onSuccess() {
            list.add("onSuccess");
        }

        public void onFail(String message) {
            list.add("onFail:" + message);
        }

        public void onRegisterAlready() {
            list.add("onRegisterAlready");
        }

        public void orderedAlready() {
            list.add("orderedAlready");
        }

        public void log(String info) {
            list.add("log:" + info);
        }
    }
}
