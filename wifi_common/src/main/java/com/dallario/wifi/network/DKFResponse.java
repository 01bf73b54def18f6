/*
 * Parses a server reply into a JSON object and exposes its fields through getters that fall back
 * to defaults when a field is missing. Building it has a side effect: a termCode or tunnelData
 * present in the reply is written into the StateCache, so requests built afterwards carry the new
 * values.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DKF服务器的JSON应答；应答中的termCode和tunnelData写入StateCache
 */
public class DKFResponse {
    private JSONObject json;

    public DKFResponse(String responseString, StateCache cache) {
        try {
            json = new JSONObject(responseString);
        } catch (JSONException | NullPointerException e) {
            json = new JSONObject();
            return;
        }
        // Only keys present in the reply are copied; a reply without them keeps the values already
        // cached.
        if (json.has("termCode")) {
            cache.setTermCode(json.optString("termCode"));
        }
        if (json.has("tunnelData")) {
            cache.setTunnelData(json.optString("tunnelData"));
        }
    }

    public boolean isSuccess() {
        // A missing or non-boolean success field counts as failure.
        return json.optBoolean("success", false);
    }

    public String getStatusCode() {
        // Returns an empty string, not null, when there is no statusCode; Utils.getErrorCode maps
        // that to the general refusal code.
        return json.optString("statusCode");
    }

    public String getStatusMessage() {
        return json.optString("statusMessage", "服务器应答无效");
    }

    public String getCardCode() {
        // Getters with a null fallback return null when the key is absent, so an absent value can
        // be told from an empty one.
        return json.optString("cardCode", null);
    }

    public String getAccountCardCode() {
        return json.optString("accountCardCode", null);
    }

    public String getAccountCardPwd() {
        return json.optString("accountCardPwd", null);
    }

    public int getCardType() {
        // Missing or non-numeric values give 0.
        return json.optInt("cardType");
    }

    /**
     * 分钟
     */
    public int getAccountTime() {
        return json.optInt("accountTime");
    }

    public String getCardOrderId() {
        return json.optString("cardOrderId", null);
    }

    public String getWkProcessId() {
        return json.optString("wkProcessId", null);
    }

    public String getAppId() {
        return json.optString("appId", null);
    }

    /**
     * 心跳间隔（分钟），应答中没有时为StateCache的默认值20
     */
    public int getHeartbeatF() {
        return json.optInt("heartbeatF", 20);
    }

    /**
     * yyyy-MM-dd kk:mm:ss
     */
    public String getAccountValidTime() {
        return json.optString("accountValidTime", null);
    }

    public String getAdCode() {
        return json.optString("adCode", null);
    }

    public String getAdUrl() {
        return json.optString("adUrl", null);
    }

    public String getClickUrl() {
        return json.optString("clickUrl", null);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
