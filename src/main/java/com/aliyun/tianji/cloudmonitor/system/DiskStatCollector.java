package com.aliyun.tianji.cloudmonitor.system;

import com.aliyun.tianji.cloudmonitor.listener.Event;
import com.aliyun.tianji.cloudmonitor.metric.Metric;
import com.aliyun.tianji.cloudmonitor.metric.MetricCollector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 磁盘指标采集
 */
@Component
class DiskStatCollector extends MetricCollector {

    @Autowired
    private Sigar sigar;
    private long statTime;
    private Map<String, FileSystemUsage> last;
    private Log log = LogFactory.getLog(getClass());

    private List<String> ignoreFS = Arrays.asList("/dev", "/proc", "/sys", "/run");

    /**
     * Rates need two samples, so the first call only stores a baseline and sends nothing.
     */
    public void onEvent(Event event) throws Exception {
        // May be empty or partial if Sigar fails; mounts without usage are skipped below.
        Map<String, FileSystemUsage> current = getFileSystemUsage();
        if (this.last != null) {
            FileSystem fileSystem[] = sigar.getFileSystemList();
            this.log.debug("fileSystem count:" + fileSystem.length);
            for (FileSystem i : fileSystem) {
                // 忽略的文件系统
                if (isIgnore(i.getDirName())) {
                    this.log.info("忽略的文件系统:" + i.getDirName());
                    continue;
                }
                FileSystemUsage currentMFS = current.get(i.getDirName());
                FileSystemUsage lastMFS = this.last.get(i.getDirName());
                // A mount that was missing in either sample has no rate to compute.
                if (currentMFS == null || lastMFS == null) {
                    this.log.warn("获取磁盘信息失败:" + i.getDevName());
                    continue;
                }
                // 磁盘利用率
                Metric usePercentOld = new Metric("vm.DiskUtilization", currentMFS.getUsePercent() * 100);
                usePercentOld.getTags().put("mountpoint", i.getDirName());
                usePercentOld.getTags().put("unit", "Percent");
                metricGatherService.gather(usePercentOld);

                // 磁盘读取流量(KB)
                Metric diskReadBytesOld = new Metric("vm.DiskIORead", toKilobytes(getValuePreSecond("DiskReadBytes", currentMFS, lastMFS)));
                diskReadBytesOld.getTags().put("diskname", i.getDirName());
                diskReadBytesOld.getTags().put("unit", "Kilobytes/Second");
                metricGatherService.gather(diskReadBytesOld);

                // 磁盘写入流量
                Metric diskWriteBytesOld = new Metric("vm.DiskIOWrite", toKilobytes(getValuePreSecond("DiskWriteBytes", currentMFS, lastMFS)));
                diskWriteBytesOld.getTags().put("diskname", i.getDirName());
                diskWriteBytesOld.getTags().put("unit", "Kilobytes/Second");
                metricGatherService.gather(diskWriteBytesOld);

                // Inode counts are only reported on platforms other than Windows.
                String name = System.getProperty("os.name");
                if (name.startsWith("Windows")) {
                    this.log.info("Windows平台不支持DiskIusedUtilization指标采集.");
                } else {
                    // 磁盘inode使用量 (仅linux平台)
                    Metric iusedPercent = new Metric("vm.DiskIusedUtilization", getIused(currentMFS));
                    iusedPercent.getTags().put("mountpoint", i.getDirName());
                    iusedPercent.getTags().put("unit", "Percent");
                    metricGatherService.gather(iusedPercent);
                }

                this.log.info("收集硬盘信息,目录名" + i.getDirName() + " 已使用:" + currentMFS.getUsePercent() * 100 + "%" + " read:" + diskReadBytesOld.getValue() + "KB");
            }
        }
        // Saved after the loop so the next interval is timed from this call.
        this.last = current;
        this.statTime = System.currentTimeMillis();
    }

    /**
     * Reads the named counter, such as "DiskReadBytes" through getDiskReadBytes(), and divides its
     * growth by the seconds since the last sample. Example: 10,485,760 bytes over 5000 ms gives
     * 2,097,152 bytes/s, which toKilobytes turns into 2048.
     */
    private double getValuePreSecond(String name, FileSystemUsage current, FileSystemUsage last) {
        Long v1 = (Long) new BeanWrapperImpl(last).getPropertyValue(name);
        Long v2 = (Long) new BeanWrapperImpl(current).getPropertyValue(name);
        return (v2 - v1) / ((System.currentTimeMillis() - this.statTime) / 1000D);
    }

    private Map<String, FileSystemUsage> getFileSystemUsage() {
        HashMap<String, FileSystemUsage> tmp = new HashMap<String, FileSystemUsage>();
        try {
            FileSystem fsList[] = sigar.getFileSystemList();
            for (FileSystem name : fsList) {
                try {
                    tmp.put(name.getDirName(), sigar.getMountedFileSystemUsage(name.getDirName()));
                } catch (SigarException e) {
                    this.log.error("获取硬盘信息失败:" + name.getDirName() + " " + e.getMessage());
                }
            }
        } catch (SigarException e) {
            this.log.error("获取硬盘信息失败:" + e.getMessage());
        }
        return tmp;
    }

    private double toKilobytes(double bytes) {
        return bytes / 1024;
    }

    private boolean isIgnore(String name) {
        for (String s : this.ignoreFS) {
            if (name.startsWith(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * iused utilization
     */
    private double getIused(FileSystemUsage fsu) {
        double iusedUtilization = 0;
        try {
            long iused = fsu.getFiles() - fsu.getFreeFiles();
            if (fsu.getFiles() > 0) {
                iusedUtilization = ((double) iused / (double) fsu.getFiles()) * 100;
            }
        } catch (Exception e) {
        }
        return iusedUtilization;
    }
}
