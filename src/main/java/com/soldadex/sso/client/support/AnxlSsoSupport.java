/*
 * Drives the browser side of SSO login for a client app: it builds the server's xlogin URL and
 * tells the front end to go there, exchanges the returned code for a Token, and logs out. Handlers
 * share state through two session attributes. SSO_REDIRECT is stored when the login URL is built
 * and sent back as redirectUrl during the token exchange. SSO_CONTEXT holds the Token once the
 * exchange succeeds. A login request must therefore run in the same session before the redirect or
 * authorize handler. After an exchange, the handler passes control to the AnxlSsoClientService,
 * depending on whether the SSO user is bound to a local account.
 */
package com.soldadex.sso.client.support;

import com.alibaba.fastjson.JSONObject;
import com.soldadex.sso.client.api.AnxlSsoApi;
import com.soldadex.sso.client.api.AnxlSsoApiImpl;
import com.soldadex.sso.client.api.Token;
import com.soldadex.sso.client.api.util.HttpUtil;
import com.soldadex.sso.client.api.util.SessionUtil;
import com.soldadex.sso.client.conf.AnxlSsoServerConfig;
import com.soldadex.sso.client.service.AnxlSsoClientService;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnxlSsoSupport {

	private Logger log = LoggerFactory.getLogger(AnxlSsoSupport.class);

	/**
	 * Session key for the Token; SharedAnxlSsoClientService.getUserByLocalUserId and
	 * handleSsoLogoutRequest read it too.
	 */
	public static final String SSO_CONTEXT = "sso-context";

	/**
	 * Session key for the redirect URL that was put into the login URL, so that the code exchange
	 * can send the same value back.
	 */
	public static final String SSO_REDIRECT  = "redirect-url";

	
	/**
	 * Must be set before any handler runs, because the handlers read it without a null check.
	 */
	private AnxlSsoServerConfig anxlSsoServerConfig;

	private AnxlSsoClientService anxlSsoClientService;

	/**
	 * Volatile so the double-checked lazy creation in getAnxlSsoApi publishes a fully built
	 * client.
	 */
	private volatile AnxlSsoApiImpl anxlSsoApi;

	public AnxlSsoClientService getAnxlSsoClientService() {
		return anxlSsoClientService;
	}

	public void setAnxlSsoClientService(AnxlSsoClientService anxlSsoClientService) {
		this.anxlSsoClientService = anxlSsoClientService;
	}

	public void setAnxlSsoServerConfig(AnxlSsoServerConfig anxlSsoServerConfig) {
		this.anxlSsoServerConfig = anxlSsoServerConfig;
	}
	
	public AnxlSsoServerConfig getAnxlSsoServerConfig(){
		return anxlSsoServerConfig;
	}

	/**
	 * Double-checked creation under a class-wide lock, shared by all instances. The client takes
	 * the server URL from the config at first use; a later config change does not rebuild it
	 * unless setAnxlSsoApi replaces it.
	 */
	protected AnxlSsoApi getAnxlSsoApi() {
		if(null == anxlSsoApi){
			synchronized(AnxlSsoSupport.class){
				if(null == anxlSsoApi){
					anxlSsoApi = new AnxlSsoApiImpl(getAnxlSsoServerConfig().getServerUrl());
				}
			}
		}
		return anxlSsoApi;
	}
	
	public void setAnxlSsoApi(AnxlSsoApiImpl anxlSsoApi){
		this.anxlSsoApi = anxlSsoApi;
	}

	/**
	 * Uses responseType=status and a random UUID as status. deUrl is appended as given, so the
	 * caller encodes it first; handleSsoAuthorizeRequest passes a URL-encoded value.
	 */
	protected void handleSsoLoginRequest(HttpServletRequest request, HttpServletResponse response, String deUrl, String msg)
			throws IOException {
		String requestURI = request.getRequestURI();
		String url = getAnxlSsoServerConfig().getServerUrl() + "/passport/api/xlogin?clientId=" +
				getAnxlSsoServerConfig().getAppKey() + "&responseType=status&scope=getUser&status=" +
		UUID.randomUUID() + "&redirectUrl="+deUrl;
		log.info("[sso] origin redirectUrl:{}",deUrl);
		request.getSession().setAttribute(SSO_REDIRECT,deUrl);
		log.info("requestURI=" + requestURI + ", redirectUri=" + url);
		// The HTTP status stays 200. The redirect signal travels in these headers, with
		// CONTENTPATH carrying the login URL, and in the JSON body's code "403", for a front-end
		// script to act on.
		response.setHeader("SESSIONSTATUS", "TIMEOUT");
		response.setHeader("REDIRECT", "REDIRECT");
		response.setHeader("CONTENTPATH", url);
		response.setStatus(200);
		response.setContentType("application/json;charset=utf-8");
		PrintWriter out = response.getWriter();
		JSONObject responseJSONObject = new JSONObject();
		responseJSONObject.put("code", "403");
		responseJSONObject.put("msg", "没有登录或登录已过期");
		out.print(responseJSONObject);
		out.flush();
		// Closing the writer commits the response, so nothing can be written or redirected after
		// this.
		out.close();
	}
	
    /**
     * Same response shape as the other overload, but it requests responseType=code. The redirect
     * URL comes from AnxlSsoUtil.getRedirectUri and the body message from msg's "msg" key. All of
     * the current request's parameters are appended to the login URL through QueryStringUtil.
     */
    protected void handleSsoLoginRequest(HttpServletRequest request, HttpServletResponse response, JSONObject msg)
            throws Exception {
        String requestURI = request.getRequestURI();
        String deUrl = AnxlSsoUtil.getRedirectUri(anxlSsoServerConfig, request);
        log.debug("requestURI=" + requestURI + ", Referer=" + request.getHeader("Referer"));
        String url = getAnxlSsoServerConfig().getServerUrl() + "/passport/api/xlogin?clientId=" +
                getAnxlSsoServerConfig().getAppKey() + "&responseType=code&scope=getUser&status=" +
        UUID.randomUUID() + "&redirectUrl="+ deUrl;
        log.info("[sso] origin redirectUrl:{}",deUrl);
        request.getSession().setAttribute(SSO_REDIRECT,deUrl);
        Map<String, String[]> m = request.getParameterMap();
        if (null != m && !m.isEmpty()) {
            url = url + "&" + QueryStringUtil.mapToQueryString(m);
        }
        log.info("[sso] " + "requestURI=" + requestURI + ", redirectUri=" + url);
        response.setHeader("SESSIONSTATUS", "TIMEOUT");
        response.setHeader("REDIRECT", "REDIRECT");
        response.setHeader("CONTENTPATH", url);
        response.setStatus(200);
        response.setContentType("application/json;charset=utf-8");
        PrintWriter out = response.getWriter();
        JSONObject responseJSONObject = new JSONObject();
        responseJSONObject.put("code", "403");
        responseJSONObject.put("msg", msg.getString("msg"));
        out.print(responseJSONObject);
        out.flush();
        out.close();
    }

	protected void handleSsoRedirectRequest(HttpServletRequest request, HttpServletResponse response) {
		String requestURI = request.getRequestURI();
		String code = request.getParameter("code");
		log.info("requestURI=" + requestURI + ", Referer=" + request.getHeader("Referer") + ", code="+code);
		// Copied into a HashMap because the servlet parameter map is unmodifiable. The session's
		// redirect URL then replaces any redirectUrl sent by the browser.
		Map<String, String[]> parameterMap =  new HashMap<>(request.getParameterMap());
		parameterMap.put("redirectUrl", new String[]{(String) request.getSession().getAttribute(SSO_REDIRECT)});
		Token token = getAnxlSsoApi().getToken(parameterMap, getAnxlSsoServerConfig());
		// Stored before the dispatch below so the client service's implementations can already
		// read the token from the session.
		request.getSession().setAttribute(SSO_CONTEXT,token);
		String localUserId = getAnxlSsoClientService().findLocalUserId(token);
		// An empty local id means the SSO user is not bound yet, so it goes to notBindLocalUser
		// instead of loginSuccess.
		if(StringUtils.isEmpty(localUserId)){
			getAnxlSsoClientService().notBindLocalUser(token, request, response);
		}else{
			getAnxlSsoClientService().loginSuccess(localUserId, request, response);
		}
	}

	/**
	 * The token text is optional; when it is empty, the session's Token is used, and tokenObj
	 * becomes null if the session holds none.
	 */
	protected void handleSsoLogoutRequest(HttpServletRequest request, HttpServletResponse response,String token) {
		String requestURI = request.getRequestURI();
		log.debug("requestURI=" + requestURI + ", Referer=" + request.getHeader("Referer"));

		Token tokenObj = new Token();
		if (StringUtils.isEmpty(token)) {
            tokenObj = (Token) request.getSession().getAttribute(SSO_CONTEXT);
            if(tokenObj != null){
                token = tokenObj.getText();
            }
        } else {
            tokenObj.setText(token);
        }
		
		// The shared-domain "token" cookie is cleared even when no token is found. The server
		// logout runs only with a token, after the session has been cleared.
		SessionUtil.clearClientCache(response,anxlSsoServerConfig.getSharedDomain(),"token");
		if (tokenObj != null) {
			SessionUtil.clearSession(request);
			getAnxlSsoApi().logout(tokenObj, getAnxlSsoServerConfig().getAppSecret());
		}
	}

	protected void handleSsoRequest() {
	}

	/**
	 * parameterMap must be mutable: redirectUrl is added before the exchange, and code, status and
	 * redirectUrl are removed after it. A failed exchange only prints the stack trace and keeps
	 * the freshly built Token, so the empty-token branch then decides what happens.
	 */
	protected void handleSsoAuthorizeRequest(HttpServletRequest requestWrapper, HttpServletResponse response,
											 Map<String, String[]> parameterMap, String code) throws Exception {

		log.info("[sso] auth code:" + code);

		String redirectUrl = (String) requestWrapper.getSession().getAttribute(SSO_REDIRECT);
		log.info("[sso] auth code:{} origin redirectUrl:{}",code,redirectUrl);

		parameterMap.put("redirectUrl",  new String[]{redirectUrl});

        Token tokenObj = new Token();
		try {
			tokenObj = getAnxlSsoApi().getToken(parameterMap, getAnxlSsoServerConfig());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String token = tokenObj.getText();
		parameterMap.remove("code");
		parameterMap.remove("status");
		parameterMap.remove("redirectUrl");
		Map<String, Object> paramMap = new HashMap<>();
		for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
			// Only the first value of each parameter is kept; tag=[a,b] becomes tag=a.
			paramMap.put(entry.getKey(), entry.getValue()[0]);
		}
		String path = requestWrapper.getContextPath();
		String basePath = requestWrapper.getScheme() + "://" + requestWrapper.getServerName() + ":" + requestWrapper.getServerPort() + path;

		String uri = requestWrapper.getRequestURI();
		if (StringUtils.isEmpty(token)) {
			String redirectHome = tokenObj.getRedirectUrl();
			// With no token, the server's redirect URL takes precedence; only if it is blank does
			// the handler rebuild the current URL and send the login response.
			if (!StringUtils.isBlank(redirectHome)) {
				log.warn("auth code is valid, redirectHome:{}", redirectHome);
				response.sendRedirect(redirectHome);
			} else {
				log.warn("auth code is valid, redirectHome is null, go to login page");
				String url = HttpUtil.addParameterMap(basePath + uri, "test", paramMap);
				// Encoded because the whole URL becomes the redirectUrl parameter of the login
				// URL.
				String deUrl = URLEncoder.encode(url, "utf8");
				log.warn("token失效， 不是auth code步骤，返回登录页，跳转url:{}",deUrl);
				handleSsoLoginRequest(requestWrapper, response, deUrl, "");
			}
		} else {
			requestWrapper.getSession().setAttribute(SSO_CONTEXT, tokenObj);
			// The token is also set as a shared-domain cookie lasting 86400 seconds, i.e. 24
			// hours.
			SessionUtil.put(response,anxlSsoServerConfig.getSharedDomain(),"token", tokenObj.getText(), 86400);
			response.sendRedirect(tokenObj.getRedirectUrl().trim());
		}
	}
}
