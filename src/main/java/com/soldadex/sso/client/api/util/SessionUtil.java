/*
 * Writes and clears cookies on a servlet response and ends the current HTTP session; clearing
 * reuses the write path with an empty value and a zero max age.
 */
package com.soldadex.sso.client.api.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public class SessionUtil {

    /**
     * 写入客户端cookie, domain为空时不设置domain
     */
    public static void put(HttpServletResponse response, String domain, String name, String value, int maxAge) {
        Cookie cookie = new Cookie(name, value);
        // Path / makes the cookie apply to every path on the host.
        cookie.setPath("/");
        if (StringUtils.isNotBlank(domain)) {
            cookie.setDomain(domain);
        }
        // Zero tells the browser to delete the cookie, and a negative value keeps it only for the
        // browser session.
        cookie.setMaxAge(maxAge);
        response.addCookie(cookie);
    }

    /**
     * 清除客户端cookie
     */
    public static void clearClientCache(HttpServletResponse response, String domain, String name) {
        // Deletion reaches the browser's cookie only when name, path and domain match the ones it
        // was written with.
        put(response, domain, name, "", 0);
    }

    public static void clearSession(HttpServletRequest request) {
        // Passing false avoids creating a new session just to invalidate it.
        HttpSession session = request.getSession(false);
        if (null != session) {
            session.invalidate();
        }
    }
}
