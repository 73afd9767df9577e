/*
 * Partial implementation of the client service that answers the binding questions by calling the
 * SSO server through an AnxlSsoApi client, signing each call with the configured app secret. The
 * config and the shared API client can be injected; if they are not, the getters look them up in
 * the Spring ApplicationContext on first use and cache them. findLocalUserId and
 * getUserByLocalUserId use that cached client, while bindLocalUser and unBindLocalUser build a new
 * AnxlSsoApiImpl from the server URL on each call. loginSuccess, notBindLocalUser and logout
 * throw, so a concrete subclass must supply them.
 */
package com.soldadex.sso.client.service;

import com.soldadex.sso.client.api.AccountDto;
import com.soldadex.sso.client.api.AnxlSsoApi;
import com.soldadex.sso.client.api.AnxlSsoApiImpl;
import com.soldadex.sso.client.api.Token;
import com.soldadex.sso.client.conf.AnxlSsoServerConfig;
import com.soldadex.sso.client.support.AbstractApplicationContextAware;
import com.soldadex.sso.client.support.AnxlSsoSupport;
import com.soldadex.sso.client.support.Assert;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public abstract class SharedAnxlSsoClientService extends AbstractApplicationContextAware implements AnxlSsoClientService{

	private static final Logger log = LoggerFactory.getLogger(SharedAnxlSsoClientService.class);

	
	/**
	 * Cached API client; filled lazily by getAnxlSsoApi when not set from outside.
	 */
	private AnxlSsoApi anxlSsoApi;

	/**
	 * Null until the setter runs or the first successful context lookup stores it.
	 */
	private AnxlSsoServerConfig anxlSsoServerConfig;
	
	public void setAnxlSsoServerConfig(AnxlSsoServerConfig anxlSsoServerConfig){
		this.anxlSsoServerConfig = anxlSsoServerConfig;
	}
	
	/**
	 * Synchronized on this instance so concurrent first calls perform one lookup. If the lookup
	 * finds nothing, the field stays null, and every later call warns and scans again.
	 */
	public synchronized AnxlSsoServerConfig getAnxlSsoServerConfig() {
		if(null == anxlSsoServerConfig){
			log.warn(getClass().getName()+".anxlSsoServerConfig not setted, try to find it in ApplicationContext");
			ApplicationContext applicationContext = getApplicationContext();
			anxlSsoServerConfig = findAnxlSsoServerConfigInApplicationContext(applicationContext);
		}
		return anxlSsoServerConfig;
	}
	
	/**
	 * Calls getBean for every definition name, which can create beans along the way, and returns
	 * the first AnxlSsoServerConfig in name order. A null context gives null.
	 */
	private static AnxlSsoServerConfig findAnxlSsoServerConfigInApplicationContext(ApplicationContext applicationContext){
		if(null == applicationContext){
			return null;
		}
		String beanDefinitionNames[] = applicationContext.getBeanDefinitionNames();
		for(String beanName : beanDefinitionNames){
			Object bean = applicationContext.getBean(beanName);
			if(bean instanceof AnxlSsoServerConfig){
				log.info("found AnxlSsoServerConfig bean from ApplicationContext, bean="+bean+", beanName="+beanName);
				return (AnxlSsoServerConfig)bean;
			}
		}
		log.error("not found AnxlSsoServerConfig bean from ApplicationContext");
		return null;
	}
	
	/**
	 * Used wherever the config is needed to read the app secret or server URL, so a missing config
	 * is reported through Assert.notNull with this class's name in the message.
	 */
	private AnxlSsoServerConfig getAnxlSsoServerConfigNoNull(){
		AnxlSsoServerConfig anxlSsoServerConfig = getAnxlSsoServerConfig();
		Assert.notNull(anxlSsoServerConfig, getClass().getName()+".anxlSsoServerConfig is null");
		return anxlSsoServerConfig;
	}
	
	
	/**
	 * 返回本地账户用户的ID
	 * @param token
	 * @return
	 */
	@Override
	public String findLocalUserId(Token token) {
		AnxlSsoApi gomeSsoApi = getAnxlSsoApi();
		return gomeSsoApi.findLocalUserId(token, getAnxlSsoServerConfigNoNull().getAppSecret());
	}

	/**
	 * SSO平台的token与指定的本地成户账号进行绑定,如果本地账户系统已经绑定SSO平台的账号，请先取消绑定
	 * @param token
	 * @param localUserId
	 */
	@Override
	public void bindLocalUser(Token token, String localUserId) {
		AnxlSsoServerConfig anxlSsoServerConfig = getAnxlSsoServerConfigNoNull();
		// A fresh client per call, built from the configured server URL rather than the cached
		// anxlSsoApi.
		AnxlSsoApi gomeSsoApi = new AnxlSsoApiImpl(anxlSsoServerConfig.getServerUrl());
		gomeSsoApi.bindLocalUser(token, localUserId, anxlSsoServerConfig.getAppSecret());
	}

	
	/**
	 * 取消SSO平台的账号与本地系统账号之间的绑定，（请确认，在业务逻辑层面允许这个操作）
	 * @param token
	 */
	@Override
	public void unBindLocalUser(Token token) {
		AnxlSsoServerConfig anxlSsoServerConfig = getAnxlSsoServerConfigNoNull();
		AnxlSsoApi gomeSsoApi = new AnxlSsoApiImpl(anxlSsoServerConfig.getServerUrl());
		gomeSsoApi.unBindLocalUser(token, anxlSsoServerConfig.getAppSecret());
	}

	
	/**
	 * loginSuccess, notBindLocalUser and logout must be overridden:
	 * AnxlSsoSupport.handleSsoRedirectRequest calls the first two after every token exchange.
	 */
	@Override
	public void loginSuccess(String localUserId, HttpServletRequest request, HttpServletResponse response) {
		throw new RuntimeException("unimplemented method, this="+this);
	}

	@Override
	public void notBindLocalUser(Token token, HttpServletRequest request, HttpServletResponse response) {
		throw new RuntimeException("unimplemented method, this="+this);
	}

	@Override
	public AccountDto getUserByLocalUserId(String localUserId, HttpServletRequest request,HttpServletResponse response) {
		// The token comes from the session under SSO_CONTEXT, which AnxlSsoSupport stores after a
		// token exchange. Without one, null is returned and the server is not called. A null or
		// empty localUserId falls back to the token's uid: with "" and uid "u1", the lookup uses
		// "u1".
		AnxlSsoServerConfig anxlSsoServerConfig = getAnxlSsoServerConfigNoNull();
		AnxlSsoApi gomeSsoApi = getAnxlSsoApi();
			Token token = (Token)request.getSession().getAttribute(AnxlSsoSupport.SSO_CONTEXT);
		if(token != null){
			if(StringUtils.isEmpty(localUserId)){
				localUserId = token.getUid();
			}
			return gomeSsoApi.getUserByLocalUserId(token, localUserId, anxlSsoServerConfig.getAppSecret());
		}
		return null;
	}

	@Override
	public void logout(HttpServletRequest request, HttpServletResponse response) {
		throw new RuntimeException("unimplemented method, this="+this);
	}

	/**
	 * @return the anxlSsoApi
	 */
	public synchronized AnxlSsoApi getAnxlSsoApi() {
		if(null == anxlSsoApi){
			log.warn(getClass().getName()+".AnxlSsoApiImpl not setted, try to find it in ApplicationContext");
			ApplicationContext applicationContext = getApplicationContext();
			// The bean named anxlSsoApi is cast to AnxlSsoApiImpl, so a bean of another AnxlSsoApi
			// type under that name fails with ClassCastException.
			anxlSsoApi =(AnxlSsoApiImpl)applicationContext.getBean("anxlSsoApi");
		}
		return anxlSsoApi;
	}

	
}
