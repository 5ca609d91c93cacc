package com.aliyun.tianji.cloudmonitor.system;

import com.aliyun.tianji.cloudmonitor.collect.config.CollectConfigService;
import com.aliyun.tianji.cloudmonitor.listener.Event;
import com.aliyun.tianji.cloudmonitor.metric.Metric;
import com.aliyun.tianji.cloudmonitor.metric.MetricCollector;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.ProcUtil;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 按配置的进程名统计进程数
 */
@Component
class ProcessCollector extends MetricCollector {

    @Autowired
    private Sigar sigar;

    @Autowired
    private CollectConfigService collectConfigService;

    private Log log = LogFactory.getLog(getClass());

    /**
     * For each configured name, counts the processes whose description or args contain it.
     */
    public void onEvent(Event event) throws Exception {
        long startTime = System.currentTimeMillis();
        /*
        * 服务器配置的进程名
        * */
        Set<String> names = collectConfigService.getCollectConfig().getProcessNames();
        // Nothing is collected until the server configures at least one name.
        if (names.isEmpty()) {
            return;
        }
        /*
        * 服务器当前所有的进程
        * */
        long[] pids = sigar.getProcList();
        Map<String, Integer> map = new HashMap<String, Integer>();
        long myPid = sigar.getPid();
        for (long pid : pids) {
            // The agent's own process is never counted.
            if (myPid == pid) {
                continue;
            }
            /*
            * 某个进程的cmd
            * */
            String description = getProcDesc(pid);
            // Substring match, so one process can count toward several names. Names that match
            // nothing send no metric.
            for (String name : names) {
                try {
                    if (description.contains(name)) {
                        if (map.containsKey(name) == false) {
                            map.put(name, 0);
                        }
                        map.put(name, map.get(name) + 1);
                    }
                } catch (Exception e) {
                    this.log.debug("获取进程信息失败:" + e.getMessage());
                }
            }
        }
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            Metric metric = new Metric("vm.process.number", entry.getValue());
            metric.getTags().put("processName", entry.getKey());
            metricGatherService.gather(metric);
        }
        this.log.info("收集进程信息:" + map + "耗时:" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Description followed by the args, separated by spaces. If reading fails, returns whatever
     * was built so far.
     */
    private String getProcDesc(long pid) {
        StringBuilder builder = new StringBuilder();
        try {
            builder.append(ProcUtil.getDescription(sigar, pid));
            String args[] = sigar.getProcArgs(pid);
            for (String arg : args) {
                builder.append(" ").append(arg);
            }
        } catch (SigarException e) {
            if (log.isDebugEnabled()) {
                log.debug("获取进程参数列表失败", e);
            }
        }
        String desc = builder.toString();

        if (log.isDebugEnabled()) {
            log.debug(pid + " " + desc);
        }

        return desc;
    }
}
