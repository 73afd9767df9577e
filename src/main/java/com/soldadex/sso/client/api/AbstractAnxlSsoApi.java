/*
 * Base class that keeps a server URL for subclasses through a plain getter and setter.
 */
package com.soldadex.sso.client.api;

public abstract class AbstractAnxlSsoApi {
    private String serverUrl;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
