/*
 * Serializable holder for the fields of a token, namely its text, app key, refresh token, uid,
 * redirect URL and user name, each read and written through plain accessors with no checks.
 */
package com.soldadex.sso.client.api;

import java.io.Serializable;

public class Token implements Serializable {
    /**
     * A fixed serial version keeps serialized instances readable as long as the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String text;
    private String appKey;
    private String refreshToken;
    private String uid;
    private String redirectUrl;
    private String userName;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Lists all six fields in declaration order, the refresh token included, and a null field
        // prints as the text null.
        return "Token{text=" + text + ", appKey=" + appKey + ", refreshToken=" + refreshToken + ", uid=" + uid
                + ", redirectUrl=" + redirectUrl + ", userName=" + userName + "}";
    }
}
