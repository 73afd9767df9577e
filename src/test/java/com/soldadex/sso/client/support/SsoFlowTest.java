/*
 * Runs the library's login, authorize, redirect, token check and logout handling with Spring mock
 * requests, against a PassportServer started on a free loopback port. start builds one support,
 * config, API and RecordingClientService, and every test shares them. The helpers reproduce a
 * browser round trip. handleSsoLoginRequest answers with a login URL, the test calls that URL over
 * HTTP with a user name, and the 302 Location becomes a request that carries the code in the same
 * session. The server keeps bindings and tokens across tests, and each test logs in a different
 * user so that no test sees another's state.
 */
package com.soldadex.sso.client.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cloudcache.client.cluster.base.CloudCacheClientBean;
import com.soldadex.sso.client.api.AccountDto;
import com.soldadex.sso.client.api.AnxlSsoApi;
import com.soldadex.sso.client.api.AnxlSsoApiImpl;
import com.soldadex.sso.client.api.Token;
import com.soldadex.sso.client.conf.AnxlSsoServerConfig;
import com.soldadex.sso.client.service.SharedAnxlSsoClientService;
import com.soldadex.sso.passport.PassportServer;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** The server-side jobs through the library's own classes, against the passport stand-in on a free loopback port. */
class SsoFlowTest {

    /**
     * Records only the latest outcome in a field. Each callback overwrites it, so a test must read
     * it right after the call that triggers it.
     */
    public static class RecordingClientService extends SharedAnxlSsoClientService {
        String outcome;

        @Override
        public void loginSuccess(String localUserId, HttpServletRequest request, HttpServletResponse response) {
            outcome = "login " + localUserId;
        }

        @Override
        public void notBindLocalUser(Token token, HttpServletRequest request, HttpServletResponse response) {
            outcome = "not bound";
        }
    }

