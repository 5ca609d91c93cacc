/*
 * Subclasses become pre-connect listeners, registering themselves with the injected connection
 * service once the container has built them.
 */
package com.aliyun.tianji.cloudmonitor.connection;

import com.aliyun.tianji.cloudmonitor.listener.Listener;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class ParamSetter implements Listener<PreConnectEvent> {
    @Autowired
    protected ConnectionService connectionService;

    /**
     * Registration waits until after injection, since connectionService is still null while the
     * constructor runs.
     */
    @PostConstruct
    private void setup() {
        connectionService.addPreConnectListener(this);
    }
}
