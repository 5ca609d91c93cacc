/*
 * Reads physical memory figures from Sigar on each event and reports the actually used share as a
 * single vm.MemoryUtilization metric in percent, keeping no state between calls.
 */
package com.aliyun.tianji.cloudmonitor.system;

import com.aliyun.tianji.cloudmonitor.listener.Event;
import com.aliyun.tianji.cloudmonitor.metric.Metric;
import com.aliyun.tianji.cloudmonitor.metric.MetricCollector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 物理内存指标采集
 */
@Component
class MemoryStatCollector extends MetricCollector {

    @Autowired
    private Sigar sigar;
    private Log log = LogFactory.getLog(getClass());

    public void onEvent(Event event) throws Exception {
        Mem mem = sigar.getMem();
        // Used share of physical memory, rounded to two decimals. 3,221,225,472 of 8,589,934,592
        // bytes gives 37.50.
        double actualUsedPercent = (double) mem.getActualUsed() / mem.getTotal() * 100;
        // Formatting and parsing back makes the sent value itself carry two decimals, not just the
        // log; %.2f rounds half up, so 37.456 becomes 37.46.
        String format = String.format("%.2f", actualUsedPercent);
        actualUsedPercent = Double.parseDouble(format);
        Metric usedPercent = new Metric("vm.MemoryUtilization", actualUsedPercent);
        usedPercent.getTags().put("unit", "Percent");
        metricGatherService.gather(usedPercent);
        this.log.info("收集内存信息,物理内存已使用:" + usedPercent.getValue() + "%");
    }
}
