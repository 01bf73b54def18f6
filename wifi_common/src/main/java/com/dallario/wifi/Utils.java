/*
 * Shared helpers: string values kept in one private SharedPreferences file, an emptiness check,
 * and the mapping from a refused card-opening status to an error code and from error codes to
 * user-facing messages. getErrorCode feeds codeMessage: "0016" becomes 12 and gets its own
 * message, and any other status becomes 11.
 */
package com.dallario.wifi;

import android.content.Context;
import android.content.SharedPreferences;

public class Utils {
    private static final String PREFERENCES = "com.dallario.wifi";

    /**
     * 开卡被拒绝：终端代码无效（0016）
     */
    static final int CODE_TERM_CODE_REFUSED = 12;
    /**
     * 开卡被拒绝：其他原因
     */
    static final int CODE_OPEN_CARD_REFUSED = 11;

    /**
     * Returns null when the key was never saved or was removed by save(context, key, null).
     */
    public static String get(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * 值为null时删除该项
     */
    public static void save(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following get already sees the value.
        editor.apply();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * 把开卡失败的状态码转换为错误码
     */
    public static int getErrorCode(String statusCode) {
        if ("0016".equals(statusCode)) {
            return CODE_TERM_CODE_REFUSED;
        }
        // Every other status, null included, falls here.
        return CODE_OPEN_CARD_REFUSED;
    }

    public static String codeMessage(int code) {
        switch (code) {
            case 1:
                return "无法连接服务器，请检查网络";
            case 2:
                return "移动数据网络未打开，无法开卡";
            case 3:
                return "移动数据网络连接超时";
            case 4:
                return "ChinaNet信号太弱或未能连接";
            case 5:
                return "正在连接中，请稍候";
            case 6:
                return "附近没有ChinaNet热点";
            case CODE_OPEN_CARD_REFUSED:
                return "开卡被拒绝";
            case CODE_TERM_CODE_REFUSED:
                return "终端代码无效，请重新连接";
            case 14:
                return "服务器响应超时";
            case 15:
                return "正在断开连接，请稍候";
            case 16:
                return "登录超时";
            case 17:
                return "飞行模式已打开，请先关闭飞行模式";
            case 18:
                return "未通过短信验证";
            case 19:
                return "再次登录失败，请稍后重试";
            case 20:
                return "当前Wifi已经可以上网";
            case 50:
                return "登录失败";
            // Codes without a case, such as 7 to 10 and 13, land here.
            default:
                return "未知错误";
        }
    }
}
