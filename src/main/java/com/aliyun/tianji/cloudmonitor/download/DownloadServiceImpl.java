/*
 * Downloads a described file into home/downloads unless a matching file is already there, then
 * announces the stored file to listeners. download runs synchronously on the calling thread. It
 * checks the directory, refuses names that resolve outside it, marks the file as in progress,
 * calls HttpDownloader and, if the target now exists, builds a fresh description from disk for the
 * post-download event. The in-progress set is a plain HashSet shared by download and
 * isDownloading.
 */
package com.aliyun.tianji.cloudmonitor.download;

import com.aliyun.tianji.cloudmonitor.Env;
import com.aliyun.tianji.cloudmonitor.listener.Listener;
import com.aliyun.tianji.cloudmonitor.listener.ListenerList;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class DownloadServiceImpl implements DownloadService {
    @Autowired
    private FileTransfer fileTransfer;
    @Autowired
    private HttpDownloader downloader;

    private ListenerList<PostDownLoadFileEvent> postDownLoadFileListeners = new ListenerList<PostDownLoadFileEvent>();

    private Set<FileInfo> downloadingFileInfos = new HashSet<FileInfo>();

    private Log log = LogFactory.getLog(this.getClass());

    private File downloadDir;

    @PostConstruct
    private void setup() {
        // Created at startup so that later listings and saves have a directory to work with.
        downloadDir = Env.getRelative("downloads");
        downloadDir.mkdirs();
    }

    @Override
    public void download(final FileInfo fileInfo) {
        if (fileInfo == null) {
            return;
        }
        // A match is decided by FileInfo equality against descriptions built from the files on
        // disk.
        if (fileTransfer.transfer(downloadDir.listFiles()).contains(fileInfo)) {
            log.debug("文件已经在下载目录:" + fileInfo);
            return;
        }
        File saveDir = Env.getRelative("downloads");
        File saveTo = new File(saveDir, fileInfo.getName());
        // A name that resolves outside downloads, such as ../x, is refused before anything is
        // fetched.
        if (!isInside(saveDir, saveTo)) {
            log.error("文件名不合法:" + fileInfo);
            return;
        }
        log.debug("准备下载文件：" + fileInfo);
        // The file is marked as in progress only for the duration of the blocking downloader call.
        downloadingFileInfos.add(fileInfo);

        downloader.download(fileInfo, saveTo);
        downloadingFileInfos.remove(fileInfo);
        // Success is judged by whether the target exists, the same test HttpDownloader uses for
        // its return value.
        if (saveTo.exists()) {
            log.info("文件下载完成:" + fileInfo);
            // The event carries a description rebuilt from the saved file, so its checksum and URI
            // describe the local copy.
            FileInfo downloaded = fileTransfer.transfer(saveTo);
            postDownLoadFileListeners.onEvent(new PostDownLoadFileEvent(downloaded));
        }
    }

    @Override
    public void addPostDownloadListener(Listener<PostDownLoadFileEvent> listener) {
        this.postDownLoadFileListeners.addListener(listener);
    }

    @Override
    public Set<FileInfo> getDownloadedFiles() {
        return fileTransfer.transfer(downloadDir.listFiles());
    }

    @Override
    public boolean isDownloading(FileInfo fileInfo) {
        return downloadingFileInfos.contains(fileInfo);
    }

    private boolean isInside(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding the separator stops a sibling such as downloads2 from counting as inside
            // downloads. Canonical paths resolve .. segments, and an I/O failure counts as
            // outside.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
