package com.aliyun.tianji.cloudmonitor.system;

import com.aliyun.tianji.cloudmonitor.listener.Event;
import com.aliyun.tianji.cloudmonitor.metric.Metric;
import com.aliyun.tianji.cloudmonitor.metric.MetricCollector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.Sigar;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 进程指标采集
 */
@Component
class ProcessStatCollector extends MetricCollector {

    @Autowired
    private Sigar sigar;
    private Log log = LogFactory.getLog(getClass());

    public void onEvent(Event event) throws Exception {
        // Counts every process, the agent itself included.
        int count = this.sigar.getProcList().length;
        Metric processCount = new Metric("vm.ProcessCount", count);
        processCount.getTags().put("unit", "Count");
        metricGatherService.gather(processCount);
        this.log.info("收集Process信息,进程数:" + count);
    }

}
