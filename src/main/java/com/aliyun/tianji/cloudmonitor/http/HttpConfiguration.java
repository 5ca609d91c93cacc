/*
 * Builds the HTTP request settings and the client used to post metrics, both from the proxy chosen
 * by the proxy manager. The manager caches its choice, so both beans see the same proxy host, and
 * whichever bean is built first triggers the proxy probing.
 */
package com.aliyun.tianji.cloudmonitor.http;

import org.apache.commons.lang.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
class HttpConfiguration {

    @Autowired
    private HttpProxyManager httpProxyManager;


    @Bean
    public RequestConfig getRequestConfig(){

        // Five-second limits for connecting and for waiting on socket data; this config is
        // attached to each post, not to the client.
        RequestConfig.Builder builder= RequestConfig.custom()
                .setSocketTimeout(5000)
                .setConnectTimeout(5000);

        // The host is null when no proxy was chosen, which leaves requests going directly to the
        // target.
        builder.setProxy(httpProxyManager.getHttpProxyConfig().getHttpHost());

        return builder.build();
    }

    @Bean
    public CloseableHttpClient getHttpClient(){

        HttpProxyConfig config= httpProxyManager.getHttpProxyConfig();

        HttpClientBuilder builder=HttpClientBuilder.create();

        // Credentials are added only when a user is set and a proxy host was chosen. The scope is
        // the proxy host, so they go only to that host.
        if(StringUtils.isNotBlank(config.getUser()) && config.getHttpHost() != null){
            //用户名密码代理
            BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(
                    new AuthScope(config.getHttpHost()),
                    new UsernamePasswordCredentials(config.getUser(), config.getPassword()));

            builder.setDefaultCredentialsProvider(credsProvider);

        }


        return builder.build();
    }


}
