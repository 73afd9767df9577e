package com.soldadex.sso.client.service;

import com.soldadex.sso.client.api.AccountDto;
import com.soldadex.sso.client.api.Token;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 以下方法声明在客户端应用中实现，以实现与本地用户账户系统的整合
 */
public interface AnxlSsoClientService {

	/**
	 * 返回本地账户用户的ID
	 * @param token
	 * @return
	 */
	String findLocalUserId(Token token);
	
	/**
	 * 通用sso code 登录成功后的处理
	 * @param localUserId 不允焉为空字符串
	 * @param request
	 * @param response
	 */
	void loginSuccess(String localUserId,HttpServletRequest request,HttpServletResponse response);
	
	/**
	 * 如果返回的用户ID为空字符串，表示SSO平台的这个用户还没有在本地系统进行绑定，此事按业务设计，应该跳到关联登录页面
	 * @param token
	 * @param request
	 * @param response
	 */
	void notBindLocalUser(Token token,HttpServletRequest request,HttpServletResponse response);
	
	
	/**
	 * SSO平台的token与指定的本地成户账号进行绑定,如果本地账户系统已经绑定SSO平台的账号，请先取消绑定
	 * @param token
	 * @param localUserId
	 */
	void bindLocalUser(Token token,String localUserId);
	
	/**
	 * 取消SSO平台的账号与本地系统账号之间的绑定，（请确认，在业务逻辑层面允许这个操作）
	 * @param token
	 */
	void unBindLocalUser(Token token);
	
	/**
	 * 实现本地用户ID到本地用户账号的查询
	 * @param localUserId
	 * @param request
	 * @param response
	 * @return
	 */
	AccountDto getUserByLocalUserId(String localUserId,HttpServletRequest request,HttpServletResponse response);
	
	
	/**
	 * 实现本地用户注销 只是转接时需用，转接中会登出再重新登入，也调用此接口
	 * @param request
	 * @param response
	 */
	void logout(HttpServletRequest request, HttpServletResponse response);
}
