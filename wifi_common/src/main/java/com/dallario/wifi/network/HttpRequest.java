/*
 * Collects one form-encoded POST for a DKF server: a host:port address, a path, and ordered
 * name-value fields. The constructor adds the common fields from the cache, subclasses append
 * their own with put, and NetworkTask later reads getUrl and getBody to send it.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 发往DKF服务器的请求：地址（host:port）、路径和表单字段
 */
public class HttpRequest {
    private final String address;
    private final String path;
    /**
     * Insertion order is kept, so the body lists the common fields first, then the subclass
     * fields. Putting a name again replaces its value but keeps its first position.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    /**
     * 每个DKF请求都带上应用、终端和会员的公共字段
     */
    protected HttpRequest(StateCache cache, String address, String path) {
        this.address = address;
        this.path = path;
        put("companyCode", cache.getCompanyCode());
        put("applicationCode", cache.getApplicationCode());
        put("clientSecret", cache.getClientSecret());
        put("termCode", cache.getTermCode());
        put("imei", cache.getImei());
        put("imsi", cache.getImsi());
        put("mac", cache.getMacAddress());
        put("phoneNumber", cache.getPhoneNumber());
        put("memberId", cache.getOpenCardMemberId());
    }

    /**
     * 值为null的字段不发送
     */
    protected void put(String name, Object value) {
        if (value != null) {
            // Values become text through String.valueOf: 42L gives "42" and true gives "true".
            fields.put(name, String.valueOf(value));
        }
    }

    public String getUrl() {
        return "http://" + address + path;
    }

    public String getBody() {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Names and values are URL-encoded as UTF-8 and joined with '&', so the value "a
                // b&c" becomes "a+b%26c".
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the platform, so this cannot happen.
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
