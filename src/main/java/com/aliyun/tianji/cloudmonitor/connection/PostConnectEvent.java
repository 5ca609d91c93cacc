/*
 * Event carrying the outcome of a connection attempt: a success flag and the server's JSON answer,
 * both filled in through setters after the event is built.
 */
package com.aliyun.tianji.cloudmonitor.connection;

import com.aliyun.tianji.cloudmonitor.listener.Event;
import com.google.gson.JsonObject;

/**
 * 联网后事件, result是服务器的应答
 */
public class PostConnectEvent extends Event {
    private boolean success;

    /**
     * Stays null until setResult is called.
     */
    private JsonObject result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public JsonObject getResult() {
        return result;
    }

    public void setResult(JsonObject result) {
        this.result = result;
    }
}
