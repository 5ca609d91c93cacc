/*
 * Event carrying the description of a file just saved into the downloads directory, passed to
 * post-download listeners; the description can be replaced through its setter.
 */
package com.aliyun.tianji.cloudmonitor.download;

import com.aliyun.tianji.cloudmonitor.listener.Event;

public class PostDownLoadFileEvent extends Event {
    private FileInfo downloadFile;

    public PostDownLoadFileEvent(FileInfo downloadFile) {
        this.downloadFile = downloadFile;
    }
    public FileInfo getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(FileInfo downloadFile) {
        this.downloadFile = downloadFile;
    }
}
