/*
 * Samples mounted file systems through Sigar on each event and reports, per mount, space use in
 * percent, read and write throughput in KB/s, and inode use in percent on hosts whose os.name does
 * not start with "Windows". onEvent first snapshots usage for every mount into a map keyed by
 * directory, then, once a previous snapshot exists, walks Sigar's mount list again and compares
 * the two. Mounts under an ignored prefix, or absent from either snapshot, are skipped. Rates come
 * from getValuePerSecond, which divides counter growth by the time since statTime; last and
 * statTime are the state carried from one call to the next.
 */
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
    /**
     * Wall-clock milliseconds of the previous snapshot; it stays 0 until the first event, which
     * computes no rates.
     */
    private long statTime;
    /**
     * Previous snapshot keyed by mount directory; null only before the first event completes,
     * which is how the baseline call is recognised.
     */
    private Map<String, FileSystemUsage> last;
    private Log log = LogFactory.getLog(getClass());

    /**
     * Matched with startsWith, so "/dev" also covers "/dev/shm", and any path that merely begins
     * with one of these strings is ignored too.
     */
    private List<String> ignoreFS = Arrays.asList("/dev", "/proc", "/sys", "/run");

    /**
     * Rates need two samples, so the first call only stores a baseline and sends nothing.
     */
    public void onEvent(Event event) throws Exception {
        // May be empty or partial if Sigar fails; mounts without usage are skipped below.
        Map<String, FileSystemUsage> current = getFileSystemUsage();
        if (this.last != null) {
            // A SigarException from this second listing escapes onEvent before last and statTime
            // are updated, so the old baseline stays for the next call.
            FileSystem fileSystem[] = sigar.getFileSystemList();
            this.log.debug("fileSystem count:" + fileSystem.length);
            for (FileSystem fs : fileSystem) {
                // 忽略的文件系统
                if (isIgnore(fs.getDirName())) {
                    this.log.info("忽略的文件系统:" + fs.getDirName());
                    continue;
                }
                FileSystemUsage currentMFS = current.get(fs.getDirName());
                FileSystemUsage lastMFS = this.last.get(fs.getDirName());
                // A mount that was missing in either sample has no rate to compute.
                if (currentMFS == null || lastMFS == null) {
                    this.log.warn("获取磁盘信息失败:" + fs.getDevName());
                    continue;
                }
                // 磁盘利用率
                Metric usePercent = new Metric("vm.DiskUtilization", currentMFS.getUsePercent() * 100);
                usePercent.getTags().put("mountpoint", fs.getDirName());
                usePercent.getTags().put("unit", "Percent");
                metricGatherService.gather(usePercent);

                // 磁盘读取流量(KB)
                Metric diskReadBytes = new Metric("vm.DiskIORead", toKilobytes(getValuePerSecond("DiskReadBytes", currentMFS, lastMFS)));
                // The I/O metrics tag the mount directory as "diskname", while the utilization
                // metrics use "mountpoint".
                diskReadBytes.getTags().put("diskname", fs.getDirName());
                diskReadBytes.getTags().put("unit", "Kilobytes/Second");
                metricGatherService.gather(diskReadBytes);

                // 磁盘写入流量
                Metric diskWriteBytes = new Metric("vm.DiskIOWrite", toKilobytes(getValuePerSecond("DiskWriteBytes", currentMFS, lastMFS)));
                diskWriteBytes.getTags().put("diskname", fs.getDirName());
                diskWriteBytes.getTags().put("unit", "Kilobytes/Second");
                metricGatherService.gather(diskWriteBytes);

                // Inode counts are only reported on platforms other than Windows.
                String name = System.getProperty("os.name");
                if (name.startsWith("Windows")) {
                    this.log.info("Windows平台不支持DiskIusedUtilization指标采集.");
                } else {
                    // 磁盘inode使用量 (仅linux平台)
                    Metric iusedPercent = new Metric("vm.DiskIusedUtilization", getIused(currentMFS));
                    iusedPercent.getTags().put("mountpoint", fs.getDirName());
                    iusedPercent.getTags().put("unit", "Percent");
                    metricGatherService.gather(iusedPercent);
                }

                this.log.info("收集硬盘信息,目录名" + fs.getDirName() + " 已使用:" + currentMFS.getUsePercent() * 100 + "%" + " read:" + diskReadBytes.getValue() + "KB");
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
    private double getValuePerSecond(String name, FileSystemUsage current, FileSystemUsage last) {
        // BeanWrapperImpl calls the JavaBean getter for the given property name, so the name must
        // match a getter returning long; an unknown name makes Spring throw, and that exception
        // leaves onEvent.
        Long v1 = (Long) new BeanWrapperImpl(last).getPropertyValue(name);
        Long v2 = (Long) new BeanWrapperImpl(current).getPropertyValue(name);
        // Dividing by 1000D keeps fractional seconds, so 2500 ms counts as 2.5 s.
        return (v2 - v1) / ((System.currentTimeMillis() - this.statTime) / 1000D);
    }

    /**
     * A mount whose usage cannot be read is logged and left out; if the mount list itself fails,
     * the map is empty, every mount is then skipped with a warning, and the empty map becomes the
     * next baseline.
     */
    private Map<String, FileSystemUsage> getFileSystemUsage() {
        HashMap<String, FileSystemUsage> tmp = new HashMap<String, FileSystemUsage>();
        try {
            FileSystem fsList[] = sigar.getFileSystemList();
            for (FileSystem fs : fsList) {
                try {
                    tmp.put(fs.getDirName(), sigar.getMountedFileSystemUsage(fs.getDirName()));
                } catch (SigarException e) {
                    this.log.error("获取硬盘信息失败:" + fs.getDirName() + " " + e.getMessage());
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
        // Stays 0 when the file system reports no inodes or a getter throws. Example: 1,000,000
        // inodes with 750,000 free gives 25.0.
        double iusedUtilization = 0;
        try {
            long iused = fsu.getFiles() - fsu.getFreeFiles();
            if (fsu.getFiles() > 0) {
                iusedUtilization = ((double) iused / fsu.getFiles()) * 100;
            }
        } catch (Exception e) {
        }
        return iusedUtilization;
    }
}
