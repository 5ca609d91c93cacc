/*
 * Base for metric collectors that register themselves to be called before every commit, so they
 * can pass cached data to the gather service.
 */
package com.aliyun.tianji.cloudmonitor.metric;

import com.aliyun.tianji.cloudmonitor.listener.Event;
import com.aliyun.tianji.cloudmonitor.listener.Listener;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 指标采集器基类
 * 多实例共存,监听commit之前的事件,收集采集器缓存的数据,并调用gather方法
 */
public abstract class MetricCollector implements Listener<Event>{

    @Autowired
    protected MetricGatherService metricGatherService;

    /**
     * Runs after injection, so metricGatherService is already set.
     */
    @PostConstruct
    private void setup() {
        metricGatherService.addPreCommitListener(this);

    }

}
