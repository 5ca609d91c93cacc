/*
 * Pairs a version string with the set of file infos that make it up. Equality and hashing cover
 * both parts. Because FileInfo equality ignores uri, two versions whose files differ only in uri
 * compare equal.
 */
package com.aliyun.tianji.cloudmonitor.upgrade;

import com.aliyun.tianji.cloudmonitor.download.FileInfo;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * 版本信息: 版本号与该版本的全部文件
 */
public class VersionInfo {
	private String version;
	private Set<FileInfo> fileInfos = new HashSet<FileInfo>();

	// Gson builds instances through this, so a missing fileInfos stays an empty set.
	private VersionInfo() {
	}

	public VersionInfo(String version) {
		this.version = version;
	}

	public Set<FileInfo> getFileInfos() {
		return fileInfos;
	}

	/**
	 * Stores the given set itself; clone is the way to get an independent set.
	 */
	public void setFileInfos(Set<FileInfo> fileInfos) {
		this.fileInfos = fileInfos;
	}

	@Override
	public VersionInfo clone() {
		// Copies the set into a new HashSet, so adding or removing files on the clone leaves this
		// instance untouched; the FileInfo elements themselves are shared.
		VersionInfo versionInfo = new VersionInfo(version);
		versionInfo.setFileInfos(new HashSet<FileInfo>(fileInfos));
		return versionInfo;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VersionInfo)) {
			return false;
		}
		VersionInfo other = (VersionInfo) o;
		return Objects.equals(version, other.version) && Objects.equals(fileInfos, other.fileInfos);
	}

	@Override
	public int hashCode() {
		// Hashes the mutable set, so changing fileInfos after this object is put in a hash
		// collection makes it unfindable there.
		return Objects.hash(version, fileInfos);
	}

	@Override
	public String toString() {
		return "VersionInfo [version=" + version + ", fileInfos=" + fileInfos + "]";
	}
}
