/*
 * Builds the URL-encoded address of the current request for use as a redirect target, and
 * classifies requests by matching fixed path fragments in the request URI. All methods are static
 * and read only from the passed request and config.
 */
package com.soldadex.sso.client.support;

import com.soldadex.sso.client.conf.AnxlSsoServerConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnxlSsoUtil {
	
	private static Logger log = LoggerFactory.getLogger(AnxlSsoUtil.class);
	

	public static String getRedirectUri(AnxlSsoServerConfig config,HttpServletRequest request){
		String scheme = request.getScheme();
		int serverPort = request.getServerPort();

		String redirectUri = scheme+"://"+request.getServerName();

		if((scheme.equals("http") && serverPort != 80) ||
				(scheme.equals("https") && serverPort != 443)){
			redirectUri = redirectUri+":"+serverPort;
		}
		log.info("Server Address:{}",redirectUri);

		// The configured context path is inserted between the host part and the request URI.
		redirectUri =  redirectUri+config.getServerContextPath()+request.getRequestURI();
		log.info("redirectUri:{}",redirectUri);

		String redirectUrl = request.getQueryString() == null ? redirectUri : redirectUri+ "?"+ request.getQueryString();
		log.info("redirectUrl:{}",redirectUrl);

		String deUrl=  "";
		try {
			// The full URL, query included, is percent-encoded so it can travel as one parameter
			// value; if encoding fails the empty string is returned.
			deUrl = URLEncoder.encode(redirectUrl, "utf8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return deUrl;
	}
	

	/**
	 * 获取用户请求URI的后缀名(如/sso/uritest.do的后缀名为.do，/sso/jstest.js的后缀名为.js)
	 * @param request
	 * @return
	 */
	private static String getSuffix(HttpServletRequest request){
		String requestURI = request.getRequestURI();
		int dotIndex = requestURI.lastIndexOf('.');
		String suffix;
		// A dot at index 0 counts as no suffix; with no dot, lastIndexOf gives -1 and the result
		// is the empty string.
		if(dotIndex > 0 && dotIndex < requestURI.length()){
			suffix = requestURI.substring(dotIndex);
		}else{
			suffix = "";
		}
		return suffix;
	}

	/**
	 * 根据请求URI判断当前请求是否包含/api/xlogin
	 * @param request
	 * @return
	 */
	public static boolean isSsoLoginRequest(HttpServletRequest request){
		String requestURI = request.getRequestURI();
		return StringUtils.contains(requestURI,"/api/xlogin");
	}

	/**
	 * 根据请求URI判断当前请求是否包含/api/xlogin
	 * @param request
	 * @return
	 */
	public static boolean isSsoRedirectRequest(HttpServletRequest request){
		String requestURI = request.getRequestURI();
		return StringUtils.contains(requestURI,"/api/xlogin");
	}
	
	
	/**
	 * 根据请求URI判断当前请求是否包含/api/logout
	 * @param request
	 * @return
	 */
	public static boolean isSsoLogoutRequest(HttpServletRequest request){
		String requestURI = request.getRequestURI();
		return StringUtils.contains(requestURI,"/api/logout");
	}

}
