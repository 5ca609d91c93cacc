/*
 * Once a day, starting at startup, deletes downloaded files whose last modification is more than a
 * day old. It walks the set the download service reports for the downloads directory and turns
 * each stored file URI back into a File. If one file fails, the error is logged and the loop goes
 * on to the next file.
 */
package com.aliyun.tianji.cloudmonitor.download;

import java.io.File;
import java.net.URI;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class DownloadCleaner {
    @Autowired
    private DownloadService downloadService;
    @Autowired
    private ScheduledExecutorService executorService;

    private Log log = LogFactory.getLog(getClass());

    @PostConstruct
    private void setup() {
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                for (FileInfo f : downloadService.getDownloadedFiles()) {
                    try {
                        File file = new File(new URI(f.getUri()));
                        // Example: a file modified 25 hours ago is older than 24 hours and is
                        // deleted; one modified 23 hours ago is kept.
                        if (TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis() - file.lastModified()) {
                            file.delete();
                            log.debug("删除过期下载文件:" + f);
                        }
                    } catch (Exception e) {
                        log.error("删除过期下载文件失败:", e);
                    }
                }
            }
        }, 0, 1, TimeUnit.DAYS);
    }
}
