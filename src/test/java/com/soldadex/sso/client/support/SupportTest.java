/*
 * Checks the library's helper classes directly, with no server: signing, redirect URI building,
 * SSO path matching, JSON conversion, class path reading, time parsing and request lookup. Each
 * test builds its own input. Only the Mvcs test touches thread-bound state, and it resets that
 * state in finally.
 */
package com.soldadex.sso.client.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldadex.sso.client.api.util.SignUtil;
import com.soldadex.sso.client.conf.AnxlSsoServerConfig;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class SupportTest {

    @Test
    void signIgnoresOrderAndSignFieldButDependsOnSecret() {
        // The null value n is expected to be dropped, and so is a field named sign.
        Map<String, Object> fields = MapUtil.stringObjectMap("b", "2", "a", "1", "n", null);
        Map<String, Object> sorted = new TreeMap<>(MapUtil.stringObjectMap("a", "1", "b", "2", "sign", "x"));
        assertEquals(SignUtil.sign(fields, "s"), SignUtil.sign(sorted, "s"));
        // The keys are sorted and joined as a=1&b=2, then the secret s is appended. The MD5 hex of
        // "a=1&b=2s" is the signature.
        assertEquals(DigestUtils.md5DigestAsHex("a=1&b=2s".getBytes()), SignUtil.sign(fields, "s"));
        assertNotEquals(SignUtil.sign(fields, "s"), SignUtil.sign(fields, "t"));
    }

    @Test
    void redirectUriKeepsOnlyNonDefaultPortAndQueryAndIsEncoded() {
        AnxlSsoServerConfig config = new AnxlSsoServerConfig();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/page");
        request.setServerName("example.org");
        request.setServerPort(80);
        request.setQueryString("a=1&b=2");
        // Port 80 is left out for http, the query follows after ?, and the whole URL is
        // percent-encoded, so / becomes %2F and & becomes %26.
        assertEquals("http%3A%2F%2Fexample.org%2Fapp%2Fpage%3Fa%3D1%26b%3D2", AnxlSsoUtil.getRedirectUri(config, request));
        request.setScheme("https");
        request.setServerPort(443);
        request.setQueryString(null);
        assertEquals("https%3A%2F%2Fexample.org%2Fapp%2Fpage", AnxlSsoUtil.getRedirectUri(config, request));
        // A non-default port stays in the URL as :8443, encoded as %3A8443.
        request.setServerPort(8443);
        assertEquals("https%3A%2F%2Fexample.org%3A8443%2Fapp%2Fpage", AnxlSsoUtil.getRedirectUri(config, request));
    }

    @Test
    void ssoRequestKindsFollowThePath() {
        MockHttpServletRequest login = new MockHttpServletRequest("GET", "/ctx/api/xlogin");
        MockHttpServletRequest logout = new MockHttpServletRequest("GET", "/ctx/api/logout");
        // A path ending in /api/xlogin counts as both login and redirect, whatever context prefix
        // comes before it.
        assertTrue(AnxlSsoUtil.isSsoLoginRequest(login) && AnxlSsoUtil.isSsoRedirectRequest(login));
        assertFalse(AnxlSsoUtil.isSsoLogoutRequest(login));
        assertTrue(AnxlSsoUtil.isSsoLogoutRequest(logout));
        assertFalse(AnxlSsoUtil.isSsoLoginRequest(logout) || AnxlSsoUtil.isSsoRedirectRequest(logout));
    }

    @Test
    void jsonRoundTrips() {
        // Alternating name and value arguments keep their order, and 1 stays a JSON number.
        String json = JsonUtil.mapJson("a", 1, "b", "x");
        assertEquals("{\"a\":1,\"b\":\"x\"}", json);
        assertEquals("x", JsonUtil.jsonStringToMap(json).get("b"));
        assertEquals(Arrays.asList(1, "y"), JsonUtil.jsonStringToList("[1,\"y\"]"));
    }

    @Test
    void classPathResourceIsReadOrNullMarker() {
        assertEquals("hello sso\n", ClassPathResourceUtil.readClassPathResource("sample.txt"));
        // A missing resource gives the text "[null]" rather than null or an exception.
        assertEquals("[null]", ClassPathResourceUtil.readClassPathResource("missing.txt"));
    }

    @Test
    void timeParsesAndFormatsBack() {
        // Parsing and formatting with the same pattern must give back the same text.
        assertEquals("2026-12-11 08:30", Time.when("yyyy-MM-dd HH:mm", "2026-12-11 08:30").toString("yyyy-MM-dd HH:mm"));
    }

    @Test
    void mvcsFindsRequestFromHolderOrThreadLocal() {
        MockHttpServletRequest fromHolder = new MockHttpServletRequest();
        MockHttpServletRequest fromThread = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(fromHolder));
        try {
            assertSame(fromHolder, Mvcs.getRequest());
            // A request set on the thread takes precedence over the holder's request.
            Mvcs.setRequest(fromThread);
            assertSame(fromThread, Mvcs.getRequest());
        } finally {
            // Clearing both sources keeps this request from leaking to other tests run on the same
            // thread.
            Mvcs.setRequest(null);
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
