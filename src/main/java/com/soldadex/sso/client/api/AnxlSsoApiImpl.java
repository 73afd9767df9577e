/*
 * Acts as a single sign-on client that calls a remote passport server to turn an authorization
 * code into a token, check or refresh that token, and bind, unbind, log out or look up users. Each
 * remote call builds a field map with a millisecond timestamp, signs it with the app secret
 * through SignUtil, adds the result as "sign", sends it with Request and reads the JSON body.
 * Token data returned by the server is kept in userTokenList under the access token: getToken and
 * checkToken fill it, findLocalUserId reads it, logout removes entries and the refresh path moves
 * them. checkToken may first consult an optional cloud cache, then the server, and refreshes the
 * token when the server answers "1000".
 */
package com.soldadex.sso.client.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.soldadex.sso.client.api.util.SessionUtil;
import com.soldadex.sso.client.api.util.SignUtil;
import com.soldadex.sso.client.conf.AnxlSsoServerConfig;
import com.soldadex.sso.client.support.AnxlSsoSupport;
import com.soldadex.sso.client.support.JsonUtil;
import com.soldadex.sso.client.support.MapUtil;
import com.soldadex.sso.client.support.Request;
import com.soldadex.sso.client.support.Response;
import com.soldadex.sso.client.support.Time;
import com.cloudcache.client.cluster.base.CloudCacheClientBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnxlSsoApiImpl extends AbstractAnxlSsoApi implements AnxlSsoApi {
    private Logger log = LoggerFactory.getLogger(getClass());

    public AnxlSsoApiImpl(String serverUrl){
        super.setServerUrl(serverUrl);
    }

    /**
     * Maps access-token text to the server's "data" object; one map serves every request handled
     * by this instance. Entries are removed only by logout and by the refresh branch of
     * checkToken. ConcurrentHashMap rejects null keys, so a put with a missing access_token throws
     * NullPointerException.
     */
    private ConcurrentHashMap<String,JSONObject> userTokenList=new ConcurrentHashMap<>();
    @Override
    public Token getToken(Map<String, String[]> parameterMap, AnxlSsoServerConfig config) {
        Request request = new Request();
        request.setUrl(getServerUrl() + "/passport/api/getToken");
        // Both "code" and "status" must be present; a missing parameter makes get return null and
        // the array index throw NullPointerException.
        final String code = parameterMap.get("code")[0];
        final String status = parameterMap.get("status")[0];

        // The timestamp has 17 digits, down to milliseconds, and goes into the signed fields.
        Map<String, Object> fields = MapUtil.stringObjectMap("code", code, "timestamp", Time.now().toString("yyyyMMddHHmmssSSS"));
        fields.put("code",code);
        fields.put("grantType","authorization_code");

        String[] redirectUri = parameterMap.get("redirectUrl");
        if (redirectUri != null && !StringUtils.isEmpty(redirectUri[0])){
            // Cuts the URL at the first '&' or encoded "%26", so "/home?x=1&y=2" is sent as
            // "/home?x=1".
            fields.put("redirectUrl",redirectUri[0].replaceAll("&.*|%26.*", ""));
        }
        fields.put("clientId",config.getAppKey());
        fields.put("clientSecret",config.getAppSecret());
        fields.put("status",status);
        // The signature is computed before "sign" is added, so it covers every other field but not
        // itself; adding fields after this line would leave them unsigned.
        String sign = SignUtil.sign(fields, config.getAppSecret());
        fields.put("sign", sign);
        request.setFields(fields);
        Response response = request.execute();
        log.debug("[sso][getToken] getToken:{}",response);

          JSONObject jsonObject=JSON.parseObject(response.getBody());
         String returnCode= jsonObject.getString("code");
        Token token = new Token();
        // Success needs both a non-empty request code and a returned code of "0"; the data is
        // cached so findLocalUserId and checkToken can reuse it without a server call.
        if (!StringUtils.isEmpty(code)&&"0".equals(returnCode)) {

            JSONObject data=JSON.parseObject(jsonObject.getString("data"));
            log.info("token, code=" + code + ", response=" + response);
            token.setText(data.getString("access_token"));
            token.setAppKey(data.getString("app_key"));
            token.setRefreshToken(data.getString("refresh_token"));
            token.setUid(data.getString("userId"));
            token.setRedirectUrl(data.getString("redirect_url"));
            token.setUserName(data.getString("userName"));
            userTokenList.put(token.getText(),data);
            return token;
        }
        // On a non-success answer that still carries "data", that string is taken as a redirect
        // URL and the token comes back with every other field null, so callers must check which
        // case they got.
        if(!StringUtils.isEmpty(jsonObject.getString("data"))){
            token.setRedirectUrl(jsonObject.getString("data"));
            return token;
        }

        // With neither success nor data, the server's "message" ends up in the exception text.
        throw new RuntimeException("Error from sever:" + jsonObject.getString("message"));
    }

    @Override
    public String findLocalUserId(Token token, String appSecret) {
        // Answers only from the local map, so a token is found only if getToken or checkToken
        // cached it in this same instance.
        JSONObject jsonObject = userTokenList.get(token.getText());
        if (jsonObject==null){
            return null;
        }
        // Cached data that holds an "error" value gives null, the same as a token that is not
        // cached.
        String error = jsonObject.getString("error");
        if (StringUtils.isEmpty(error)) {
            String userId = jsonObject.getString("userId");
            log.info("findLocalUserId, token=" + token.getText() + ", response=" + jsonObject + ", userId=" + userId);
            return userId;
        }
        log.info("response=" + jsonObject);
        return null;
    }

    @Override
    public void bindLocalUser(Token token, String local_user_id, String appSecret) {
        // Sends the token and local user id, signed with the given secret; any non-empty "error"
        // in the reply throws with the whole response as the message.
        Request request = new Request();
        request.setUrl(getServerUrl() + "/passport/api/save_user_third.json");
        Map<String, Object> fields = MapUtil.stringObjectMap("token", token.getText(), "local_user_id", local_user_id, "timestamp", Time.now().toString("yyyyMMddHHmmssSSS"));
        String sign = SignUtil.sign(fields, appSecret);
        fields.put("sign", sign);
        request.setFields(fields);
        Response response = request.execute();
        JSONObject jsonObject=JSON.parseObject(response.getBody());
        String error = jsonObject.getString("error");
        if (StringUtils.isEmpty(error)) {
            log.info("bindLocalUser, token=" + token.getText() + ", local_userid=" + local_user_id + ", response=" + response);
            return;
        }
        throw new RuntimeException(response + "");
    }

    @Override
    public void unBindLocalUser(Token token, String appSecret) {
        // Same request pattern as bindLocalUser, with only the token and timestamp signed.
        Request request = new Request();
        request.setUrl(getServerUrl() + "/passport/api/logout_by_token.json");
        Map<String, Object> fields = MapUtil.stringObjectMap("token", token.getText(), "timestamp", Time.now().toString("yyyyMMddHHmmssSSS"));
        String sign = SignUtil.sign(fields, appSecret);
        fields.put("sign", sign);
        request.setFields(fields);
        Response response = request.execute();
        JSONObject jsonObject=JSON.parseObject(response.getBody());
        String error = jsonObject.getString("error");
        if (StringUtils.isEmpty(error)) {
            log.info("unBindLocalUser, token=" + token.getText() + ", response=" + response);
            return;
        }
        throw new RuntimeException(response + "");
    }

    @Override
    public void logout(Token token, String appSecret) {
        log.debug("client logout");
        // A null token or empty token text returns at once, with no server call and no cache
        // change.
        if (token==null || StringUtils.isEmpty(token.getText()))return;
        String tokenStr = token.getText();
        // The local entry is dropped before the remote call, so it is gone even when the server
        // reply then causes an exception.
        if (userTokenList.containsKey(tokenStr)){
            userTokenList.remove(tokenStr);
        }
        Request request = new Request();
        log.debug("client logout request0");
        request.setUrl(getServerUrl() + "/passport/api/logout");
        log.debug("client logout request");
        Map<String, Object> fields = MapUtil.stringObjectMap("token",tokenStr, "timestamp", Time.now().toString("yyyyMMddHHmmssSSS"));
        String sign = SignUtil.sign(fields, appSecret);
        fields.put("sign", sign);
        request.setFields(fields);
        Response response = request.execute();
        log.debug("logout response:{}",response);
        JSONObject jsonObject=JSON.parseObject(response.getBody());
        log.debug("logout response body:{}",jsonObject);
        String error = jsonObject.getString("error");
        if (StringUtils.isEmpty(error)) {
            log.info("logout, token=" + token.getText() + ", response=" + response);
            return;
        }
        // A reply with an "error" value throws after the cache entry is already removed.
        throw new RuntimeException(response + "");
    }

    @Override
    public AccountDto getUserByLocalUserId(Token token, String localUserId, String appSecret) {
        Request request = new Request();
        request.setUrl(getServerUrl() + "/passport/api/getUser");
       // Only token and userId are signed here; unlike the other calls, no timestamp is added.
       Map<String, Object> fields = MapUtil.stringObjectMap("token", token.getText(), "userId", localUserId);
        String sign = SignUtil.sign(fields, appSecret);
        fields.put("sign", sign);
        request.setFields(fields);
        Response response = request.execute();
        JSONObject jsonObject=JSON.parseObject(response.getBody());
        // A body that fastjson cannot turn into an object yields null and is reported as an
        // exception carrying the response.
        if(null==jsonObject){
            throw new RuntimeException(response + "");
        }
        String code=jsonObject.getString("code");
        if (!StringUtils.isEmpty(code)&&code.equals("0")) {
            log.info("getUserByLocalUserId, token=" + token.getText() + ", response=" + response);

            String data=jsonObject.getString("data");

            // The "data" string of a "0" reply is deserialized into AccountDto; any other code
            // throws.
            return (AccountDto)JsonUtil.getJsonStringToObject(data,AccountDto.class);
        }
        throw new RuntimeException(response + "");
    }

    @Override
    public JSONObject checkToken(HttpServletRequest request, HttpServletResponse response,String tokenStr,AnxlSsoServerConfig config) {
        // Every path returns a JSON object with code "0" or "999" and a message; exceptions are
        // caught below and turned into "999", so callers never see one.
        try {
        	JSONObject result = new JSONObject();
            Token token=new Token();       	
        	// A blank tokenStr takes the token from the session; if the session holds none, the
        	// next access throws and ends in the catch block.
        	if(StringUtils.isBlank(tokenStr))
        	    token=(Token)request.getSession().getAttribute(AnxlSsoSupport.SSO_CONTEXT);
        	else {
        	    token.setText(tokenStr);
        	    // A token given as a string carries only its text and, when cached, its refresh
        	    // token; its uid stays empty, which later triggers filling it from the server
        	    // data.
        	    JSONObject tokenData = userTokenList.get(tokenStr);
        	    if (tokenData != null) token.setRefreshToken(tokenData.getString("refresh_token"));
        	}
        	
        	// With a cache client configured, a cache hit is accepted without asking the server.
        	if(config.getCloudCacheClientBean()!=null) {
        		String checkStr = config.getCloudCacheClientBean().cloudCacheClient.get(token.getText());
        		if(!StringUtils.isEmpty(checkStr)) {
        		    Token tokenInRedis = JSONObject.parseObject(checkStr, Token.class);
        		    if(tokenInRedis!=null) {
        		    	request.getSession().setAttribute(AnxlSsoSupport.SSO_CONTEXT,tokenInRedis);
                        // Rewrites the shared-domain "token" cookie for 24 * 60 * 60 = 86400
                        // seconds.
                        SessionUtil.put(response, config.getSharedDomain(), "token", token.getText(), 24 * 60 * 60);
        		    	result.put("code", "0");
        		    	result.put("msg", "验证token成功!");
        		    	return result;
        		    }else {
        		    	// A cache entry that parses to null is reported as a failure without
        		    	// asking the server.
        		    	log.debug("cache token str:{} is valid:{}",tokenInRedis,token.getText());
        		    	result.put("code", "999");
        		    	result.put("msg", "验证token失败!");
        		    	return result;
        		    }
        		}else {
        			log.debug("request to server to check token:{}",token.getText());
        		}
        	}

        	// Reached when there is no cache client or the cache has no entry for this token.
        	Request remoteRequest = new Request();
            remoteRequest.setUrl(getServerUrl() + "/passport/api/checkToken");
           Map<String, Object> fields = MapUtil.stringObjectMap("accessToken", token.getText(),"timestamp", Time.now().toString("yyyyMMddHHmmssSSS"));
            String sign = SignUtil.sign(fields, config.getAppSecret());
            fields.put("sign", sign);
            remoteRequest.setFields(fields);
            Response remoteResponse = remoteRequest.execute();
            log.info("[sso][checkToken] response:{}",remoteResponse.getBody());
            JSONObject resultJsonObj = JSON.parseObject(remoteResponse.getBody());
            
            // A body that is not a JSON object gives "999" with the raw body in the message.
            if(null==resultJsonObj){
            	 log.warn("[sso][checkToken] response transfer to Json fail!");
            	 result.put("code", "999");
            	 result.put("msg", "rsponse:"+remoteResponse.getBody());
                 return result;
            }
            
            String code=resultJsonObj.getString("code");
            if (!StringUtils.isEmpty(code)&&code.equals("0")) {
                log.info("authorize, token=" + token.getText() + ", response=" + remoteResponse);
                
                String dataStr = resultJsonObj.getString("data");               
                if(!StringUtils.isEmpty(dataStr)) {
                	JSONObject dataObject = JSON.parseObject(dataStr);
                	if(null==dataObject){
                		log.warn("[sso][checkToken] response data:{} transfer to Json fail!",dataStr);
                		result.put("code", "999");
                		result.put("msg", "解释单点登录服务器返回数据出错!");
                         return result;
                    }
                	// A session token that already has a uid is kept unchanged; only a token
                	// without one is filled from the data, cached and stored in the session.
                	if(StringUtils.isEmpty(token.getUid())) {
                		log.info("shared Token:{}",token.toString());
                		// fillTokenByResponseData mutates the token in place and may replace its
                		// text with the access_token from the reply.
                		token=fillTokenByResponseData(token,dataObject);
                		log.info("shared Token after check:{}",token.toString());
                		userTokenList.put(token.getText(), dataObject);
                		request.getSession().setAttribute(AnxlSsoSupport.SSO_CONTEXT,token);
                	}
                	
                	result.put("code", "0");
                	result.put("msg", "验证成功!");
                    if(config.getCloudCacheClientBean()!=null) {                    	
                    	log.debug("[checkToken] cache token:{} check result!",token.getText());
                    	// Stores the token JSON with an expiry argument of 1, so checks inside
                    	// that window take the cache path above.
                    	config.getCloudCacheClientBean().cloudCacheClient.setex(token.getText(), JSONObject.toJSONString(token),1);              
                    }
                    log.debug("写入客户端cookie");
                    SessionUtil.put(response, config.getSharedDomain(), "token", token.getText(), 24 * 60 * 60);
                	return result;
                }else{
                	log.warn("[sso][checkToken] response data is null");
                	result.put("code", "999");
                	result.put("msg", "单点登录服务器返回数据出错!");
                    return result;
                }
            }else if(!StringUtils.isEmpty(code)&&code.equals("1000")) {           	

                Request refreshTokenRequest = new Request();
                refreshTokenRequest.setUrl(getServerUrl() + "/passport/api/refreshToken");
                // The cookie is cleared before refreshing, so a failed refresh leaves the client
                // without a token cookie.
                SessionUtil.clearClientCache(response,config.getSharedDomain(),"token");
                // The refresh token is null when tokenStr was not in the local map, and is still
                // sent that way.
                Map<String, Object> refreshFields = MapUtil.stringObjectMap("accessToken", token.getText(),"refreshToken", token.getRefreshToken(),"timestamp", Time.now().toString("yyyyMMddHHmmssSSS"));
                String refreshSign = SignUtil.sign(refreshFields, config.getAppSecret());
                refreshFields.put("sign", refreshSign);
                refreshTokenRequest.setFields(refreshFields);
                
                remoteResponse = refreshTokenRequest.execute();
                log.info("[checkToken][refreshToken] response:{}",remoteResponse.getBody());
                resultJsonObj = JSON.parseObject(remoteResponse.getBody());
                if(null==resultJsonObj){
                	log.warn("[checkToken][refreshToken] response transfer to json fail!");
                	result.put("code", "999");
                	result.put("msg", "刷新session失败!");
                	return result;    	
                }
                
                code=resultJsonObj.getString("code");
                if (!StringUtils.isEmpty(code)&& "0".equals(code)) {
                	
                    JSONObject data=JSON.parseObject(resultJsonObj.getString("data"));
                    log.info("token, code=" + code + ", remoteResponse=" + remoteResponse);
                	// The old key is removed before filling because the refreshed token's text
                	// changes; the data is then stored under the new access token.
                	userTokenList.remove(token.getText());
                	token=fillTokenByResponseData(token,data);
                	userTokenList.put(token.getText(),data);
                	request.getSession().setAttribute(AnxlSsoSupport.SSO_CONTEXT,token); 

                    SessionUtil.put(response, config.getSharedDomain(), "token", token.getText(), 24 * 60 * 60);

                	result.put("code", "0");
                	result.put("msg", "重新登录成功!");
                	return result;
                                       
                }else {
                	log.warn("[checkToken][refreshToken] refresh token fail!");
                	result.put("code", "999");
                	result.put("msg", "msg:"+resultJsonObj.getString("message"));
                	return result;
                }
                
            }else {
            	// Any other code, including an empty one, gives "999" with the server's "message".
            	result.put("code", "999");
            	result.put("msg", "msg:"+resultJsonObj.getString("message"));
            	return result;
            }
        }catch (Exception e){
        	// A fresh result object is built here because the one from the try block is out of
        	// scope.
        	JSONObject result = new JSONObject();
            log.error("单点登录认证失败, Exception:{}", e);
        	result.put("code", "999");
        	result.put("msg", "验证异常!");
            return result;
        }
    }
    
    /**
     * Overwrites all six token fields from the data, setting null for any missing key, and returns
     * the same instance it was given.
     */
    private Token fillTokenByResponseData(Token token,JSONObject jsonData) {
    	
 	   	token.setText(jsonData.getString("access_token"));
 	   	token.setAppKey(jsonData.getString("app_key"));
 	   	token.setRefreshToken(jsonData.getString("refresh_token"));
 	   	token.setRedirectUrl(jsonData.getString("redirect_url"));
 	   	token.setUid(jsonData.getString("userId"));
 	   	token.setUserName(jsonData.getString("userName"));
 	   	return token;
 	   
    }
}
