/*
 * Decides once, lazily, which HTTP proxy outbound requests use, and holds the proxy user and
 * password. With auto on, the default, it shuffles a built-in host list and keeps the first host
 * that accepts a TCP connection on port 3128; the configured host and port are then not used. With
 * auto off, a non-blank configured host is used with the configured port; otherwise no proxy is
 * set.
 */
package com.aliyun.tianji.cloudmonitor.http;

import com.aliyun.tianji.cloudmonitor.utils.IOUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
class HttpProxyManager {


    @Value("${http.proxy.host:}")
    private String host;
    @Value("${http.proxy.port:3128}")
    private int port;

    @Value("${http.proxy.user:}")
    private String user;

    @Value("${http.proxy.password:}")
    private String password;

    @Value("${http.proxy.auto:true}")
    private boolean auto;


    //http proxy服务器,3128端口
    private String[] httpProxyHosts= new String[]{
            "hzcmsproxy.aliyun.com",
            "bjcmsproxy.aliyun.com",
            "qdcmsproxy.aliyun.com",
            "szcmsproxy.aliyun.com",
            "hkcmsproxy.aliyun.com",
            "mgcmsproxy.aliyun.com",
            "xjpcmsproxy.aliyun.com",
            "shcmsproxy.aliyun.com"
    };

    private HttpProxyConfig httpProxyConfig;

    private Log log= LogFactory.getLog(getClass());

    /**
     * Synchronized, so concurrent first calls probe only once; later calls return the cached
     * result, even one with no host.
     */
    public synchronized HttpProxyConfig getHttpProxyConfig(){

        if(httpProxyConfig==null){
            //初始化
            httpProxyConfig= new HttpProxyConfig();
            if(auto) {
                //auto 逻辑
                log.info("自动选择http proxy");

                // The list is backed by the array, so shuffling reorders httpProxyHosts itself,
                // and each process may try the hosts in a different order.
                List<String> tmpList = Arrays.asList(httpProxyHosts);
                Collections.shuffle(tmpList);

                for(String proxyHost:tmpList){
                    // Each probe can take up to one second to time out, so with all eight hosts
                    // unreachable the first call blocks for about eight seconds plus DNS time, and
                    // httpHost stays null.
                    if(test(proxyHost,3128)){
                        log.info("自动选择http proxy: " + proxyHost + ":3128");
                        HttpHost httpHost = new HttpHost(proxyHost, 3128);
                        httpProxyConfig.setHttpHost(httpHost);
                        break;
                    }
                }
            }else if(!StringUtils.isBlank(host)){
                //指定代理生效
                log.info("指定http proxy: " + host + ":" + port);
                HttpHost httpHost = new HttpHost(host, port);
                httpProxyConfig.setHttpHost(httpHost);
            }
            // User and password are stored in every branch, even when no proxy host was set.
            httpProxyConfig.setUser(user);
            httpProxyConfig.setPassword(password);
            return httpProxyConfig;
        }else{
            return httpProxyConfig;
        }

    }

    private boolean test(String host,int port){
            Socket socket= new Socket();
        try {
            // connect throws UnknownHostException, a subclass of IOException, when the name cannot
            // be resolved, so that catch has to stay first.
            socket.connect(new InetSocketAddress(host,port),1000);
            return true;
        } catch (UnknownHostException e) {
            log.warn("域名解析失败:" + host);
            return false;
        } catch (IOException e) {
            log.warn("proxy不可用," + host + ":" + port);
            return false;
        }finally {
            IOUtils.close(socket);
        }
    }

}
