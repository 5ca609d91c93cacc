/*
 * Callback contract for listener lists; onEvent may throw any exception.
 */
package com.aliyun.tianji.cloudmonitor.listener;

/**
 * 事件监听器
 */
public interface Listener <T extends Event> {

    void onEvent(T t) throws Exception;
}
