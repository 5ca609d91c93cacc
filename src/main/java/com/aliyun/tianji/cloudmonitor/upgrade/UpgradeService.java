/*
 * Exposes current and newest version info and accepts a version to upgrade to.
 */
package com.aliyun.tianji.cloudmonitor.upgrade;

public interface UpgradeService {
	
	/**
	 * 当前版本信息的副本
	 */
	VersionInfo getCurrentVersionInfo();
	/**
	 * 获取新版本信息的副本（可能没有升级）
	 */
	VersionInfo getNewestVersionInfo();
	/**
	 * 升级
	 */
	void upgrade(VersionInfo versionInfo);

}
