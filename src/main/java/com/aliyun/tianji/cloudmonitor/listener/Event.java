package com.aliyun.tianji.cloudmonitor.listener;

/**
 * 事件基类
 */
public class Event {
}
