/*
 * Tests the HTTP proxy settings read from system properties. With a host set, requests go to the
 * proxy and carry Basic credentials. With only a user set, requests go directly to the server.
 */
package com.aliyun.tianji.cloudmonitor;

import com.aliyun.tianji.cloudmonitor.connection.ConnectionService;

import java.util.Base64;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProxyTest extends AgentTestBase {

    @Test
    public void requestsGoThroughTheConfiguredProxyWithCredentials() throws Exception {
        // The test server itself acts as the proxy, so its port is the proxy port.
        String port = URL.substring(URL.lastIndexOf(':') + 1);
        String[][] settings = {{"http.proxy.auto", "false"}, {"http.proxy.host", "localhost"}, {"http.proxy.port", port},
                {"http.proxy.user", "agent"}, {"http.proxy.password", "secret"}, {"heartbeat.uris", "http://monitor.invalid/heartbeat"}};
        for (String[] setting : settings) {
            System.setProperty(setting[0], setting[1]);
        }
        try {
            // The server answers 407 until Proxy-Authorization arrives, so the last recorded
            // request is the one that carries credentials.
            proxy = true;
            ConnectionService connection = start(ConnectionService.class);
            run(connection::connect);
        } finally {
            for (String[] setting : settings) {
                System.clearProperty(setting[0]);
            }
            System.setProperty("heartbeat.uris", URL + "/heartbeat");
        }
        String[] proxied = requests.get(requests.size() - 1);
        assertEquals("http://monitor.invalid/heartbeat", proxied[0]);
        // Expects the Basic scheme followed by the Base64 of agent:secret.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("agent:secret".getBytes()), proxied[2]);
    }

    @Test
    public void aProxyUserWithoutAProxyHostGoesDirect() throws Exception {
        System.setProperty("http.proxy.auto", "false");
        System.setProperty("http.proxy.user", "agent");
        try {
            run(start(ConnectionService.class)::connect);
        } finally {
            System.clearProperty("http.proxy.auto");
            System.clearProperty("http.proxy.user");
        }
        // Exactly one heartbeat reached the test server directly.
        assertEquals(1, bodies("/heartbeat").size());
    }
}
