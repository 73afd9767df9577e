/*
 * Declares operations that build a Token from request parameters and server config, then use it
 * with an app secret to find, bind or unbind a local user id, fetch its account, or log out.
 */
package com.soldadex.sso.client.api;

import com.alibaba.fastjson.JSONObject;
import com.soldadex.sso.client.conf.AnxlSsoServerConfig;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface AnxlSsoApi {
    Token getToken(Map<String, String[]> parameterMap,AnxlSsoServerConfig config);
    String findLocalUserId(Token token, String appSecret);
    void bindLocalUser(Token token, String local_user_id, String appSecret);
    void unBindLocalUser(Token token, String appSecret);
    void logout(Token token, String appSecret);
    AccountDto getUserByLocalUserId(Token token, String localUserId, String appSecret);
    /**
     * Takes a raw token string with the servlet request and response, and returns JSON.
     */
    JSONObject checkToken(HttpServletRequest request, HttpServletResponse response,String token ,AnxlSsoServerConfig config);
}
