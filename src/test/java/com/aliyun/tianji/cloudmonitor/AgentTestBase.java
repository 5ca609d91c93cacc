/*
 * Shared fixture for agent tests. A static HTTP server is started once per JVM on a free loopback
 * port, and its address is handed to the agent through system properties before any context
 * starts. Each test gets fresh server state from reset, starts a context with start, drives work
 * with run, and reads what the server received through bodies; close tears the context down after
 * every test. The static fields are read and written by both the server's handler thread and the
 * test thread, which is why they are concurrent collections or volatile.
 */
package com.aliyun.tianji.cloudmonitor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.assertTrue;

/**
 * Builds the agent's context as SpringApplication does, against a small HTTP server in the test
 * that plays the monitoring server: it records every request and answers from status, answer and
 * files. The working directory is the agent's home (see the module's pom).
 */
public abstract class AgentTestBase {
    protected static final File HOME = Env.getHomeDir();
    /**
     * Copy-on-write, so a test can iterate the list while the server thread appends to it.
     */
    protected static final List<String[]> requests = new CopyOnWriteArrayList<>();
    /**
     * Response bodies keyed by request path; any other path gets answer instead.
     */
    protected static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    protected static volatile int status;
    protected static volatile String answer;
    /** When set, a request without Proxy-Authorization gets a 407 challenge. */
    protected static volatile boolean proxy;
    protected static final String URL;
    /**
     * Script that reset writes to tools/dmidecode; it prints a System Information header and a
     * Serial Number line with TEST-SN.
     */
    protected static final String DMIDECODE = "#!/bin/sh\necho 'System Information'\necho '\tSerial Number: TEST-SN'\n";

    static {
        try {
            // Port 0 lets the OS pick a free port, which is read back to build URL.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", AgentTestBase::handle);
            server.start();
            URL = "http://localhost:" + server.getAddress().getPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Set before any context is built, so the agent's heartbeat and metrics go to this server.
        System.setProperty("heartbeat.uris", URL + "/heartbeat");
        System.setProperty("metrics.uri", URL + "/metrics");
    }

    protected AnnotationConfigApplicationContext context;

    /** Records {uri, body, Proxy-Authorization}. */
    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String uri = exchange.getRequestURI().toString();
        String proxyAuthorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
        requests.add(new String[]{uri, body, proxyAuthorization});
        // Looks up files by path only, so a query string does not prevent a match.
        byte[] bytes = files.getOrDefault(exchange.getRequestURI().getPath(), answer.getBytes(StandardCharsets.UTF_8));
        boolean challenge = proxy && proxyAuthorization == null;
        if (challenge) {
            exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
        }
        // On a challenge the body is still sent with a 407; otherwise status decides the code,
        // which is 200 after reset.
        exchange.sendResponseHeaders(challenge ? 407 : status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void reset() throws Exception {
        // Rewritten before each test because a test may replace the script's contents.
        write(new File(HOME, "tools/dmidecode"), DMIDECODE).setExecutable(true);
        requests.clear();
        files.clear();
        status = 200;
        answer = "{}";
        proxy = false;
    }

    @After
    public void close() {
        if (context != null) {
            context.close();
        }
    }

    protected <T> T start(Class<T> bean) {
        // Builds the same configuration class the application uses, so the whole agent starts, not
        // only the requested bean.
        context = new AnnotationConfigApplicationContext(SpringApplication.class);
        return context.getBean(bean);
    }

    /** Runs the task on the event thread, then waits until the network and event threads are idle. */
    protected void run(Runnable task) throws Exception {
        ExecutorService event = context.getBean("eventExecutor", ExecutorService.class);
        // Each empty submission waits behind work already queued. The event thread is flushed
        // again after the network thread so that events posted back by network work have also run.
        event.submit(task).get();
        context.getBean("networkExecutor", ExecutorService.class).submit(() -> { }).get();
        event.submit(() -> { }).get();
    }

    protected List<String> bodies(String path) {
        List<String> bodies = new ArrayList<>();
        for (String[] request : requests) {
            // Matches on the end of the full URI, so a request whose URI ends in a query string is
            // not counted.
            if (request[0].endsWith(path)) {
                bodies.add(request[1]);
            }
        }
        return bodies;
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 20 seconds, then asserts once more, so a timeout fails with
        // the condition still false.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static boolean contextThreadsAlive() {
        // Detects a running context by the name prefix of its event threads.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("cloudmonitor-event-"));
    }

    protected static File write(File file, String text) throws java.io.IOException {
        // Creates missing parent directories first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
