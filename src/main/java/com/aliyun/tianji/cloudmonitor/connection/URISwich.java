/*
 * Moves the heartbeat target through the comma-separated heartbeat.uris list. At startup it sets
 * the first address and registers a listener that counts failed connects in a row. A success
 * resets the count; the third failure in a row switches to the next address and resets the count.
 */
package com.aliyun.tianji.cloudmonitor.connection;

import com.aliyun.tianji.cloudmonitor.listener.Listener;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
class URISwich {
    @Autowired
    protected ConnectionService connectionService;

    private Log log = LogFactory.getLog(getClass());

    private AtomicInteger times = new AtomicInteger();

    @Value("${heartbeat.uris}")
    private String uris;

    private String[] array;

    private AtomicInteger index = new AtomicInteger();

    @PostConstruct
    private void setup() {
        // Entries are not trimmed, so they must be written without spaces around the commas.
        array = uris.split(",");
        connectionService.setURI(next());

        PassiveURISwicher s = new PassiveURISwicher();
        connectionService.addPostConnectListener(s);
    }

    private class PassiveURISwicher implements Listener<PostConnectEvent> {
        @Override
        public void onEvent(PostConnectEvent event) throws Exception {
            if (event.isSuccess()) {
                times.set(0);
            } else {
                // The test is > 2, so the first and second failures only log a warning, and the
                // third one switches the address.
                if (times.incrementAndGet() > 2) {
                    connectionService.setURI(next());
                    log.warn("联网失败" + times.get() + "次,切换自动切换域名为:" + connectionService.getURI());
                    times.set(0);
                } else {
                    log.warn("联网失败" + times.get() + "次,域名:" + connectionService.getURI());
                }
            }
        }
    }

    private String next() {
        // Wraps around to the start: with a,b,c the calls return a, b, c, a, and so on.
        if (index.get() >= array.length) {
            index.set(0);
        }
        return array[index.getAndIncrement()];
    }
}
