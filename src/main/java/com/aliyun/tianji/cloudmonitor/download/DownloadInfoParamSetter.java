/*
 * Reports what the downloads directory holds in each heartbeat. As a pre-connect listener, it adds
 * the set of downloaded file descriptions, each with a name, an MD5 checksum and a file URI, under
 * downloadFileInfos.
 */
package com.aliyun.tianji.cloudmonitor.download;

import com.aliyun.tianji.cloudmonitor.connection.ParamSetter;
import com.aliyun.tianji.cloudmonitor.connection.PreConnectEvent;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DownloadInfoParamSetter extends ParamSetter {
    @Autowired
    private DownloadService downloadService;

    @Override
    public void onEvent(PreConnectEvent event) throws Exception {
        Set<FileInfo> files = downloadService.getDownloadedFiles();
        event.add("downloadFileInfos", files);
    }
}
