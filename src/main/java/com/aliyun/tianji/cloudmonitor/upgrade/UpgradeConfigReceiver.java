/*
 * Reads the versionInfo entry from a successful PostConnectEvent result and passes it to
 * UpgradeService.upgrade.
 */
package com.aliyun.tianji.cloudmonitor.upgrade;

import com.aliyun.tianji.cloudmonitor.connection.ConfigReceiver;
import com.aliyun.tianji.cloudmonitor.connection.PostConnectEvent;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class UpgradeConfigReceiver extends ConfigReceiver {
	@Autowired
	private UpgradeService upgradeService;
	@Autowired
	private Gson gson;

	@Override
	public void onEvent(PostConnectEvent event) throws Exception {
		if (!event.isSuccess()) {
			return;
		}
		JsonElement json = event.getResult().get("versionInfo");
		if (json == null) {// null（JsonNull也会被反序列化为null）
			return;
		}
		// A JSON null becomes a null VersionInfo here, which upgrade ignores; failed connections
		// and an absent key are already skipped above.
		VersionInfo versionInfo = gson.fromJson(json, VersionInfo.class);
		upgradeService.upgrade(versionInfo);
	}
}
