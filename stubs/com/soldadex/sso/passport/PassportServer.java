/*
 * STAND-IN for the SSO passport server, a sign-in service that can't be had here. It answers, from memory,
 * only the calls this library makes under /passport/api/, on 127.0.0.1 at the port it is started with.
 * GET xlogin?...&user=NAME stands in for the login form. Signatures are not checked.
 * Run: java com.soldadex.sso.passport.PassportServer [port (0 = any free one)] [token lifetime in seconds]
 */
package com.soldadex.sso.passport;

import com.alibaba.fastjson.JSONObject;
import com.soldadex.sso.client.support.IoUtil;
import com.soldadex.sso.client.support.MapUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PassportServer implements HttpHandler {

    private static class Grant {
        String user, appKey, redirectUrl, refreshToken;
        long expires;
    }

    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> localUserIds = new ConcurrentHashMap<>();
    private final long tokenMillis;

    private PassportServer(int tokenSeconds) {
        tokenMillis = tokenSeconds * 1000L;
    }

    /** starts the stand-in on 127.0.0.1 and returns its port */
    public static int start(int port, int tokenSeconds) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/passport/api/", new PassportServer(tokenSeconds));
        server.start();
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? Integer.parseInt(args[1]) : 3600);
        System.out.println("SSO passport stand-in: http://127.0.0.1:" + port);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = fields(exchange);
        String token = fields.containsKey("token") ? fields.get("token") : fields.getOrDefault("accessToken", "");
        Grant grant = tokens.get(token);
        Object answer;
        switch (exchange.getRequestURI().getPath().substring("/passport/api/".length())) {
            case "xlogin":
                String user = fields.get("user");
                if (user == null) {
                    reply(exchange, 400, fail("1", "user is required"));
                    return;
                }
                String code = UUID.randomUUID().toString();
                codes.put(code, user);
                String target = fields.get("redirectUrl");
                exchange.getResponseHeaders().set("Location",
                        target + (target.contains("?") ? "&" : "?") + "code=" + code + "&status=" + fields.get("status"));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            case "getToken":
                user = codes.remove(fields.getOrDefault("code", ""));
                String redirectUrl = fields.get("redirectUrl");
                answer = user == null ? fail("1", "invalid code")
                        : issue(user, fields.get("clientId"), redirectUrl == null ? null : URLDecoder.decode(redirectUrl, "UTF-8"));
                break;
            case "checkToken":
                answer = grant == null ? fail("1", "unknown token")
                        : grant.expires <= System.currentTimeMillis() ? fail("1000", "token expired") : ok(token, grant);
                break;
            case "refreshToken":
                if (grant == null || !grant.refreshToken.equals(fields.get("refreshToken"))) {
                    answer = fail("1", "invalid refresh token");
                } else {
                    tokens.remove(token);
                    answer = issue(grant.user, grant.appKey, grant.redirectUrl);
                }
                break;
            case "logout":
                answer = grant == null || tokens.remove(token) == null ? error() : new JSONObject();
                break;
            case "save_user_third.json":
                answer = grant == null ? error() : new JSONObject();
                if (grant != null) {
                    localUserIds.put(grant.user, fields.get("local_user_id"));
                }
                break;
            case "logout_by_token.json":
                answer = grant == null ? error() : new JSONObject();
                if (grant != null) {
                    localUserIds.remove(grant.user);
                }
                break;
            case "getUser":
                answer = grant == null ? fail("1", "unknown token")
                        : ok(new JSONObject(MapUtil.stringObjectMap("userId", fields.get("userId"), "userName", grant.user)));
                break;
            default:
                answer = fail("404", "no such call");
        }
        reply(exchange, 200, answer);
    }

    private JSONObject issue(String user, String appKey, String redirectUrl) {
        Grant grant = new Grant();
        grant.user = user;
        grant.appKey = appKey;
        grant.redirectUrl = redirectUrl;
        grant.refreshToken = UUID.randomUUID().toString();
        grant.expires = System.currentTimeMillis() + tokenMillis;
        String token = UUID.randomUUID().toString();
        tokens.put(token, grant);
        return ok(token, grant);
    }

    private JSONObject ok(String token, Grant grant) {
        return ok(new JSONObject(MapUtil.stringObjectMap("access_token", token, "refresh_token", grant.refreshToken,
                "app_key", grant.appKey, "userName", grant.user, "userId", localUserIds.getOrDefault(grant.user, ""),
                "redirect_url", grant.redirectUrl)));
    }

    private static JSONObject ok(JSONObject data) {
        return new JSONObject(MapUtil.stringObjectMap("code", "0", "data", data));
    }

    private static JSONObject fail(String code, String message) {
        return new JSONObject(MapUtil.stringObjectMap("code", code, "message", message));
    }

    private static JSONObject error() {
        return new JSONObject(MapUtil.stringObjectMap("error", "unknown token"));
    }

    /** the query's and the form body's fields */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            IoUtil.write(in, body);
        }
        Map<String, String> fields = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                fields.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
