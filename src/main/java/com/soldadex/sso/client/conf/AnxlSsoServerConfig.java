/*
 * Plain bean of settings filled through setters: a server URL, an app key and secret, a shared
 * domain, a server context path and a cache client bean. Nothing is validated or derived here, so
 * any check of these values happens where they are read.
 */
package com.soldadex.sso.client.conf;

import com.cloudcache.client.cluster.base.CloudCacheClientBean;

/**
 * 单点登录服务器配置
 */
public class AnxlSsoServerConfig {
    private String serverUrl;
    private String appKey;
    private String appSecret;
    private String sharedDomain;
    /**
     * Defaults to the empty string rather than null, so the getter returns empty when it was never
     * set, while every other field stays null until set.
     */
    private String serverContextPath = "";
    /**
     * Only the reference is stored, and this class never creates or closes the client.
     */
    private CloudCacheClientBean cloudCacheClientBean;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getSharedDomain() {
        return sharedDomain;
    }

    public void setSharedDomain(String sharedDomain) {
        this.sharedDomain = sharedDomain;
    }

    public String getServerContextPath() {
        return serverContextPath;
    }

    public void setServerContextPath(String serverContextPath) {
        this.serverContextPath = serverContextPath;
    }

    public CloudCacheClientBean getCloudCacheClientBean() {
        return cloudCacheClientBean;
    }

    public void setCloudCacheClientBean(CloudCacheClientBean cloudCacheClientBean) {
        this.cloudCacheClientBean = cloudCacheClientBean;
    }
}
