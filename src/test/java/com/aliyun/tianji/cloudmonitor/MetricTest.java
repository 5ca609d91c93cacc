/*
 * Tests the metric upload: which collector lines a commit posts and in what format, TCP state
 * counts compared with the kernel's own tables, and queue overflow with tag encoding. Each test
 * commits through run, so the upload has reached the server before the recorded bodies are read.
 * The bodies are line-based, one metric per line, with the value printed as a double.
 */
package com.aliyun.tianji.cloudmonitor;

import com.aliyun.tianji.cloudmonitor.connection.SystemInfo;
import com.aliyun.tianji.cloudmonitor.metric.Metric;
import com.aliyun.tianji.cloudmonitor.metric.MetricGatherService;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MetricTest extends AgentTestBase {

    @Test
    public void commitPostsEveryCollectorsLinesTaggedWithTheSerialNumber() throws Exception {
        MetricGatherService service = start(MetricGatherService.class);
        String sn = context.getBean(SystemInfo.class).getSerialNumber();
        run(service::commit);
        // disk and network rates need a second sample, a second or more later
        Thread.sleep(1100);
        run(service::commit);
        List<String> bodies = bodies("/metrics");
        // One upload per commit gives two bodies; only the second can hold the rate metrics.
        assertEquals(2, bodies.size());
        String body = bodies.get(1);
        for (String name : new String[]{"vm.CPUUtilization", "vm.MemoryUtilization", "vm.LoadAverage", "vm.DiskUtilization",
                "vm.DiskIORead", "vm.DiskIOWrite", "vm.DiskIusedUtilization", "vm.InternetNetworkRX",
                "vm.InternetNetworkTX", "vm.ProcessCount", "vm.TcpCount"}) {
            assertTrue(name, ("\n" + body).contains("\n" + name + " "));
        }
        for (String line : body.split("\n")) {
            // Each line reads name, 13-digit millisecond timestamp, value, then space-separated
            // key=value tags.
            assertTrue(line, line.matches("vm\\.\\w+ \\d{13} [-\\d.E]+ (\\w+=\\S+ ?)+"));
            // Every line carries the serial number twice, once as sn and once as instanceId.
            assertTrue(line, line.contains(" sn=" + sn) && line.contains(" instanceId=" + sn));
        }
        // The load average appears once for each period tag.
        assertTrue(body.contains("period=1min") && body.contains("period=5min") && body.contains("period=15min"));
    }

    @Test
    public void tcpCountsListeningAndEstablishedConnectionsByState() throws Exception {
        MetricGatherService service = start(MetricGatherService.class);
        // A listener plus a connected pair guarantees at least one LISTEN and one ESTABLISHED
        // entry.
        try (ServerSocket listener = new ServerSocket(0); Socket client = new Socket("localhost", listener.getLocalPort());
             Socket accepted = listener.accept()) {
            // other connections on the host may change meanwhile: retry until the kernel's counts hold
            for (int attempt = 1; ; attempt++) {
                requests.clear();
                int established = countInProc("01");
                int listening = countInProc("0A");
                run(service::commit);
                // The counts taken before and after the commit must agree, otherwise the host
                // changed during sampling; attempts 1 to 4 retry, and the fifth asserts
                // regardless.
                if (attempt < 5 && (established != countInProc("01") || listening != countInProc("0A"))) {
                    continue;
                }
                String body = bodies("/metrics").get(0);
                // Values are doubles, so a count of 3 prints as 3.0.
                assertTrue(body, body.matches("(?s).*vm\\.TcpCount \\d+ " + established + "\\.0 [^\\n]*state=ESTABLISHED.*"));
                assertTrue(body, body.matches("(?s).*vm\\.TcpCount \\d+ " + listening + "\\.0 [^\\n]*state=LISTEN.*"));
                return;
            }
        }
    }

    /** Connections in the given state (hex, as the kernel lists it) over IPv4 and IPv6. */
    private static int countInProc(String state) throws Exception {
        int count = 0;
        for (String file : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : Files.readAllLines(Path.of(file))) {
                String[] fields = line.trim().split("\\s+");
                // Field 3 is the st column holding the state in hex, 01 for ESTABLISHED and 0A for
                // LISTEN; the header line has st there, so it never matches.
                if (fields[3].equals(state)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void aFullQueueDropsTheOldestAndTagsAreEncodedOrLeftOut() throws Exception {
        MetricGatherService service = start(MetricGatherService.class);
        // Gathers 1001 metrics, m0 to m1000, outside run.
        for (int i = 0; i <= 1000; i++) {
            service.gather(new Metric("m" + i, i));
        }
        Metric tagged = new Metric("tagged", 1);
        // A tag with a null value must be left out of the line entirely.
        tagged.getTags().put("empty", null);
        tagged.getTags().put("path", "a b=c");
        run(() -> {
            service.gather(tagged);
            service.commit();
        });
        String body = bodies("/metrics").get(0);
        // 1001 metrics plus the tagged one make 1002, but only 1000 lines arrive, so the two
        // oldest, m0 and m1, were dropped.
        assertEquals(1000, body.split("\n").length);
        assertFalse(body.startsWith("m0 ") || body.startsWith("m1 "));
        assertTrue(body.contains("\nm1000 "));
        // A space becomes + and = becomes %3D, as in form encoding.
        assertTrue(body.contains(" path=a+b%3Dc "));
        assertFalse(body.contains("empty="));
    }
}
