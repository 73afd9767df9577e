/*
 * Runs a small Jetty web app on the loopback address, with every request passing through the SSO
 * library before the page servlet sees it. main first starts PassportServer and builds an
 * AnxlSsoServerConfig that points at it. It registers that config, an AnxlSsoApiImpl and
 * ExampleClientService in a Spring context, then hands those beans to SsoFilter through setters.
 * SsoFilter picks a handler from the code parameter and the request path, and only a checkToken
 * answer of "0" lets a request reach PageServlet. PageServlet reads the Token the library keeps in
 * the session and binds, unbinds or looks up the local user.
 */
package com.soldadex.sso.client.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cloudcache.client.cluster.base.CloudCacheClientBean;
import com.soldadex.sso.client.api.AnxlSsoApiImpl;
import com.soldadex.sso.client.api.Token;
import com.soldadex.sso.client.conf.AnxlSsoServerConfig;
import com.soldadex.sso.client.service.AnxlSsoClientService;
import com.soldadex.sso.client.service.SharedAnxlSsoClientService;
import com.soldadex.sso.client.support.AnxlSsoSupport;
import com.soldadex.sso.client.support.AnxlSsoUtil;
import com.soldadex.sso.passport.PassportServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.HashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.web.util.WebUtils;

/**
 * Example host: a web application on 127.0.0.1 with the library's filter in front of its one servlet,
 * and the SSO passport stand-in beside it. Ports: -Dapp.port (8080), -Dpassport.port (8090).
 */
public class ExampleApp {

    /**
     * Answers each login outcome callback with one plain-text line instead of a page, so a browser
     * shows which outcome the library reported.
     */
    public static class ExampleClientService extends SharedAnxlSsoClientService {
        @Override
        public void loginSuccess(String localUserId, HttpServletRequest request, HttpServletResponse response) {
            write(response, "loginSuccess: local user " + localUserId);
        }

        @Override
        public void notBindLocalUser(Token token, HttpServletRequest request, HttpServletResponse response) {
            // No local id exists in this case, so the SSO user name from the token is the only
            // identity that can be shown.
            write(response, "notBindLocalUser: SSO user " + token.getUserName() + " is not bound to a local user");
        }
    }

    /**
     * The branch order matters. A request carrying a code is a return from the login page, so it
     * must be handled before the token check; otherwise it would be sent to log in again. A code
     * on an api/xlogin path is a redirect return, and any other code is an authorize return.
     * Logout is checked before the token so that an expired token can still log out.
     */
    public static class SsoFilter extends AnxlSsoSupport implements Filter {
        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) resp;
            // The library sets this cookie after a successful authorize or check. A missing cookie
            // leaves the token null, and checkToken then answers with a non-zero code unless the
            // session already holds a token.
            Cookie cookie = WebUtils.getCookie(request, "token");
            String token = cookie == null ? null : cookie.getValue();
            String code = request.getParameter("code");
            try {
                if (code != null && AnxlSsoUtil.isSsoRedirectRequest(request)) {
                    handleSsoRedirectRequest(request, response);
                } else if (code != null) {
                    // The parameters are passed as a mutable copy, because the servlet API's
                    // parameter map is immutable.
                    handleSsoAuthorizeRequest(request, response, new HashMap<>(request.getParameterMap()), code);
                } else if (AnxlSsoUtil.isSsoLogoutRequest(request)) {
                    handleSsoLogoutRequest(request, response, token);
                } else {
                    // A result code of "0" means a valid token, and SsoFlowTest shows checkToken
                    // then also stores the Token in the session. Any other code, for example "999"
                    // for an unknown token, goes to the login handler. That handler answers 403
                    // JSON with the login URL in the CONTENTPATH header.
                    JSONObject result = getAnxlSsoApi().checkToken(request, response, token, getAnxlSsoServerConfig());
                    if ("0".equals(result.getString("code"))) {
                        chain.doFilter(request, response);
                    } else {
                        handleSsoLoginRequest(request, response, result);
                    }
                }
            } catch (Exception e) {
                // The library calls throw checked exceptions that doFilter cannot declare, so they
                // are wrapped for the container.
                throw new ServletException(e);
            }
        }
    }

    public static class PageServlet extends HttpServlet {
        private final AnxlSsoClientService clientService;

        PageServlet(AnxlSsoClientService clientService) {
            this.clientService = clientService;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) {
            // The filter's successful checkToken has already put this Token in the session.
            Token token = (Token) request.getSession().getAttribute(AnxlSsoSupport.SSO_CONTEXT);
            if ("/bind".equals(request.getPathInfo())) {
                clientService.bindLocalUser(token, request.getParameter("localUserId"));
                write(response, "bound to local user " + request.getParameter("localUserId"));
            } else if ("/unbind".equals(request.getPathInfo())) {
                clientService.unBindLocalUser(token);
                write(response, "unbound");
            } else {
                // Any other path shows the account as JSON. SsoFlowTest shows that this lookup
                // returns the bound local id and the SSO user name.
                write(response, JSON.toJSONString(clientService.getUserByLocalUserId(null, request, response)));
            }
        }
    }

    /**
     * Sets a plain-text UTF-8 content type, then writes one line. The IOException is rethrown
     * unchecked because the servlet and callback overrides here declare no checked exceptions.
     */
    static void write(HttpServletResponse response, String text) {
        try {
            response.setContentType("text/plain;charset=utf-8");
            response.getWriter().println(text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        // start returns the port it actually bound. The second argument makes issued tokens live
        // 3600 seconds.
        String passportUrl = "http://127.0.0.1:" + PassportServer.start(Integer.getInteger("passport.port", 8090), 3600);
        AnxlSsoServerConfig config = new AnxlSsoServerConfig();
        config.setServerUrl(passportUrl);
        config.setAppKey("example-app");
        config.setAppSecret("example-secret");
        config.setSharedDomain("");
        // SsoFlowTest shows checkToken accepting a token found only in this in-memory cache
        // client.
        config.setCloudCacheClientBean(new CloudCacheClientBean());
        GenericApplicationContext context = new GenericApplicationContext();
        // The supplier registers the already-built config instance, so the context and the filter
        // share one object.
        context.registerBean(AnxlSsoServerConfig.class, () -> config);
        // passportUrl is the AnxlSsoApiImpl constructor argument.
        context.registerBean("anxlSsoApi", AnxlSsoApiImpl.class, passportUrl);
        context.registerBean(ExampleClientService.class);
        // refresh creates the registered beans, and getBean below works only after it.
        context.refresh();

        // The filter is not a Spring bean. It gets the context's beans by setter, and the servlet
        // below reads the client service back from it.
        SsoFilter filter = new SsoFilter();
        filter.setAnxlSsoServerConfig(config);
        filter.setAnxlSsoClientService(context.getBean(ExampleClientService.class));
        filter.setAnxlSsoApi(context.getBean("anxlSsoApi", AnxlSsoApiImpl.class));
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // Only direct requests are filtered; forwards and includes reach the servlet without an
        // SSO check.
        handler.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new PageServlet(filter.getAnxlSsoClientService())), "/*");
        // Binding to the loopback address keeps the app unreachable from other hosts.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("app.port", 8080)));
        server.setHandler(handler);
        server.start();
        System.out.println("example app: http://127.0.0.1:" + server.getURI().getPort() + "/  SSO passport stand-in: " + passportUrl);
        // Blocks main until the server stops, which keeps the JVM running.
        server.join();
    }
}
