/*
 * Reads and sets the mobile-data switch through TelephonyManager, fetching the service from the
 * given context on every call.
 */
package com.dallario.wifi;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 移动数据网络开关
 */
public class GprsUtil {
    private static TelephonyManager telephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static boolean isMobileEnabled(Context context) {
        return telephonyManager(context).isDataEnabled();
    }

    public static void setMobileDataEnabled(Context context, boolean enabled) {
        telephonyManager(context).setDataEnabled(enabled);
    }
}
