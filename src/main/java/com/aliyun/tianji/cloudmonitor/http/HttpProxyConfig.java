/*
 * Package-private holder for an HTTP proxy host and the user and password that go with it, kept as
 * plain get and set properties with no validation.
 */
package com.aliyun.tianji.cloudmonitor.http;

import org.apache.http.HttpHost;

/**
 * http代理配置, httpHost为null时不使用代理
 */
class HttpProxyConfig {
    private HttpHost httpHost;
    /**
     * User and password are stored as given, and nothing here checks that they are set together or
     * alongside a host.
     */
    private String user;
    private String password;

    public HttpHost getHttpHost() {
        return httpHost;
    }

    public void setHttpHost(HttpHost httpHost) {
        this.httpHost = httpHost;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
