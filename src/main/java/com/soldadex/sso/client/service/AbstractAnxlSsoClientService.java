package com.soldadex.sso.client.service;

import com.soldadex.sso.client.api.AccountDto;
import com.soldadex.sso.client.api.Token;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 以下方法声明在客户端应用中实现，以实现与本地用户账户系统的整合
 */
public class AbstractAnxlSsoClientService implements AnxlSsoClientService{

	/**
	 * 返回本地账户用户的ID
	 * @param token
	 * @return
	 */
	@Override
	public String findLocalUserId(Token token) {
		throw new RuntimeException("unimplemented method, this="+this);
	}
	

	/**
	 * 通用sso code 登录成功后的处理
	 * @param localUserId 不允焉为空字符串
	 * @param request
	 * @param response
	 */
	@Override
	public void loginSuccess(String localUserId,HttpServletRequest request,HttpServletResponse response) {
		throw new RuntimeException("unimplemented method, this="+this);
	}
	
	/**
	 * 如果返回的用户ID为空字符串，表示SSO平台的这个用户还没有在本地系统进行绑定，此事按业务设计，应该跳到关联登录页面
	 * @param request
	 * @param response
	 */
	@Override
	public void notBindLocalUser(Token token,HttpServletRequest request,HttpServletResponse response) {
		throw new RuntimeException("unimplemented method, this="+this);
	}
	
	/**
	 * SSO平台的token与指定的本地成户账号进行绑定,如果本地账户系统已经绑定SSO平台的账号，请先取消绑定
	 * @param localUserId
	 */
	@Override
	public void bindLocalUser(Token token,String localUserId) {
		throw new RuntimeException("unimplemented method, this="+this);
	}
	
	/**
	 * 取消SSO平台的账号与本地系统账号之间的绑定，（请确认，在业务逻辑层面允许这个操作）
	 * @param token
	 */
	@Override
	public void unBindLocalUser(Token token) {
		throw new RuntimeException("unimplemented method, this="+this);
	}
	
	/**
	 * 实现本地用户ID到本地用户账号的查询
	 * @param localUserId
	 * @param request
	 * @param response
	 * @return
	 */
	@Override
	public AccountDto getUserByLocalUserId(String localUserId,HttpServletRequest request,HttpServletResponse response) {
		throw new RuntimeException("unimplemented method, this="+this);
	}

	/**
	 * 实现本地用户注销 只是转接时需用，转接中会登出再重新登入，也调用此接口
	 * @param request
	 * @param response
	 */
    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        throw new RuntimeException("unimplemented method, this="+this);
    }
}
