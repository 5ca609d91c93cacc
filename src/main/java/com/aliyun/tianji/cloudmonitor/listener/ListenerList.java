/*
 * Holds a set of listeners for one event type and calls each in turn for an event, logging their
 * failures instead of passing them on.
 */
package com.aliyun.tianji.cloudmonitor.listener;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListenerList<E extends Event> {

    private Log log = LogFactory.getLog(getClass());

    /**
     * A HashSet, so adding the same listener twice keeps one entry, and call order is unspecified.
     */
    private Set<Listener<E>> listeners = new HashSet<Listener<E>>();

    public void addListener(Listener<E> listener) {
        listeners.add(listener);
    }

    public void onEvent(E event) {
        String name = Thread.currentThread().getName();

        // The check only logs; the listeners still run on the wrong thread.
        if (name == null || !name.startsWith("cloudmonitor-event")) {
            log.error("所有事件都应该在eventExecuter中执行:" + event.getClass().getName());
        }

        //遍历所有的listener逐个执行
        for (Listener<E> listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (Exception e) {
                log.error("执行listener错误:", e);
            }
        }
    }
}
