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
 * @Description: 负载指标
 */
@Component
class LoadAverageStatCollector extends MetricCollector {

    @Autowired
    private Sigar sigar;
    private Log log = LogFactory.getLog(getClass());

    public void onEvent(Event event) throws Exception {
        String name = System.getProperty("os.name");
        // Load average is not collected on Windows.
        if (name.startsWith("Windows")) {
            this.log.info("Windows平台不支持LoadAverage指标采集.");
            return;
        }
        // Index 0, 1 and 2 are the 1, 5 and 15 minute averages. All three share one metric name
        // and differ only by the "period" tag.
        double[] loadAverage = sigar.getLoadAverage();
        // 1分钟
        Metric loadAverage1 = new Metric("vm.LoadAverage", Double.parseDouble(String.format("%.2f", loadAverage[0])));
        loadAverage1.getTags().put("period", "1min");
        metricGatherService.gather(loadAverage1);

        // 5分钟
        Metric loadAverage5 = new Metric("vm.LoadAverage", Double.parseDouble(String.format("%.2f", loadAverage[1])));
        loadAverage5.getTags().put("period", "5min");
        metricGatherService.gather(loadAverage5);

        // 15分钟
        Metric loadAverage15 = new Metric("vm.LoadAverage", Double.parseDouble(String.format("%.2f", loadAverage[2])));
        loadAverage15.getTags().put("period", "15min");
        metricGatherService.gather(loadAverage15);

        this.log.info("收集负载信息,1分钟平均负载:" + loadAverage1.getValue());
    }
}
