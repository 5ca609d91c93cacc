/*
 * Reports how many TCP connections are in each of four states, once per event. For each state, it
 * queries Sigar for the client and server TCP connections and counts those in that state. It
 * gathers each count as a vm.TcpCount metric tagged with the state and unit "Count", then logs the
 * total. Every count makes its own query, so the numbers may come from different snapshots.
 */
package com.aliyun.tianji.cloudmonitor.system;

import com.aliyun.tianji.cloudmonitor.listener.Event;
import com.aliyun.tianji.cloudmonitor.metric.Metric;
import com.aliyun.tianji.cloudmonitor.metric.MetricCollector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.NetConnection;
import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class TcpConnectionStatCollector extends MetricCollector {

	@Autowired
	private Sigar sigar;

	/**
	 * Filter shared by every query below: client and server (listening) TCP connections. Each query
	 * then counts the connections in one state.
	 */
	private int flags = NetFlags.CONN_TCP | NetFlags.CONN_CLIENT | NetFlags.CONN_SERVER;

	private Log log = LogFactory.getLog(getClass());

	/**
	 * A SigarException from any query ends the method early, and the metrics gathered before it
	 * are kept.
	 */
	@Override
	public void onEvent(Event event) throws Exception {
		Metric tcpEstablished = new Metric("vm.TcpCount", count(NetFlags.TCP_ESTABLISHED));
		tcpEstablished.getTags().put("state", "ESTABLISHED");
		tcpEstablished.getTags().put("unit", "Count");
		this.metricGatherService.gather(tcpEstablished);

		Metric tcpClose = new Metric("vm.TcpCount", count(NetFlags.TCP_CLOSE));
		tcpClose.getTags().put("state", "CLOSE");
		tcpClose.getTags().put("unit", "Count");
		this.metricGatherService.gather(tcpClose);

		Metric tcpTimeWait = new Metric("vm.TcpCount", count(NetFlags.TCP_TIME_WAIT));
		tcpTimeWait.getTags().put("state", "TIME_WAIT");
		tcpTimeWait.getTags().put("unit", "Count");
		this.metricGatherService.gather(tcpTimeWait);

		Metric tcpListen = new Metric("vm.TcpCount", count(NetFlags.TCP_LISTEN));
		tcpListen.getTags().put("state", "LISTEN");
		tcpListen.getTags().put("unit", "Count");
		this.metricGatherService.gather(tcpListen);

		// The total covers connections in every state and comes from a new query, so it need not
		// equal the sum of the four gathered counts.
		int count = sigar.getNetConnectionList(flags).length;
		log.info("收集TCP连接信息,连接数:" + count);
	}

	/**
	 * If Sigar returns three ESTABLISHED connections and one LISTEN connection,
	 * count(TCP_ESTABLISHED) gives 3; an empty list gives 0.
	 */
	private int count(int state) throws SigarException {
		int count = 0;
		for (NetConnection connection : sigar.getNetConnectionList(flags)) {
			if (connection.getState() == state) {
				count++;
			}
		}
		return count;
	}
}
