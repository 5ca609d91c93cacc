/*
 * Reads byte counters for every network interface through Sigar on each event and reports receive
 * and transmit rates in kilobits per second. onEvent snapshots all interfaces into a map keyed by
 * name, skips those whose address is the any-address or loopback, and compares each remaining one
 * with the snapshot kept in last from the previous call. Counter growth is divided by the whole
 * seconds since statTime. The first call, and any interface not present in the previous snapshot,
 * only set a baseline.
 */
package com.aliyun.tianji.cloudmonitor.system;

import com.aliyun.tianji.cloudmonitor.listener.Event;
import com.aliyun.tianji.cloudmonitor.metric.Metric;
import com.aliyun.tianji.cloudmonitor.metric.MetricCollector;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 网卡指标
 */
@Component
class NetworkStatCollector extends MetricCollector {

    @Autowired
    private Sigar sigar;
    /**
     * Wall-clock milliseconds of the previous snapshot, used as the start of the next rate
     * interval.
     */
    private long statTime;
    /**
     * Previous snapshot keyed by interface name; null only before the first event has been
     * handled.
     */
    private Map<String, NetInterfaceStat> last;
    private Log log = LogFactory.getLog(getClass());

    /**
     * Rates need two samples, so the first call only stores a baseline.
     */
    public void onEvent(Event event) throws Exception {
        Map<String, NetInterfaceStat> current = getNetInterfaceStat();
        if (this.last != null) {
            // Walks the current snapshot, so interfaces that disappeared since the last call are
            // dropped without a message.
            for (String name : current.keySet()) {
                String address = getAddress(name);
                // Interfaces without a real address, or bound to loopback, are skipped.
                if (NetFlags.isAnyAddress(address) || NetFlags.isLoopback(address)) {
                    this.log.info("忽略的网卡:" + name + ", IP:" + address);
                    continue;
                }
                NetInterfaceStat currentStat = current.get(name);
                NetInterfaceStat lastStat = this.last.get(name);
                // 上次采集时还不存在的网卡,无法计算速率
                if (lastStat == null) {
                    continue;
                }

                // 网卡RX速率
                Metric rxKilobits = new Metric("vm.InternetNetworkRX", toKilobits(getValuePerSecond("RxBytes", currentStat, lastStat)));
                rxKilobits.getTags().put("netname", name);
                rxKilobits.getTags().put("unit", "Kilobits/Second");
                metricGatherService.gather(rxKilobits);

                // 网卡TX速率
                Metric txKilobits = new Metric("vm.InternetNetworkTX", toKilobits(getValuePerSecond("TxBytes", currentStat, lastStat)));
                txKilobits.getTags().put("netname", name);
                txKilobits.getTags().put("unit", "Kilobits/Second");
                metricGatherService.gather(txKilobits);
                this.log.info("收集网卡信息" + name + ",接收流量:" + rxKilobits.getValue() + "KB,发送流量:" + txKilobits.getValue() + "KB");
            }
        }
        // Replaced even when the read stopped part way, so interfaces missing now have no baseline
        // and are skipped one more round after they reappear.
        this.last = current;
        this.statTime = System.currentTimeMillis();
    }

    /**
     * Returns null if Sigar cannot read the interface config.
     */
    private String getAddress(String name) {
        try {
            return this.sigar.getNetInterfaceConfig(name).getAddress();
        } catch (SigarException e) {
        }
        return null;
    }

    /**
     * Counter growth per second, using whole seconds only. 5000 bytes over 5900 ms counts as 5 s,
     * which gives 1000.
     */
    private long getValuePerSecond(String name, NetInterfaceStat current, NetInterfaceStat last) {
        Long v1 = (Long) new BeanWrapperImpl(last).getPropertyValue(name);
        Long v2 = (Long) new BeanWrapperImpl(current).getPropertyValue(name);
        return (v2 - v1) / ((System.currentTimeMillis() - this.statTime) / 1000);
    }

    /**
     * On a Sigar error, returns the interfaces read so far, which may be none.
     */
    private Map<String, NetInterfaceStat> getNetInterfaceStat() {
        HashMap<String, NetInterfaceStat> tmp = new HashMap<String, NetInterfaceStat>();
        try {
            String netInterfaceList[] = sigar.getNetInterfaceList();
            for (String name : netInterfaceList) {
                // The try wraps the whole loop, so one failing interface also leaves out every
                // interface listed after it.
                tmp.put(name, this.sigar.getNetInterfaceStat(name));
            }
        } catch (SigarException e) {
            this.log.error("获取网卡信息失败:" + e.getMessage());
        }
        return tmp;
    }

    /**
     * Bytes per second times 8, over 1024. 128,000 B/s gives 1000 kbit/s.
     */
    private double toKilobits(long bytes) {
        return (bytes * 8) / 1024D;
    }

}
