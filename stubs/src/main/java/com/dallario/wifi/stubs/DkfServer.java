/*
 * Stand-in for the DKF servers (card manager, activate, heartbeat, ads and the white-list server) and for the
 * ChinaNet portal with the outside web behind it. Not the real servers: one in-process HTTP server on a main port,
 * the same handlers on 8880 for the white-list server, state kept in memory and worked out from the requests.
 * The package order is billing: it answers unpaid unless a test's own call to setPaid(true) says otherwise.
 */
package com.dallario.wifi.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class DkfServer {
    public static final int WHITE_PORT = 8880;
    /** The DES key that the SDK's DES class holds too: portal accounts travel encrypted with it. */
    private static final byte[] DES_KEY = "Dkf8Wifi".getBytes(StandardCharsets.US_ASCII);

    private final HttpServer main;
    private final HttpServer white;
    private final SecureRandom random = new SecureRandom();
    private final byte[] adImage;
    private volatile boolean mainDown;
    private volatile boolean paid;
    private volatile boolean portalRefusing;
    private int serial;

    private final Map<String, String> smsInbox = new ConcurrentHashMap<>();
    private final Set<String> members = new HashSet<>();
    private final Set<String> ordered = new HashSet<>();
    private final Set<String> termCodes = new HashSet<>();
    private final Set<String> onlineCards = new HashSet<>();
    private final Map<String, String> portalAccounts = new HashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new ConcurrentHashMap<>();
    private volatile String portalLoggedIn;

    /**
     * @param port      the main port, 0 for a free one
     * @param openWhite whether the white-list server listens on 8880
     */
    public DkfServer(int port, boolean openWhite) throws IOException {
        adImage = solidPng(new Color(0x1E, 0x88, 0xE5));
        main = start(port, true);
        white = openWhite ? start(WHITE_PORT, false) : null;
    }

    private HttpServer start(int port, boolean isMain) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, isMain));
        server.start();
        return server;
    }

    public int getPort() {
        return main.getAddress().getPort();
    }

    public void stop() {
        main.stop(0);
        if (white != null) {
            white.stop(0);
        }
    }

    /** Makes the main port's DKF paths answer 503 (the white-list port keeps working). */
    public void setMainDown(boolean down) {
        mainDown = down;
    }

    /** Makes the portal refuse every login (code 100) and logout (code 255). */
    public void setPortalRefusing(boolean refusing) {
        portalRefusing = refusing;
    }

    /** Billing: only a test's own call may set this. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The last SMS code sent to a phone: the phone's inbox. */
    public String getLastSmsCode(String phone) {
        return smsInbox.get(phone);
    }

    /** The form fields of every DKF request received at a path, oldest first. */
    public synchronized List<Map<String, String>> requests(String path) {
        return new ArrayList<>(requests.getOrDefault(path, new ArrayList<>()));
    }

    public boolean isPortalLoggedIn() {
        return portalLoggedIn != null;
    }

    /** The settings (Utils.save keys) that point the SDK at this server. */
    public Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        String mainAddress = "127.0.0.1:" + getPort();
        for (String key : new String[] {"activate_server", "card_manager_server", "heartbeat_server", "ad_server"}) {
            settings.put("com.dallario.wifi." + key, mainAddress);
        }
        settings.put("com.dallario.wifi.activate_server_white", "127.0.0.1:" + WHITE_PORT);
        settings.put("com.dallario.wifi.card_manager_server_white", "127.0.0.1:" + WHITE_PORT);
        settings.put("com.dallario.wifi.ping_server", "127.0.0.1");
        settings.put("com.dallario.wifi.ping_white_name_server", "127.0.0.1");
        settings.put("com.dallario.wifi.redirect_name_server", "http://" + mainAddress + "/");
        settings.put("com.dallario.wifi.portal_server", "http://" + mainAddress);
        return settings;
    }

    private void handle(HttpExchange exchange, boolean isMain) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                handlePortalOrAd(exchange, path);
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if ("/portal/login".equals(path)) {
                reply(exchange, 200, "text/html", portalLogin(form));
                return;
            }
            if (isMain && mainDown) {
                reply(exchange, 503, "text/plain", "service unavailable");
                return;
            }
            String json;
            synchronized (this) {
                requests.computeIfAbsent(path, p -> new ArrayList<>()).add(form);
                json = dkf(path, form);
            }
            if (json == null) {
                reply(exchange, 404, "text/plain", "not found");
            } else {
                reply(exchange, 200, "application/json", json);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    private String dkf(String path, Map<String, String> form) {
        String member = form.get("memberId");
        switch (path) {
            case "/account/sms": {
                String code = String.format("%06d", random.nextInt(1000000));
                String phone = form.get("phoneNumber");
                smsInbox.put(phone, code);
                System.out.println("SMS to " + phone + ": " + code);
                return ok("cardCode", code);
            }
            case "/account/register":
                if (!members.add(member)) {
                    return fail("0006", "该会员已注册");
                }
                return ok();
            case "/account/order":
                if (!paid) {
                    return fail("0011", "尚未付款，订购失败");
                }
                if (!members.contains(member)) {
                    return fail("0007", "会员尚未注册");
                }
                if (!ordered.add(member)) {
                    return fail("0008", "已经订购过套餐");
                }
                return ok();
            case "/account/open":
                return openCard(form, member);
            case "/account/status": {
                String card = form.get("cardCode");
                if ("1".equals(form.get("status"))) {
                    onlineCards.add(card);
                    return ok();
                }
                if (!onlineCards.remove(card)) {
                    return fail("0018", "该卡已经下线");
                }
                return ok();
            }
            case "/account/heartbeat":
                if (onlineCards.contains(form.get("cardCode"))) {
                    return ok();
                }
                return json(true, "0015", "该卡已下线，停止心跳");
            case "/ad/order": {
                String adCode = "AD" + (++serial);
                String base = "http://127.0.0.1:" + getPort() + "/ad/" + adCode;
                return ok("adCode", adCode, "adUrl", base + ".png", "clickUrl", base + "/click");
            }
            case "/ad/payback":
                return ok();
            default:
                return null;
        }
    }

    private String openCard(Map<String, String> form, String member) {
        String termCode = form.get("termCode");
        if (termCode != null && !termCodes.contains(termCode)) {
            return fail("0016", "终端代码无效");
        }
        int type = Integer.parseInt(form.getOrDefault("openCardType", "1"));
        if (type == 2 && !ordered.contains(member)) {
            return fail("0009", "尚未订购包时套餐");
        }
        int n = ++serial;
        String account = "ct" + String.format("%08d", random.nextInt(100000000));
        String password = String.format("%06d", random.nextInt(1000000));
        portalAccounts.put(account, password);
        List<Object> fields = new ArrayList<>(List.of("cardCode", "C" + n, "accountCardCode", des(account),
                "accountCardPwd", des(password), "cardType", type, "accountTime", 60, "cardOrderId", "O" + n,
                "wkProcessId", "W" + n, "appId", "APP" + n));
        if (termCode == null) {
            termCode = "T" + n;
            termCodes.add(termCode);
            fields.addAll(List.of("termCode", termCode));
        }
        if (type == 2) {
            String validTime = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss")
                    .format(new Date(System.currentTimeMillis() + 60 * 60 * 1000L));
            fields.addAll(List.of("accountValidTime", validTime, "heartbeatF", 1));
        }
        return ok(fields.toArray());
    }

    private String portalLogin(Map<String, String> form) {
        String account = form.get("UserName");
        String password = form.get("Password");
        synchronized (this) {
            if (!portalRefusing && account != null && password != null && password.equals(portalAccounts.get(account))) {
                // The login is one field shared by every caller, not kept per client as a real
                // captive portal keeps it, so one successful login opens the outside web for all
                // requests.
                portalLoggedIn = account;
                // The reply puts ResponseCode and LogoffURL straight in the body, without the
                // WISPAccessGatewayParam wrapper and message type that a WISPr gateway's
                // authentication reply uses.
                return "<html><body><ResponseCode>50</ResponseCode><LogoffURL>http://127.0.0.1:" + getPort()
                        + "/portal/logout</LogoffURL></body></html>";
            }
        }
        return "<html><body><ResponseCode>100</ResponseCode></body></html>";
    }

    private void handlePortalOrAd(HttpExchange exchange, String path) throws IOException {
        String base = "http://127.0.0.1:" + getPort();
        if (path.startsWith("/ad/") && path.endsWith(".png")) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, adImage.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(adImage);
            }
        } else if (path.startsWith("/ad/")) {
            reply(exchange, 200, "text/html", "<html><body>ad</body></html>");
        } else if ("/portal".equals(path)) {
            // The gateway block here carries only a login URL, whereas a WISPr gateway's redirect
            // message also carries a message type, a response code, an access procedure and
            // location details beside it.
            reply(exchange, 200, "text/html", "<html><body><!--<WISPAccessGatewayParam><LoginURL>" + base
                    + "/portal/login</LoginURL></WISPAccessGatewayParam>--></body></html>");
        } else if ("/portal/logout".equals(path) && portalRefusing) {
            reply(exchange, 200, "text/html", "<html><body><ResponseCode>255</ResponseCode></body></html>");
        } else if ("/portal/logout".equals(path)) {
            // Logout clears the shared login without checking which account or client asks for it.
            portalLoggedIn = null;
            reply(exchange, 200, "text/html", "<html><body><ResponseCode>150</ResponseCode></body></html>");
        } else if (portalLoggedIn != null) {
            // Once logged in, every other GET path gets this same fixed page, so the whole outside
            // web is a single page here.
            reply(exchange, 200, "text/html", "<html><head><title>baidu</title></head><body>www.baidu.com</body></html>");
        } else {
            reply(exchange, 200, "text/html", "<html><head><meta http-equiv=\"Refresh\" content=\"0;url=" + base
                    + "/portal\"></head><body><a href=\"" + base + "/portal\">ChinaNet</a></body></html>");
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String ok(Object... fields) {
        return json(true, "0000", "成功", fields);
    }

    private static String fail(String statusCode, String message) {
        return json(false, statusCode, message);
    }

    private static String json(boolean success, String statusCode, String message, Object... fields) {
        StringBuilder json = new StringBuilder("{\"success\":").append(success)
                .append(",\"statusCode\":").append(quote(statusCode))
                .append(",\"statusMessage\":").append(quote(message));
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1];
            json.append(',').append(quote((String) fields[i])).append(':')
                    .append(value instanceof String ? quote((String) value) : String.valueOf(value));
        }
        return json.append('}').toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String des(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain placeholder ad: one solid colour, 320x50. */
    private static byte[] solidPng(Color color) throws IOException {
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 50; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Starts the stand-in alone (main port from the first argument, else a free one) and prints its settings. */
    public static void main(String[] args) throws IOException {
        DkfServer server = new DkfServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, true);
        System.out.println("DkfServer listening on 127.0.0.1:" + server.getPort() + " and 127.0.0.1:" + WHITE_PORT);
        server.settings().forEach((key, value) -> System.out.println(key + " = " + value));
    }
}
