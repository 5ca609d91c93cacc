/*
 * Drives the self-upgrade: after each finished download, update checks whether the current lib
 * files plus the downloaded files cover the newest version. If they don't, it asks DownloadService
 * for each newest file not in the current set, and each completed download re-enters update. Once
 * the files are covered, it stages the newest set into lib.tmp, verifies it, launches
 * tools/updater.jar in a separate JVM and stops this application.
 */
package com.aliyun.tianji.cloudmonitor.upgrade;

import com.aliyun.tianji.cloudmonitor.Application;
import com.aliyun.tianji.cloudmonitor.Env;
import com.aliyun.tianji.cloudmonitor.download.DownloadService;
import com.aliyun.tianji.cloudmonitor.download.FileInfo;
import com.aliyun.tianji.cloudmonitor.download.FileTransfer;
import com.aliyun.tianji.cloudmonitor.download.PostDownLoadFileEvent;
import com.aliyun.tianji.cloudmonitor.listener.Listener;
import com.aliyun.tianji.cloudmonitor.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class Updater {
	@Autowired
	private UpgradeService upgradeService;
	@Autowired
	private DownloadService downloadService;
	@Autowired
	private FileTransfer fileTransfer;
	private Log log = LogFactory.getLog(getClass());

	@PostConstruct
	private void setup() {
		downloadService.addPostDownloadListener(new Listener<PostDownLoadFileEvent>() {
			@Override
			public void onEvent(PostDownLoadFileEvent event) throws Exception {
				update();
			}
		});
	}

	public void update() {
		// This path and the exec command below are relative to the process working directory, not
		// Env.getHomeDir().
		Path path = Paths.get("../../tools/updater.jar");
		if (!Files.exists(path)) {
			log.error("updater.jar不存在,升级失败");
			return;
		}
		if (isDownloadAll()) {
			log.info("所有的升级文件下载完成");
			copyToLibTmpDir();
			if (checkLibTmpDir()) {
				log.info("copy临时目录成功");
				try {
					Runtime.getRuntime().exec("../../jre/bin/java -jar ../../tools/updater.jar ../../");
					// Stopping comes only after exec has started the updater process; if exec
					// throws, the application keeps running.
					Application.stop();
				} catch (IOException e) {
					log.error("启动更新器错误:", e);
				}
			} else {
				log.error("copy临时目录失败");
			}
		} else {
			Set<FileInfo> files = upgradeService.getNewestVersionInfo().getFileInfos();
			// Only current lib files are subtracted, not downloaded ones; for example, current
			// {a1,b1} and newest {a1,b2} request b2.
			files.removeAll(upgradeService.getCurrentVersionInfo().getFileInfos());
			for (FileInfo file : files) {
				downloadService.download(file);
			}
		}

	}

	private boolean checkLibTmpDir() {
		File tmpDir = new File(Env.getHomeDir(), "lib.tmp");
		Set<FileInfo> tmpFileInfos = fileTransfer.transfer(tmpDir.listFiles());
		// This passes only when lib.tmp holds exactly the newest set. Otherwise, missing and
		// unexpected entries are merged and logged: newest {a,b} with lib.tmp {a,c} logs {b,c}.
		if (tmpFileInfos.equals(upgradeService.getNewestVersionInfo().getFileInfos())) {
			return true;
		} else {
			HashSet<FileInfo> difference = new HashSet<FileInfo>(upgradeService.getNewestVersionInfo().getFileInfos());
			difference.removeAll(tmpFileInfos);
			HashSet<FileInfo> unexpected = new HashSet<FileInfo>(tmpFileInfos);
			unexpected.removeAll(upgradeService.getNewestVersionInfo().getFileInfos());
			difference.addAll(unexpected);
			log.error("lib.tmp差异:" + difference);
			return false;
		}
	}

	private void copyToLibTmpDir() {
		File tmpDir = new File(Env.getHomeDir(), "lib.tmp");
		// lib.tmp is rebuilt from scratch so that files left by an earlier attempt cannot make the
		// check pass.
		if (tmpDir.exists()) {
			FileUtils.delete(tmpDir);
		}
		tmpDir.mkdirs();
		Set<FileInfo> downloadedFiles = downloadService.getDownloadedFiles();
		if (log.isDebugEnabled()) {
			log.debug("downloadedFiles:" + downloadedFiles);
		}
		for (FileInfo fileInfo : upgradeService.getNewestVersionInfo().getFileInfos()) {
			// A file is taken from lib when the current version has an equal entry of the same
			// name; otherwise it is taken from the downloads.
			FileInfo source = findFileInfo(fileInfo.getName(), upgradeService.getCurrentVersionInfo().getFileInfos());
			if (!fileInfo.equals(source)) {
				source = findFileInfo(fileInfo.getName(), downloadedFiles);
			}
			if (!fileInfo.equals(source)) {
				log.error("没有从下载目录与lib目录找到这个文件:" + fileInfo);
				// Stops at the first file found in neither place, leaving lib.tmp partial so that
				// checkLibTmpDir then fails.
				return;
			} else {
				copy(source, tmpDir);
			}
		}
	}

	private boolean isDownloadAll() {
		Set<FileInfo> tmp = new HashSet<FileInfo>();
		tmp.addAll(upgradeService.getCurrentVersionInfo().getFileInfos());
		tmp.addAll(downloadService.getDownloadedFiles());
		// True when every newest file equals some file in lib or in the downloads, by FileInfo
		// equality.
		return tmp.containsAll(upgradeService.getNewestVersionInfo().getFileInfos());
	}

	private FileInfo findFileInfo(String name, Set<FileInfo> fileInfos) {
		for (FileInfo f : fileInfos) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	private void copy(FileInfo fileInfo, File tmpDir) {
		try {
			File from = new File(new URI(fileInfo.getUri()));
			File to = new File(tmpDir, fileInfo.getName());
			// The canonical-path check rejects names that leave lib.tmp, such as ../run.sh; the
			// appended separator keeps a sibling like lib.tmpX from matching the prefix.
			if (!isInside(tmpDir, to)) {
				log.error("文件名不在lib.tmp目录内:" + fileInfo.getName());
				return;
			}
			FileUtils.copy(from, to);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			log.error("解析文件路径失败:" + fileInfo.getName(), e);
		}
	}

	private boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
}
