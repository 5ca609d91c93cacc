package com.aliyun.tianji.cloudmonitor.system;

import com.aliyun.tianji.cloudmonitor.listener.Event;
import com.aliyun.tianji.cloudmonitor.metric.Metric;
import com.aliyun.tianji.cloudmonitor.metric.MetricCollector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.Sigar;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class TcpConnectionStatCollector extends MetricCollector {

	@Autowired
	private Sigar sigar;

	/**
	 * Base filter shared by every query below; each query adds one state flag to it.
	 */
	private int flags = NetFlags.CONN_TCP | NetFlags.CONN_CLIENT;

	private Log log = LogFactory.getLog(getClass());

	@Override
	public void onEvent(Event event) throws Exception {
		// Each state gets its own list call, so the counts come from separate snapshots. All four
		// metrics share the name vm.TcpCount and differ only in the state tag.
		int eTCP = sigar.getNetConnectionList(flags | NetFlags.TCP_ESTABLISHED).length;
		Metric tcpEstablished = new Metric("vm.TcpCount", eTCP);
		tcpEstablished.getTags().put("state", "ESTABLISHED");
		tcpEstablished.getTags().put("unit", "Count");
		this.metricGatherService.gather(tcpEstablished);

		int cTCP = sigar.getNetConnectionList(flags | NetFlags.TCP_CLOSE).length;
		Metric tcpClose = new Metric("vm.TcpCount", cTCP);
		tcpClose.getTags().put("state", "CLOSE");
		tcpClose.getTags().put("unit", "Count");
		this.metricGatherService.gather(tcpClose);

		int wTCP = sigar.getNetConnectionList(flags | NetFlags.TCP_TIME_WAIT).length;
		Metric tcpTimeWait = new Metric("vm.TcpCount", wTCP);
		tcpTimeWait.getTags().put("state", "TIME_WAIT");
		tcpTimeWait.getTags().put("unit", "Count");
		this.metricGatherService.gather(tcpTimeWait);

		int lTCP = sigar.getNetConnectionList(flags | NetFlags.TCP_LISTEN).length;
		Metric tcpListen = new Metric("vm.TcpCount", lTCP);
		tcpListen.getTags().put("state", "LISTEN");
		tcpListen.getTags().put("unit", "Count");
		this.metricGatherService.gather(tcpListen);

		// This total is only logged, never gathered, and need not equal the sum of the four state
		// counts.
		int count = sigar.getNetConnectionList(flags).length;
		log.info("收集TCP连接信息,连接数:" + count);
	}
}
