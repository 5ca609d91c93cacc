/*
 * Sends a regular heartbeat POST and hands request building and response handling to listeners. A
 * scheduled task calls connect; pre-connect listeners fill in the request parameters on the
 * calling thread, the HTTP exchange runs on networkExecutor, and post-connect listeners get the
 * outcome back on eventExecutor. The target uri is shared, changeable state: it is read when the
 * network task runs and set from outside, for example by the URI switcher.
 */
package com.aliyun.tianji.cloudmonitor.connection;

import com.aliyun.tianji.cloudmonitor.listener.Listener;
import com.aliyun.tianji.cloudmonitor.listener.ListenerList;
import com.aliyun.tianji.cloudmonitor.utils.IOUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
class ConnectionServiceImpl implements ConnectionService, Runnable {
    @Resource
    private ScheduledExecutorService eventExecutor;

    @Resource
    private ExecutorService networkExecutor;


    /**
     * Pre listeners add fields to the outgoing event; post listeners read the success flag and the
     * parsed JSON answer.
     */
    private ListenerList<PreConnectEvent> preConnectListeners = new ListenerList<PreConnectEvent>();
    private ListenerList<PostConnectEvent> postConnectListeners = new ListenerList<PostConnectEvent>();

    @Autowired
    private CloseableHttpClient httpclient;
    @Autowired
    private RequestConfig requestConfig;

    private String uri;

    private Log log = LogFactory.getLog(getClass());
    /**
     * Seconds between the end of one scheduled run and the start of the next.
     */
    private long intervalSecond = 30;

    @Autowired
    private Gson gson;

    @PostConstruct
    public void setup() {
        // The first run is 5 seconds after startup, and each later run starts 30 seconds after the
        // previous one returns. run only submits the network task, so a slow request does not push
        // back the next heartbeat.
        eventExecutor.scheduleWithFixedDelay(this, 5, intervalSecond, TimeUnit.SECONDS);
    }

    @PreDestroy
    private void cleanup() throws IOException {
        // Closes the injected HTTP client on shutdown.
        IOUtils.close(httpclient);
    }

    @Override
    public void connect() {
        // 整理请求信息
        final PreConnectEvent event = new PreConnectEvent();
        // Pre listeners run synchronously before the network task is submitted, so the parameters
        // they add are in place before the event is serialized.
        preConnectListeners.onEvent(event);

        networkExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // postEvent is marked successful only after a 200 answer whose body has been
                // parsed.
                PostConnectEvent postEvent = new PostConnectEvent();

                try {
                    HttpPost httpPost = new HttpPost(uri);
                    httpPost.setConfig(requestConfig);

                    // The timestamp records when the request is actually built on the network
                    // thread, not when connect was called.
                    event.add("timestamp", System.currentTimeMillis());
                    String jsonParam = gson.toJson(event.getParams());
                    StringEntity entity = new StringEntity(jsonParam, "utf-8");
                    entity.setContentType("application/json; charset=UTF-8");

                    log.debug("request url:" + uri);
                    log.debug("request body:" + jsonParam);
                    log.debug("request content-type:" + entity.getContentType());

                    httpPost.setEntity(entity);

                    CloseableHttpResponse response = null;
                    try {
                        response = httpclient.execute(httpPost);
                        log.debug("http status:" + response.getStatusLine());

                        // A status other than 200, or any exception while sending or parsing,
                        // leaves postEvent unsuccessful; for an exception only its message is
                        // logged.
                        if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            HttpEntity responseEntity = response.getEntity();
                            String body = EntityUtils.toString(responseEntity);

                            log.debug("response body:" + body);

                            JsonObject jsonObject = gson.fromJson(body, JsonObject.class);
                            postEvent.setResult(jsonObject);
                            postEvent.setSuccess(true);

                            // Reading the entity to its end before the response is closed lets the
                            // client reuse the connection.
                            EntityUtils.consume(responseEntity);
                        }
                    } catch (Exception e) {
                        log.error("联网错误:" + e.getMessage());
                    } finally {
                        IOUtils.close(response);
                    }
                } finally {
                    // Because this sits in finally and the inner block catches Exception, post
                    // listeners hear about successes and failures alike. They run on
                    // eventExecutor, off the network thread.
                    eventExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            postConnectListeners.onEvent(postEvent);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void addPreConnectListener(Listener<PreConnectEvent> listener) {
        preConnectListeners.addListener(listener);
    }

    @Override
    public void addPostConnectListener(Listener<PostConnectEvent> listener) {
        postConnectListeners.addListener(listener);
    }

    @Override
    public void run() {
        // This is the scheduled entry point; when it finishes, the request has only been queued,
        // not completed.
        log.info("准备连接服务器");
        connect();
        log.info("联网完成");
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }
}
