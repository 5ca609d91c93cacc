/*
 * Adds the current version info, as UpgradeService reports it, to each PreConnectEvent under the
 * key versionInfo, fetching a fresh copy on every event.
 */
package com.aliyun.tianji.cloudmonitor.upgrade;

import com.aliyun.tianji.cloudmonitor.connection.ParamSetter;
import com.aliyun.tianji.cloudmonitor.connection.PreConnectEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class CurrentVersionParamSetter extends ParamSetter {
	@Autowired
	private UpgradeService upgradeService;

	@Override
	public void onEvent(PreConnectEvent event) throws Exception {
		event.add("versionInfo", upgradeService.getCurrentVersionInfo());
	}
}
