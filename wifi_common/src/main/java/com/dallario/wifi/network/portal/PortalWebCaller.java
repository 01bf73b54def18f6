/*
 * Logs a device into a captive Wi-Fi portal with an account code and password, and logs it out
 * again, reporting the outcome as status codes. A single shared instance keeps the discovered
 * login and logout URLs, the last portal response codes and the account that last logged in
 * successfully. loginPortal first probes an outside page; if the body shows a portal page instead,
 * it follows a Refresh link and pulls the login URL from a LoginURL tag or a ct10000 link, then
 * posts credentials through loginWithRetry and login. The URLs found are saved through Utils so
 * init can restore them later. Call init before use so saving has a context to fall back on.
 */
package com.dallario.wifi.network.portal;

import android.content.Context;

import com.dallario.wifi.DES;
import com.dallario.wifi.IChinaNetWifiCallback;
import com.dallario.wifi.IConstants;
import com.dallario.wifi.ILogger;
import com.dallario.wifi.PingUtil;
import com.dallario.wifi.Utils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class PortalWebCaller implements IConstants {
    /**
     * Both URLs are updated only through setLoginUrl and setLogoutUrl, which also persist them
     * under fixed keys; logoutUrl is read by logoutPortal and loginUrl by loginWithRetry.
     */
    private String loginUrl;
    private String logoutUrl;
    private static PortalWebCaller instance = new PortalWebCaller();

    /**
     * Holds the text of the last ResponseCode returned by login; it starts as an empty string, so
     * reading it before any login attempt yields "" rather than null.
     */
    private String loginCode = "";
    private String logoutCode;
    /**
     * Assigned only when loginWithRetry succeeds; loginPortal compares it with the incoming
     * account to skip a repeat login.
     */
    private String currentAccountCode;
    private ILogger logger;
    private Context context;

    private void log(String info) {
        if (null != logger)
            logger.log(info);
    }

    /**
     * @param logger the logger to set
     */
    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    private PortalWebCaller() {

    }

    public static PortalWebCaller getInstance() {
        return instance;
    }

    /**
     * 保存context，并恢复上次保存的登录和注销地址
     */
    public void init(Context context) {
        this.context = context;
        loginUrl = Utils.get(context, "com.dallario.wifi.portal_login_url");
        logoutUrl = Utils.get(context, "com.dallario.wifi.portal_logout_url");
    }

    void setLoginUrl(Context context, String url) {
        loginUrl = url;
        save(context, "com.dallario.wifi.portal_login_url", url);
    }

    void setLogoutUrl(Context context, String url) {
        logoutUrl = url;
        save(context, "com.dallario.wifi.portal_logout_url", url);
    }

    private void save(Context context, String key, String url) {
        // Prefers the caller's context and falls back to the one stored by init; with neither, the
        // URL stays in memory only and is lost on restart.
        Context known = context != null ? context : this.context;
        if (known != null) {
            Utils.save(known, key, url);
        }
    }

    public String getLoginCode() {
        return loginCode;
    }

    public String getLogoutCode() {
        return logoutCode;
    }

    /**
     * 该帐号已登录且pingNetUrl可达时返回2（已经在线），否则同五个参数的loginPortal
     */
    public synchronized int loginPortal(Context context, String url, IChinaNetWifiCallback callback,
            String accountCode, String accountPassword, String pingNetUrl) {
        // Returns 2 only when this account was the last one logged in and the ping target answers;
        // if either check fails, the full five-argument flow runs and can still return 1.
        if (null != currentAccountCode && currentAccountCode.equals(accountCode) && PingUtil.isReachable(pingNetUrl)) {
            return 2;
        }
        return loginPortal(context, url, callback, accountCode, accountPassword);
    }

    public synchronized int loginPortal(Context context, String url,
            IChinaNetWifiCallback callback, String accountCode, String accountPassword) {
        // Empty credentials return 0 before any request or progress callback, and the stored login
        // URL is left untouched.
        if (Utils.isEmpty(accountCode) || Utils.isEmpty(accountPassword)) {
            return 0;
        }

        callback.onConnectProgress(70, "尝试连接网络");
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("User-Agent", "CDMA+WLAN");
        // Each call builds a fresh client, so no cookies or connections are carried over from
        // earlier calls.
        HttpClient httpClient = Caller.getNewHttpClient();
        httpClient.getParams().setParameter("http.connection.timeout", 3000);// 设置连接超时
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15 * 1000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15 * 1000);
        try {
            // 访问一次百度
            log("try to connect baidu");
            HttpResponse response = httpClient.execute(httpGet);
            int returnCode = response.getStatusLine().getStatusCode();
            log("connect baidu, response code = " + returnCode);
            if (returnCode == HttpStatus.SC_OK) {
                String firstResponse = EntityUtils.toString(response.getEntity());
                // Removing newlines and tabs lets the single-line patterns below match anywhere in
                // the body, since their dot does not cross line breaks.
                firstResponse = firstResponse.replaceAll("\n", "").replaceAll("\t", "");
                log("first access baidu return: " + firstResponse);
                // A body containing "baidu" means the probe reached the real page, so the device
                // already has outside access and 1 is returned even if the extra login attempt
                // fails.
                if (firstResponse.contains("baidu")) {// 可以访问外网
                    log("access baidu success");
                    // 已经用该账号登录过
                    if (null != currentAccountCode && currentAccountCode.equals(accountCode)) {
                        return 1;
                    }

                    if (null != loginUrl) {
                        loginWithRetry(context, accountCode, accountPassword);
                    }
                    return 1;
                } else {
                    callback.onConnectProgress(80, "获取登录url");
                    // 匹配符合条件的url，提取后半段url链接
                    Pattern pattern = Pattern.compile("(.*Refresh.*)(<a href=\")(.*)(\">)(.*)");
                    Matcher matcher = pattern.matcher(firstResponse);
                    if (matcher.find()) {
                        MatchResult result = matcher.toMatchResult();
                        String finalLoginUrl = result.group(3);
                        log("get redirect url: " + finalLoginUrl);
                        // 第二次访问，重定向的url
                        httpGet.setURI(URI.create(finalLoginUrl));
                        httpGet.addHeader("User-Agent", "CDMA+WLAN");
                        response = httpClient.execute(httpGet);
                        log("response getStatusCode: "
                                + response.getStatusLine().getStatusCode());
                        // A non-200 reply here returns 0 at once and, unlike a failed probe,
                        // leaves the stored login URL as it was.
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            log("get redirect content failed " + firstResponse);
                            return 0;
                        }
                        firstResponse = EntityUtils.toString(response.getEntity());
                        log("get redirect content: " + firstResponse);
                    }
                    // Group 3 is the text between the LoginURL tags; it replaces and persists the
                    // login URL before any credentials are sent.
                    pattern = Pattern.compile("(.*)(<LoginURL>)(.*)(</LoginURL>)(.*)");
                    matcher = pattern.matcher(firstResponse);
                    // 存在登录Url，直接从返回字符串中提取
                    if (matcher.find()) {
                        callback.onConnectProgress(90, "登录服务器");
                        MatchResult infoResult = matcher.toMatchResult();
                        String lastLoginUrl = infoResult.group(3);
                        setLoginUrl(context, lastLoginUrl);
                        log("get last login url: " + lastLoginUrl);
                    } else {
                        pattern = Pattern.compile("(ct10000.*)");
                        matcher = pattern.matcher(firstResponse);
                        if (matcher.find()) {
                            int ct = firstResponse.indexOf("ct10000");
                            if (ct == -1) {
                                log("get login url error ");
                                return 0;
                            }

                            String beforeString = firstResponse.substring(0, ct);
                            String endString = firstResponse.substring(ct, firstResponse.length());
                            String beforeTmp = beforeString.substring(
                                    beforeString.lastIndexOf("=") + 1, beforeString.length());
                            if (beforeTmp.startsWith("\"") || beforeTmp.startsWith("'")) { // 去除开头的"或'
                                beforeTmp = beforeTmp.substring(1);
                            }
                            String endTmp = endString.split("\"")[0];
                            if (endTmp.indexOf("'") != -1) // 去除末尾的"或'
                            {
                                endTmp = endTmp.split("'")[0];
                            }
                            String lastLoginUrl = beforeTmp + endTmp;
                            setLoginUrl(context, lastLoginUrl);
                            log("get last login url: " + lastLoginUrl);
                        } else {
                            return 0;
                        }
                    }
                    // Reaching here means a login URL was just set, so the result depends only on
                    // whether one of up to three posts succeeds.
                    if (null != loginUrl) {
                        if (loginWithRetry(context, accountCode, accountPassword))
                            return 1;
                    }
                    return 0;
                }
            } else {
                log("server response error, return code = " + returnCode);
            }
        } catch (Exception e) {
            log(e.toString());
            if (e.toString().length() > 0
                    && (e.toString().toLowerCase().indexOf("unable to resolve host") > -1
                    || e.toString().toLowerCase().indexOf("refused") > -1 || e
                    .toString().toLowerCase().indexOf("timed out") > -1)) {
                return 3;
            }
        }
        // Reached after a non-200 probe or an unclassified exception; the login URL is cleared
        // both in memory and in storage.
        setLoginUrl(context, null);
        return 0;
    }

    /**
     * Tries login with the current loginUrl up to three times and stops at the first success; with
     * three failures, currentAccountCode keeps its old value.
     */
    private boolean loginWithRetry(Context context, String accountCode, String accountPassword) {
        boolean isLoggedIn = false;
        int count = 0;
        while (count < 3 && !isLoggedIn) {
            isLoggedIn = login(context, loginUrl, accountCode, accountPassword);
            ++count;
        }
        if (isLoggedIn) {
            currentAccountCode = accountCode;
        }
        return isLoggedIn;
    }

    public synchronized boolean logoutPortal(String accountCode, String accountPassword) {
        boolean canLogout = false;
        String finalUrl;
        // Without a LogoffURL captured by an earlier successful login, the built-in default logout
        // address is used.
        if (Utils.isEmpty(logoutUrl)) {
            finalUrl = "https://wlan.ct10000.com/portal2/ClientLogout.do";
        } else {
            finalUrl = logoutUrl;
        }
        // The credentials are only checked for emptiness; the logout request carries neither of
        // them.
        if (Utils.isEmpty(accountCode) || Utils.isEmpty(accountPassword)) {
            return false;
        } else {
            log("logout portal,url=" + finalUrl);
            HttpClient httpClient = Caller.getNewHttpClient();
            HttpGet httpGet = new HttpGet(finalUrl);
            httpGet.addHeader("User-Agent", "CDMA+WLAN");
            try {
                // 执行请求
                HttpResponse httpResponse = httpClient.execute(httpGet);
                // 获取响应实体
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                log("portal function logout return string: " + strResult);
                // Success requires a ResponseCode of exactly 150; any other code is still kept in
                // logoutCode, and an IOException leaves the previous logoutCode and returns false.
                Pattern pattern = Pattern.compile("(.*)(<ResponseCode>)(.*)(</ResponseCode>)(.*)");
                Matcher matcher = pattern.matcher(strResult);
                if (matcher.find()) {
                    MatchResult res = matcher.toMatchResult();
                    logoutCode = res.group(3);
                    if ("150".equals(logoutCode))
                    {
                        canLogout = true;
                    }
                }
            } catch (IOException e) {
                log(e.toString());
            }

        }
        return canLogout;
    }

    /**
     * 登录地址与门户服务器（设置com.dallario.wifi.portal_server，默认https://wlan.ct10000.com）的协议、主机和端口相同时返回true
     */
    private boolean isPortalUrl(Context context, String urlString) {
        // A portal_server setting, when stored, replaces the default host used for the comparison.
        String portal = Utils.get(context != null ? context : this.context, "com.dallario.wifi.portal_server");
        URI portalUri = URI.create(Utils.isEmpty(portal) ? "https://wlan.ct10000.com" : portal);
        URI uri = URI.create(urlString);
        return portalUri.getScheme().equalsIgnoreCase(uri.getScheme()) && portalUri.getHost().equalsIgnoreCase(uri.getHost())
                && portalUri.getPort() == uri.getPort();
    }

    /**
     * 登陆接口
     * 
     * @param urlString
     *            登录的URL地址（动态获取）
     * @param userName
     *            登录帐号
     * @param userPwd
     *            登录密码
     * @return 如果成功返回true，否则返回false
     */
    boolean login(Context context, String urlString, String userName, String userPwd) {
        // 检查数据是否为空
        if (Utils.isEmpty(urlString) || Utils.isEmpty(userName) || Utils.isEmpty(userPwd)) {
            // Empty input fails without a request and without changing loginCode.
            return false;
        }
        // 帐号和密码只提交给门户服务器
        if (!isPortalUrl(context, urlString)) {
            log("login portal fail: not the portal server's url " + urlString);
            return false;
        }

        HttpClient httpClient = Caller.getNewHttpClient();
        HttpPost httpPost = new HttpPost(urlString);
        httpPost.addHeader("User-Agent", "CDMA+WLAN");
        // 建立一个NameValuePair数组，用于存储欲传送的参数
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Both values pass through DES.decrypt before posting, so callers hand over the form that
        // method turns back into plain text.
        params.add(new BasicNameValuePair("UserName", DES.decrypt(userName)));
        params.add(new BasicNameValuePair("Password", DES.decrypt(userPwd)));
        params.add(new BasicNameValuePair("button", "Login"));
        params.add(new BasicNameValuePair("FNAME", "0"));
        params.add(new BasicNameValuePair("bVersion", "1.2.2"));
        params.add(new BasicNameValuePair("OriginatingServer", "http://www.baidu.com"));
        try {
            // 添加请求参数到请求对象
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // 执行请求
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // 获取响应实体
            String strResult = EntityUtils.toString(httpResponse.getEntity());
            // Only the password is masked in this log line; the account code is logged as it was
            // passed in.
            log("portal function login url: " + urlString + "; login accountCode: "
                    + userName + "; login password: ******"
                    + "; return string: " + strResult);
            // 如果响应实体不为空
            if (strResult != null) {
                Pattern pattern = Pattern.compile("(.*)(<ResponseCode>)(.*)(</ResponseCode>)(.*)");
                Matcher matcher = pattern.matcher(strResult);
                if (matcher.find()) {
                    MatchResult res = matcher.toMatchResult();
                    // Any ResponseCode found is kept, so after a rejected login getLoginCode shows
                    // the portal's failure code.
                    loginCode = res.group(3);
                    // 50表示登陆成功
                    if ("50".equals(loginCode)) {
                        // The LogoffURL, when present, is persisted for logoutPortal; without it,
                        // the previous logout URL stays in place.
                        pattern = Pattern.compile("(.*)(<LogoffURL>)(.*)(</LogoffURL>)(.*)");
                        matcher = pattern.matcher(strResult);
                        // 有logoff的信息字段，先提取出来logoff的验证地址
                        if (matcher.find()) {
                            res = matcher.toMatchResult();
                            String lastLogoutUrl = res.group(3);
                            setLogoutUrl(context, lastLogoutUrl);
                        }
                        return true;
                    } else {
                        log("login portal fail: auth fail, accountcode or password is wrong ");
                    }
                } else {
                    log("login portal fail: cannot find ResponseCode ");
                }
            } else {
                log("login portal fail: the server return null ");
            }
        } catch (Exception e) {
            log(e.toString());
        }
        return false;
    }
}
