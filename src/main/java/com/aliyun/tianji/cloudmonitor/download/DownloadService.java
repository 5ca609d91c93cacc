/*
 * Contract for fetching described files into a local download area, tracking downloads in progress
 * and telling listeners once a file has been stored.
 */
package com.aliyun.tianji.cloudmonitor.download;

import com.aliyun.tianji.cloudmonitor.listener.Listener;

import java.util.Set;

public interface DownloadService {
    void download(FileInfo fileInfo);
    boolean isDownloading(FileInfo fileInfo);

    void addPostDownloadListener(Listener<PostDownLoadFileEvent> listener);

    Set<FileInfo> getDownloadedFiles();
}
