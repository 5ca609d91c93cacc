/*
 * Triggers the gather service's commit every ten seconds on the shared event thread.
 */
package com.aliyun.tianji.cloudmonitor.metric;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 数据收集定时提交服务，单例
 *
 * 定时在事件执行线程中,提交gather数据收集服务管理器
 */
@Component
class MetricCommit implements Runnable{

    @Resource
    private ScheduledExecutorService eventExecutor;

    @Autowired
    private MetricGatherService metricGatherService;

    private long intervalSecond=10;


    @PostConstruct
    private void setup() {

        // The first run comes ten seconds after startup, then each run starts ten seconds after
        // the previous one ends, so commits never overlap; running on the event thread lets the
        // pre-commit listeners pass their thread-name check.
        eventExecutor.scheduleWithFixedDelay(this,intervalSecond,intervalSecond, TimeUnit.SECONDS);

    }

    @Override
    public void run() {

        metricGatherService.commit();
    }



}
