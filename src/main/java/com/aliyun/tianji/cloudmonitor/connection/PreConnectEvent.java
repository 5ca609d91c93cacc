/*
 * Event that gathers name and value pairs into a mutable map before a connection is made.
 */
package com.aliyun.tianji.cloudmonitor.connection;

import com.aliyun.tianji.cloudmonitor.listener.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * 联网前事件, params是发送给服务器的请求体
 */
public class PreConnectEvent extends Event {
    private Map<String, Object> params = new HashMap<String, Object>();

    /**
     * A later add with the same name overwrites the earlier value.
     */
    public void add(String name, Object value) {
        params.put(name, value);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Object> getParams() {
        return params;
    }
}
