/*
 * Keeps the current servlet request, response and a handler object per thread, so static helpers
 * can reach them without passing them along. getRequest falls back to Spring's
 * RequestContextHolder when nothing was set on this thread. When no request can be found, the
 * accessors return null and the attribute setters only log an error.
 */
package com.soldadex.sso.client.support;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * MVC环境相关方法类
 */
public class Mvcs {
    private static final Logger log = LoggerFactory.getLogger(Mvcs.class);

    /**
     * Each thread sees only its own value, so concurrent requests on different threads do not see
     * each other's objects.
     */
    private static final ThreadLocal<HttpServletRequest> REQUEST_THREAD_LOCAL = new ThreadLocal<HttpServletRequest>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE_THREAD_LOCAL = new ThreadLocal<HttpServletResponse>();
    /**
     * Holds whatever setHandler is given; getHandler returns it untyped.
     */
    private static final ThreadLocal<Object> HANDLER_THREAD_LOCAL = new ThreadLocal<Object>();

    public static Object getHandler() {
        return HANDLER_THREAD_LOCAL.get();
    }

    public static void setHandler(Object handler) {
        HANDLER_THREAD_LOCAL.set(handler);
    }

    public static void setRequest(ServletRequest request) {
        // The cast throws ClassCastException for a non-HTTP request; null is stored as is and
        // later makes getRequest fall back to Spring.
        REQUEST_THREAD_LOCAL.set((HttpServletRequest) request);
    }

    public static void setResponse(ServletResponse response) {
        RESPONSE_THREAD_LOCAL.set((HttpServletResponse) response);
    }

    public static HttpServletRequest getRequest() {
        // The thread-local value wins; Spring's holder is consulted only when it is null.
        HttpServletRequest request = REQUEST_THREAD_LOCAL.get();
        if (null == request) {
            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
            if (null != requestAttributes) {
                // Accepts the attributes object itself being an HTTP request, or a
                // ServletRequestAttributes wrapper that is unwrapped; any other kind leaves
                // request null.
                if (requestAttributes instanceof HttpServletRequest) {
                    request = (HttpServletRequest) requestAttributes;
                } else if (requestAttributes instanceof ServletRequestAttributes) {
                    request = ((ServletRequestAttributes) requestAttributes).getRequest();
                }
            }
            if (null == request) {
                // Only warns; the null still reaches the caller, which is why every helper below
                // checks for it.
                log.warn("getRequest() returns null, requestAttributes=" + requestAttributes);
            }
        }
        return request;
    }

    public static HttpServletResponse getResponse() {
        // Unlike getRequest there is no fallback, so this is null unless setResponse ran on this
        // thread.
        return RESPONSE_THREAD_LOCAL.get();
    }

    public static String getRequestParameter(String name) {
        HttpServletRequest request = getRequest();
        return null == request ? null : request.getParameter(name);
    }

    public static String getRequestURI() {
        HttpServletRequest request = getRequest();
        return null == request ? null : request.getRequestURI();
    }

    public static Object getSessionAttribute(String key) {
        HttpSession session = getSession();
        return null == session ? null : session.getAttribute(key);
    }

    private static HttpSession getSession() {
        HttpServletRequest request = getRequest();
        // The no-argument getSession creates a session when none exists, so even reading a session
        // attribute can start one.
        return null == request ? null : request.getSession();
    }

    public static ServletContext getServletContext() {
        HttpServletRequest request = getRequest();
        return null == request ? null : request.getServletContext();
    }

    public static String getRemoteAddr() {
        HttpServletRequest request = getRequest();
        return null == request ? null : request.getRemoteAddr();
    }

    public static Object getRequestAttribute(String key) {
        HttpServletRequest request = getRequest();
        return null == request ? null : request.getAttribute(key);
    }

    public static void setRequestAttribute(String key, Object value) {
        HttpServletRequest request = getRequest();
        if (null == request) {
            // Logged rather than thrown, so the caller is not told the value was dropped.
            log.error("request is null");
        } else {
            request.setAttribute(key, value);
        }
    }

    public static void setSessionAttribute(String key, Object value) {
        HttpSession session = getSession();
        if (null == session) {
            log.error("session is null");
        } else {
            session.setAttribute(key, value);
        }
    }

}
