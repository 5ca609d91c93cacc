/*
 * Tests the heartbeat: what connect sends, how the server's answer reconfigures process collection
 * and the metrics address, and how failures rotate through the heartbeat addresses. Each test
 * steers the shared server through answer and status and then reads the recorded bodies.
 */
package com.aliyun.tianji.cloudmonitor;

import com.aliyun.tianji.cloudmonitor.collect.config.CollectConfigService;
import com.aliyun.tianji.cloudmonitor.connection.ConnectionService;
import com.aliyun.tianji.cloudmonitor.connection.SystemInfo;
import com.aliyun.tianji.cloudmonitor.metric.MetricGatherService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConnectionTest extends AgentTestBase {

    @Test
    public void heartbeatPostsSystemVersionAndDownloadInfo() throws Exception {
        ConnectionService connection = start(ConnectionService.class);
        run(connection::connect);
        // get(0) is the only heartbeat, because reset cleared the recorded requests.
        JsonObject heartbeat = new Gson().fromJson(bodies("/heartbeat").get(0), JsonObject.class);
        assertEquals(context.getBean(SystemInfo.class).getSerialNumber(),
                heartbeat.getAsJsonObject("systemInfo").get("serialNumber").getAsString());
        assertEquals("1.0.0", heartbeat.getAsJsonObject("versionInfo").get("version").getAsString());
        assertTrue(heartbeat.getAsJsonObject("versionInfo").get("fileInfos").isJsonArray());
        assertTrue(heartbeat.get("downloadFileInfos").isJsonArray());
        // The timestamp must fall within ten seconds of now.
        assertTrue(System.currentTimeMillis() - heartbeat.get("timestamp").getAsLong() < 10000);
    }

    @Test
    public void answerConfiguresProcessNamesAndMetricsAddress() throws Exception {
        // A real process whose command line, sleep 31337, is the one process name in the answer,
        // so the process metric should count exactly 1.
        Process process = new ProcessBuilder("sleep", "31337").start();
        try {
            ConnectionService connection = start(ConnectionService.class);
            MetricGatherService metrics = context.getBean(MetricGatherService.class);
            answer = "{\"collectConfig\": {\"processNames\": [\"sleep 31337\"]}, \"metricsURI\": \"" + URL + "/moved\"}";
            run(connection::connect);
            run(metrics::commit);
            // Expects the metrics body at the moved address to hold a vm.process.number line with
            // value 1.0 and the process name form-encoded, the space becoming +.
            assertTrue(bodies("/moved").get(0).matches("(?s)(.*\n)?vm\\.process\\.number \\d+ 1\\.0 [^\\n]*processName=sleep\\+31337.*"));
        } finally {
            process.destroy();
        }
    }

    @Test
    public void nullConfigOrFailedConnectKeepsConfigAndMetricsAddress() throws Exception {
        ConnectionService connection = start(ConnectionService.class);
        CollectConfigService config = context.getBean(CollectConfigService.class);
        MetricGatherService metrics = context.getBean(MetricGatherService.class);
        // A valid config, then a null config, then a failed call; each later step must leave x in
        // place.
        answer = "{\"collectConfig\": {\"processNames\": [\"x\"]}}";
        run(connection::connect);
        answer = "{\"collectConfig\": null}";
        run(connection::connect);
        assertEquals(Collections.singleton("x"), config.getCollectConfig().getProcessNames());
        // A 500 reply counts as a failed connect, so neither the y config nor the moved metrics
        // address is applied.
        status = 500;
        answer = "{\"collectConfig\": {\"processNames\": [\"y\"]}, \"metricsURI\": \"" + URL + "/moved\"}";
        run(connection::connect);
        assertEquals(Collections.singleton("x"), config.getCollectConfig().getProcessNames());
        assertEquals(URL + "/metrics", metrics.getURI());
    }

    @Test
    public void threeFailedHeartbeatsMoveToTheNextAddressAndWrapRound() throws Exception {
        String dead = "http://localhost:1/heartbeat";
        // The first address refuses connections on port 1, and the second is the test server.
        System.setProperty("heartbeat.uris", dead + "," + URL + "/heartbeat");
        try {
            ConnectionService connection = start(ConnectionService.class);
            for (int i = 0; i < 2; i++) {
                run(connection::connect);
            }
            // Two failures are not yet enough to switch addresses.
            assertEquals(dead, connection.getURI());
            run(connection::connect);
            // The third failure moves to the next address.
            assertEquals(URL + "/heartbeat", connection.getURI());
            status = 500;
            for (int i = 0; i < 3; i++) {
                run(connection::connect);
            }
            // All three 500 replies came from the live server, and after the third the address
            // wraps back to the first one.
            assertEquals(3, bodies("/heartbeat").size());
            assertEquals(dead, connection.getURI());
        } finally {
            // Restores the value set by the static initializer, so later tests reach the test
            // server.
            System.setProperty("heartbeat.uris", URL + "/heartbeat");
        }
    }
}