    /**
     * These four fields are set once in start and shared by every test.
     */
    static AnxlSsoSupport support;
    static AnxlSsoServerConfig config;
    static AnxlSsoApi api;
    static RecordingClientService service;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 makes the server take any free port, which start returns. Tokens from this server
        // live an hour.
        support = newSupport(PassportServer.start(0, 3600));
        config = support.getAnxlSsoServerConfig();
        api = support.getAnxlSsoApi();
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(AnxlSsoServerConfig.class, () -> config);
        // The context gets the support's existing API object. The cast throws ClassCastException
        // unless that object is an AnxlSsoApiImpl.
        context.registerBean("anxlSsoApi", AnxlSsoApiImpl.class, () -> (AnxlSsoApiImpl) api);
        context.registerBean(RecordingClientService.class);
        context.refresh();
        service = context.getBean(RecordingClientService.class);
        // From here on, the support reports outcomes to the Spring-built service, which is what
        // service.outcome reads.
        support.setAnxlSsoClientService(service);
    }

    /**
     * Builds a separate config per call, so tests can talk to a second server. The app key "app"
     * shows up as clientId=app in the login URL.
     */
    static AnxlSsoSupport newSupport(int port) {
        AnxlSsoServerConfig serverConfig = new AnxlSsoServerConfig();
        serverConfig.setServerUrl("http://127.0.0.1:" + port);
        serverConfig.setAppKey("app");
        serverConfig.setAppSecret("secret");
        AnxlSsoSupport ssoSupport = new AnxlSsoSupport();
        ssoSupport.setAnxlSsoServerConfig(serverConfig);
        return ssoSupport;
    }

    /** asks for a page, logs the user in at the stand-in, and gives the request that comes back with the code */
    static MockHttpServletRequest loginAndReturn(AnxlSsoSupport ssoSupport, String path, String user) throws Exception {
        // The page the user first asked for. Its session carries the saved redirect over to the
        // returning request.
        MockHttpServletRequest page = new MockHttpServletRequest("GET", path);
        MockHttpServletResponse answer = new MockHttpServletResponse();
        // An empty checkToken result is enough to produce the login answer.
        ssoSupport.handleSsoLoginRequest(page, answer, new JSONObject());
        // CONTENTPATH holds the server's xlogin URL, and the server's xlogin takes the user name
        // from the appended user parameter.
        HttpURLConnection login = (HttpURLConnection) new URL(answer.getHeader("CONTENTPATH") + "&user=" + user).openConnection();
        // Redirects are not followed, so the Location header can be read. The server must answer
        // 302.
        login.setInstanceFollowRedirects(false);
        assertEquals(302, login.getResponseCode());
        // The Location is the decoded redirectUrl followed by code and status parameters. A page
        // path of /api/xlogin therefore comes back as a redirect request.
        URI back = URI.create(login.getHeaderField("Location"));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", back.getPath());
        // Sharing the first session keeps the SSO_REDIRECT value that the login handler stored
        // there.
        request.setSession(page.getSession());
        // Each query pair must contain '=', because a bare name would fail at nameValue[1]. Values
        // are decoded once.
        for (String pair : back.getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            request.addParameter(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        return request;
    }

    static MockHttpServletResponse authorize(AnxlSsoSupport ssoSupport, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The parameters are passed as a mutable copy together with the code from the returning
        // request.
        ssoSupport.handleSsoAuthorizeRequest(request, response, new HashMap<>(request.getParameterMap()), request.getParameter("code"));
        return response;
    }

    static Token sessionToken(HttpServletRequest request) {
        // Null until an authorize or a successful checkToken has stored the Token in this session.
        return (Token) request.getSession().getAttribute(AnxlSsoSupport.SSO_CONTEXT);
    }

    static String code(MockHttpServletResponse response) throws Exception {
        // Reads the "code" field from the JSON body. The login answer uses "403".
        return JSON.parseObject(response.getContentAsString()).getString("code");
    }

    @Test
    void loginAnswersJsonWithTheServersLoginUrl() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/page");
        // Both are set because a mock request does not derive its parameters from the query
        // string.
        request.setQueryString("x=1");
        request.addParameter("x", "1");
        MockHttpServletResponse response = new MockHttpServletResponse();
        support.handleSsoLoginRequest(request, response, JSONObject.parseObject("{\"msg\":\"log in\"}"));
        assertEquals("403", code(response));
        assertEquals("TIMEOUT", response.getHeader("SESSIONSTATUS"));
        assertEquals("REDIRECT", response.getHeader("REDIRECT"));
        String encoded = "http%3A%2F%2Flocalhost%2Fpage%3Fx%3D1";
        String contentPath = response.getHeader("CONTENTPATH");
        assertTrue(contentPath.startsWith(config.getServerUrl() + "/passport/api/xlogin?clientId=app&responseType=code&"));
        assertTrue(contentPath.endsWith("&redirectUrl=" + encoded + "&x=1"), contentPath);
        assertEquals(encoded, request.getSession().getAttribute(AnxlSsoSupport.SSO_REDIRECT));

        response = new MockHttpServletResponse();
        // In the two-string overload, responseType becomes status and the redirect value is stored
        // and sent exactly as given.
        support.handleSsoLoginRequest(request, response, "back", "");
        assertEquals("403", code(response));
        contentPath = response.getHeader("CONTENTPATH");
        assertTrue(contentPath.contains("&responseType=status&") && contentPath.endsWith("&redirectUrl=back"), contentPath);
        assertEquals("back", request.getSession().getAttribute(AnxlSsoSupport.SSO_REDIRECT));
    }

    @Test
    void authorizeKeepsTheTokenOrAnswersLoginForADeadCode() throws Exception {
        MockHttpServletRequest request = loginAndReturn(support, "/page", "alice");
        MockHttpServletResponse response = authorize(support, request);
        Token token = sessionToken(request);
        assertEquals("alice", token.getUserName());
        assertEquals(token.getText(), response.getCookie("token").getValue());
        assertEquals("http://localhost/page", response.getRedirectedUrl());
        // The returning request has no redirectUrl parameter, so this shows getToken succeeds
        // without one.
        MockHttpServletRequest noRedirectUrl = loginAndReturn(support, "/page", "alice");
        assertEquals("alice", api.getToken(new HashMap<>(noRedirectUrl.getParameterMap()), config).getUserName());

        // The first code was consumed by the earlier authorize, and the server deletes a code on
        // use. Authorize therefore gets "invalid code" and answers with the login JSON instead of
        // a redirect.
        response = authorize(support, request);
        assertNull(response.getRedirectedUrl());
        assertEquals("403", code(response));
        assertTrue(response.getHeader("CONTENTPATH").startsWith(config.getServerUrl() + "/passport/api/xlogin?"));
    }

    @Test
    void redirectBindUnbindAndUserLookUp() throws Exception {
        // The /api/xlogin path makes the returning request count as a redirect request, which
        // reports to the client service.
        MockHttpServletRequest request = loginAndReturn(support, "/api/xlogin", "bob");
        support.handleSsoRedirectRequest(request, new MockHttpServletResponse());
        // bob is used only in this test, so no earlier binding exists.
        assertEquals("not bound", service.outcome);

        // The server keys bindings by SSO user name. bob's next login therefore carries userId L7
        // and triggers loginSuccess.
        service.bindLocalUser(sessionToken(request), "L7");
        request = loginAndReturn(support, "/api/xlogin", "bob");
        support.handleSsoRedirectRequest(request, new MockHttpServletResponse());
        assertEquals("login L7", service.outcome);
        AccountDto account = service.getUserByLocalUserId(null, request, new MockHttpServletResponse());
        assertEquals("L7", account.getUserId());
        assertEquals("bob", account.getUserName());

        service.unBindLocalUser(sessionToken(request));
        request = loginAndReturn(support, "/api/xlogin", "bob");
        support.handleSsoRedirectRequest(request, new MockHttpServletResponse());
        assertEquals("not bound", service.outcome);
    }

    @Test
    void checkTokenLiveUnknownMissingCachedAndRefreshed() throws Exception {
        MockHttpServletRequest authorized = loginAndReturn(support, "/page", "carol");
        authorize(support, authorized);
        Token token = sessionToken(authorized);
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A live token on a fresh request gives "0", stores the Token in that request's session
        // and sets the token cookie.
        assertEquals("0", api.checkToken(request, response, token.getText(), config).getString("code"));
        assertEquals("carol", sessionToken(request).getUserName());
        assertEquals(token.getText(), response.getCookie("token").getValue());

        // An unknown token and a missing token both give "999".
        assertEquals("999", api.checkToken(new MockHttpServletRequest(), response, "unknown", config).getString("code"));
        assertEquals("999", api.checkToken(new MockHttpServletRequest(), response, null, config).getString("code"));

        // This config's only setting is the cache. It holds the token's JSON under a key for 60
        // seconds, and checkToken accepts that key.
        AnxlSsoServerConfig cached = new AnxlSsoServerConfig();
        cached.setCloudCacheClientBean(new CloudCacheClientBean());
        cached.getCloudCacheClientBean().cloudCacheClient.setex("only-in-cache", JSON.toJSONString(token), 60);
        request = new MockHttpServletRequest();
        assertEquals("0", api.checkToken(request, response, "only-in-cache", cached).getString("code"));
        assertEquals("carol", sessionToken(request).getUserName());

        // A lifetime of 0 makes every issued token expire at once, because the server treats
        // expires <= now as expired.
        AnxlSsoSupport expiring = newSupport(PassportServer.start(0, 0));
        request = loginAndReturn(expiring, "/page", "dave");
        authorize(expiring, request);
        String expired = sessionToken(request).getText();
        // No token text is passed, so the session's expired token is used. The "0" result with a
        // new token text shows it was refreshed.
        JSONObject result = expiring.getAnxlSsoApi().checkToken(request, new MockHttpServletResponse(), null, expiring.getAnxlSsoServerConfig());
        assertEquals("0", result.getString("code"));
        assertNotEquals(expired, sessionToken(request).getText());
        assertEquals("dave", sessionToken(request).getUserName());
        String fromCookie = sessionToken(request).getText();
        request = new MockHttpServletRequest();
        // The refreshed token is itself already expired, yet the cookie value alone in an empty
        // session is expected to give "0". msg explains a failure.
        result = expiring.getAnxlSsoApi().checkToken(request, new MockHttpServletResponse(), fromCookie, expiring.getAnxlSsoServerConfig());
        assertEquals("0", result.getString("code"), result.getString("msg"));
        assertEquals("dave", sessionToken(request).getUserName());
    }

    @Test
    void logoutClearsCookieAndSessionAndEndsTheToken() throws Exception {
        MockHttpServletRequest request = loginAndReturn(support, "/page", "erin");
        authorize(support, request);
        String token = sessionToken(request).getText();
        MockHttpSession session = (MockHttpSession) request.getSession();
        MockHttpServletResponse response = new MockHttpServletResponse();
        // With a null token argument, the test expects the session's token to be ended.
        support.handleSsoLogoutRequest(request, response, null);
        // Max age 0 tells the browser to delete the cookie.
        assertEquals(0, response.getCookie("token").getMaxAge());
        assertTrue(session.isInvalid());
        // The server no longer knows the token, so a check answers "999".
        assertEquals("999", api.checkToken(new MockHttpServletRequest(), response, token, config).getString("code"));
    }

    @Test
    void serverErrorsAreThrown() {
        Map<String, String[]> deadCode = new HashMap<>();
        deadCode.put("code", new String[] { "dead" });
        deadCode.put("status", new String[] { "s" });
        deadCode.put("redirectUrl", new String[] { "" });
        // The server answers the unused code with the message "invalid code", and getToken is
        // expected to throw with it.
        RuntimeException error = assertThrows(RuntimeException.class, () -> api.getToken(deadCode, config));
        assertTrue(error.getMessage().contains("invalid code"), error.getMessage());
        Token unknown = new Token();
        unknown.setText("unknown");
        // The server answers an error object for an unknown token, and logout is expected to
        // throw.
        assertThrows(RuntimeException.class, () -> api.logout(unknown, "secret"));
    }
}
