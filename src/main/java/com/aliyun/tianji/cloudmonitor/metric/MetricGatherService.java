/*
 * Contract for caching metrics, uploading them on commit after running pre-commit listeners, and
 * reading or replacing the upload URI.
 */
package com.aliyun.tianji.cloudmonitor.metric;

import com.aliyun.tianji.cloudmonitor.listener.Event;
import com.aliyun.tianji.cloudmonitor.listener.Listener;

/**
 * 数据收集,管理器.
 * 收集指标内容,并缓存.
 * 根据定时器执行的commit任务,提交收集到的数据
 */
public interface MetricGatherService {

    //接收指标
    void gather(Metric metric);

    //提交监控指标
    void commit();

    //添加在提交指标之前执行的listener
    void addPreCommitListener(Listener<Event> listener);

    String getURI();

    void setURI(String uri);

}
