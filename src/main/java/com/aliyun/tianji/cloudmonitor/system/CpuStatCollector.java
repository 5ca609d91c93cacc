package com.aliyun.tianji.cloudmonitor.system;

import com.aliyun.tianji.cloudmonitor.listener.Event;
import com.aliyun.tianji.cloudmonitor.metric.Metric;
import com.aliyun.tianji.cloudmonitor.metric.MetricCollector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Sigar;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: CPU指标采集
 */
@Component
class CpuStatCollector extends MetricCollector {

    @Autowired
    private Sigar sigar;
    private Log log = LogFactory.getLog(getClass());

    /**
     * Reports combined CPU use across all cores as a percent.
     */
    public void onEvent(Event event) throws Exception {
        CpuPerc perc = sigar.getCpuPerc();
        // Sigar gives a fraction from 0 to 1, so 0.37 is sent as 37.0.
        Metric cpuUtilization = new Metric("vm.CPUUtilization", perc.getCombined() * 100);
        cpuUtilization.getTags().put("unit", "Percent");
        metricGatherService.gather(cpuUtilization);
        log.info("收集CPU信息:" + cpuUtilization.getValue() + "%");
    }

}
