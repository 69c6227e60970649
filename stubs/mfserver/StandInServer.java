/*
 * Stand-in for the SDK's own server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver, on localhost at the port that the library's mf_server setting names,
 * started by the tests. It checks each request's signature with the app key it was started with,
 * gives each device a user id and each login a token, makes orders tied to a user, a product and a
 * channel, notifies each order once, and serves the pay-center and MOL pages.
 */
package mfserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class StandInServer {
    public static final int PORT = 18765;
    private static final int SUCCESS = 10770;

    private final String appKey;
    public String verifyMode = "on";
    public String verifyVersion = "";
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** order id -> user, product, channel, notified */
    private final Map<String, String[]> orders = new HashMap<>();
    private HttpServer http;

    public StandInServer(String appKey) {
        this.appKey = appKey;
    }

    /** Starts serving; a stopped server starts again with what it knew. */
    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean page = exchange.getRequestMethod().equals("GET");
        String query = page ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        String body;
        synchronized (this) {
            body = answer(exchange.getRequestURI().getPath(), params);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(page && body.startsWith("{") ? 403 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String answer(String path, Map<String, String> params) {
        if (path.equals("/config")) {
            return reply(SUCCESS, "ok", "{\"verify_mode\":\"" + verifyMode + "\",\"verify_version\":\"" + verifyVersion + "\"}");
        }
        if (!sign(params).equals(params.get("signature"))) {
            return reply(10401, "Bad signature", null);
        }
        switch (path) {
            case "/login":
                String user = users.computeIfAbsent(params.get("dv_id"), device -> "u" + (users.size() + 1));
                String token = UUID.randomUUID().toString();
                tokens.put(user, token);
                return reply(SUCCESS, "ok", "{\"uuid\":\"" + user + "\",\"token\":\"" + token + "\"}");
            case "/notify/onestore":
            case "/notify/googleplay":
                // The store signs its purchase JSON (the store stand-ins: the hex of its hash code).
                String purchase = params.get("purchase_data");
                String[] order = orders.get(params.get("payload"));
                String productId = JSONObject.parseObject(purchase).getString("productId");
                if (!Integer.toHexString(purchase.hashCode()).equals(params.get("purchase_signature"))
                        || order == null || !order[1].equals(productId) || !path.endsWith(order[2]) || order[3] != null) {
                    return "refused";
                }
                order[3] = "notified";
                return "ok";
            case "/log":
                return reply(SUCCESS, "logged", null);
        }
        String user = params.get("uuid");
        if (tokens.get(user) == null || !tokens.get(user).equals(params.get("token"))) {
            return reply(10402, "Bad token", null);
        }
        String orderId = "o" + (orders.size() + 1);
        String productId = params.get("product_id");
        switch (path) {
            case "/order":
                orders.put(orderId, new String[]{user, productId, params.get("channel").toLowerCase(), null});
                return reply(SUCCESS, "ok", "{\"order_id\":\"" + orderId + "\"}");
            case "/paycenter":
                orders.put(orderId, new String[]{user, productId, "onestore", null});
                return "<html><body><h3>" + productId + "</h3>"
                        + "<button onclick=\"Morefun.onCallOneStore('" + orderId + "')\">OneStore</button>"
                        + "<button onclick=\"Morefun.onCallGooglePay('')\">Google Play</button>"
                        + "<button onclick=\"Morefun.onPayError('')\">Fail</button>"
                        + "<button onclick=\"Morefun.onClose('')\">Close</button></body></html>";
            case "/mol":
                return "<html><body><h3>MOL</h3>"
                        + "<button onclick=\"Morefun.onPayError('')\">Fail</button>"
                        + "<button onclick=\"Morefun.onClose('')\">Close</button></body></html>";
            default:
                return reply(10404, "Unknown path", null);
        }
    }

    private static String reply(int messageCode, String message, String data) {
        return "{\"messageCode\":" + messageCode + ",\"message\":\"" + message + "\",\"data\":" + data + "}";
    }

    private String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(params).forEach((key, value) -> {
            if (!key.equals("signature")) {
                text.append(key).append('=').append(value).append('&');
            }
        });
        text.append("key=").append(appKey);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
