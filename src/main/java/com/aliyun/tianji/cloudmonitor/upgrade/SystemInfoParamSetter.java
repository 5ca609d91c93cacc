/*
 * Adds the SystemInfo bean to each PreConnectEvent under the key systemInfo.
 */
package com.aliyun.tianji.cloudmonitor.upgrade;

import com.aliyun.tianji.cloudmonitor.connection.ParamSetter;
import com.aliyun.tianji.cloudmonitor.connection.PreConnectEvent;
import com.aliyun.tianji.cloudmonitor.connection.SystemInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SystemInfoParamSetter extends ParamSetter {
	@Autowired
	private SystemInfo systemInfo;// 系统信息

	@Override
	public void onEvent(PreConnectEvent event) throws Exception {
		// The same injected instance is added on every event, so its host name, OS fields and
		// serial number are those gathered at startup.
		event.add("systemInfo", systemInfo);
	}
}
