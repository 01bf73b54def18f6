/*
 * Checks how StateCache.init builds its state from the app's meta-data and stored preferences.
 * COM_KEY and APP_KEY give the codes, stored server addresses override the defaults, and a stored
 * card is loaded only together with an expire time. Each test builds caches with init before
 * setContext, as TestCaches does.
 */
package com.dallario.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void setMetaData(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read as key, value pairs; an odd count would index past the end of the
        // array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The Robolectric shadow lets the test replace the application's meta-data bundle, which
        // is where the codes checked below come from.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = bundle;
    }

    private StateCache newCache() {
        StateCache cache = new StateCache();
        cache.init(context);
        cache.setContext(context);
        return cache;
    }

    @Test
    public void initTakesMetaDataStoredServersAndCardOnlyWithExpireTime() {
        setMetaData("COM_KEY", "company", "APP_KEY", "app");
        Utils.save(context, "com.dallario.wifi.card_manager_server", "127.0.0.1:9000");
        Utils.save(context, "com.dallario.wifi.heart_beatF", "3");
        Utils.save(context, "com.dallario.wifi.card_code", "C1");

        StateCache cache = newCache();
        assertEquals("company", cache.getCompanyCode());
        assertEquals("app", cache.getApplicationCode());
        assertEquals("127.0.0.1:9000", cache.getCardManagerUrl());
        // No activate address was stored, so the default one stays.
        assertEquals("203.0.113.1:10003", cache.getActivateUrl());
        // The stored text "3" is read back as the number 3.
        assertEquals(3, cache.getHeartbeatF());
        assertNull("no expire time stored: the card is not loaded", cache.getCardCode());

        // These setters persist, since the second cache, built only from storage, reads the values
        // back. With an expire time now stored, the card code C1 is loaded too.
        cache.setExpireTime(123456L);
        cache.setCardType(2);
        cache.setPhoneNumber("13800000000");
        StateCache again = newCache();
        assertEquals(123456L, again.getExpireTime());
        assertEquals("C1", again.getCardCode());
        assertEquals(2, again.getCardType());
        assertEquals("13800000000", again.getPhoneNumber());
    }

    @Test
    public void missingComKeyStopsInitAtTheDefaults() {
        setMetaData("APP_KEY", "app");
        Utils.save(context, "com.dallario.wifi.card_manager_server", "127.0.0.1:9000");

        StateCache cache = newCache();
        // APP_KEY is present but not taken: without COM_KEY, init stops before reading it and
        // before reading the stored card manager address.
        assertNull(cache.getApplicationCode());
        assertEquals("203.0.113.1:10003", cache.getCardManagerUrl());
    }
}
