/*
 * Contract for the heartbeat connection: connect posts to the current URI, with listeners called
 * before the request is built and after the answer arrives.
 */
package com.aliyun.tianji.cloudmonitor.connection;

import com.aliyun.tianji.cloudmonitor.listener.Listener;

public interface ConnectionService {
    void connect();
    void addPreConnectListener(Listener<PreConnectEvent> listener);
    void addPostConnectListener(Listener<PostConnectEvent> listener);
    String getURI();
    void setURI(String uri);
}
