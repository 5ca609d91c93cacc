/*
 * Keeps the running version, built at startup from the lib directory, alongside the newest version
 * received through upgrade, and hands any differing version to Updater.
 */
package com.aliyun.tianji.cloudmonitor.upgrade;

import com.aliyun.tianji.cloudmonitor.Env;
import com.aliyun.tianji.cloudmonitor.download.FileTransfer;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
class UpgradeServiceImpl implements UpgradeService {
	@Autowired
	private FileTransfer fileTransfer;
	@Autowired
	private Updater updater;

	private Log log = LogFactory.getLog(getClass());

	private VersionInfo newestVersionInfo;// 最新版本信息

	private VersionInfo currentVersionInfo;// 当前版本信息

	@Value("${application.version}")
	private String version;

	@PostConstruct
	private void setup() {
		currentVersionInfo = new VersionInfo(version);
		// The current file set is whatever lib holds at startup, paired with the
		// application.version property.
		currentVersionInfo.setFileInfos(fileTransfer.transfer(Env.getRelative("lib").listFiles()));
		// Until a different version arrives, newest equals current, so Updater finds nothing to
		// download.
		newestVersionInfo = currentVersionInfo.clone();
	}

	@Override
	public VersionInfo getCurrentVersionInfo() {
		return currentVersionInfo.clone();
	}

	@Override
	public VersionInfo getNewestVersionInfo() {
		return newestVersionInfo.clone();
	}

	@Override
	public void upgrade(VersionInfo versionInfo) {
		if (versionInfo == null) {
			return;
		}
		if (currentVersionInfo.equals(versionInfo)) {
			log.debug("当前已是最新版本,不需要升级.");
			return;
		}
		// Newest is replaced before the empty-list check, so an empty list still changes what
		// getNewestVersionInfo returns, but no update runs.
		newestVersionInfo = versionInfo;
		if (newestVersionInfo.getFileInfos().isEmpty()) {
			log.warn("服务器下发了空的文件列表.");
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("当前版本:" + currentVersionInfo);
			log.debug("有新的版本可以升级:" + versionInfo);
		}
		log.info("准备升级");
		updater.update();
	}
}
