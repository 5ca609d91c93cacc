/*
 * Null-tolerant helpers for closing streams and ending processes.
 */
package com.aliyun.tianji.cloudmonitor.utils;

import java.io.Closeable;

public class IOUtils {
    /**
     * Null-safe; a failure to close is ignored.
     */
    public static void close(Closeable closeable) {
        if(closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Exception e) {
            // 关闭失败时忽略
        }
    }

    /**
     * Does nothing for null; otherwise asks the process to terminate and returns without waiting
     * for it to exit.
     */
    public static void destroy(Process process) {
        if(process != null) {
            process.destroy();
        }
    }
}
