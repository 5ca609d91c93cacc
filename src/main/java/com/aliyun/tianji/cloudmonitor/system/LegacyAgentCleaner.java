package com.aliyun.tianji.cloudmonitor.system;

import com.aliyun.tianji.cloudmonitor.utils.FileUtils;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.Sigar;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 清除遗留的监控agent
 */
@Component
class LegacyAgentCleaner implements Runnable {

    private File[] legacyAgentHomeDirs = new File[]{new File("/usr/local/aegis/aegis_quartz"), new File("C:\\Program Files (x86)\\Alibaba\\Aegis\\aegis_quartz"), new File("C:\\Program Files\\Alibaba\\Aegis\\aegis_quartz")};

    @Autowired
    private Sigar sigar;

    @Resource
    private ScheduledExecutorService eventExecutor;
    private Log log = LogFactory.getLog(getClass());

    /**
     * Submitted to the executor so bean startup does not wait for the cleanup.
     */
    @PostConstruct
    private void setup() {
        eventExecutor.submit(this);
    }

    @Override
    public void run() {
        // Processes are stopped before their files are deleted.
        cleanProcess();
        cleanFiles();
    }

    private void cleanProcess() {
        try {
            long[] pids = sigar.getProcList();
            for (long pid : pids) {
                // Per-process failures are only logged at debug, because processes can exit
                // between listing and reading their args.
                try {
                    String[] args = sigar.getProcArgs(pid);
                    for (String arg : args) {
                        // Stop at the first matching arg so each pid is killed only once.
                        if (arg.contains("aegis_quartz")) {
                            sigar.kill(pid, 9);
                            this.log.info("关闭遗留agent进程");
                            break;
                        }
                    }
                } catch (Exception e) {
                    this.log.debug("获取进程信息失败:", e);
                }
            }
        } catch (Exception e) {
            this.log.error("清除老agent进程错误,可能是权限不足导致:" + e.getMessage());
        }
    }


    private void cleanFiles() {
        try {
            // Gives killed processes a second to exit before their files are deleted.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only the first directory that exists is deleted.
        for (File dir : legacyAgentHomeDirs) {
            if (dir.exists()) {
                FileUtils.delete(dir);
                this.log.info("清楚遗留agent文件");
                break;
            }
        }

    }
}
