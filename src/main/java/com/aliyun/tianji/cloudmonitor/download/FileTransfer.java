/*
 * Turns files on disk into FileInfo descriptions holding the name, the MD5 of the contents and the
 * file URI. Only existing, regular, non-hidden files qualify. Any other file gives null when
 * passed alone and is left out of the set when passed in an array. A null or empty array gives an
 * empty set.
 */
package com.aliyun.tianji.cloudmonitor.download;

import com.aliyun.tianji.cloudmonitor.utils.MD5Utils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class FileTransfer {

    public FileInfo transfer(File file) {
        if (file != null && file.exists() && file.isFile() && !file.isHidden()) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(file.getName());
            // Each call reads the whole file to hash it, so converting a directory listing reads
            // every regular file in it.
            fileInfo.setChecksum(MD5Utils.MD5(file));
            fileInfo.setUri(file.toURI().toString());
            return fileInfo;
        } else {
            return null;
        }
    }

    public Set<FileInfo> transfer(File[] files) {
        Set<FileInfo> fileInfos = new HashSet<FileInfo>();
        if (files == null || files.length == 0) {
            return fileInfos;
        }

        for (File file : files) {
            FileInfo fi = transfer(file);
            if (fi != null) {
                fileInfos.add(fi);
            }
        }

        return fileInfos;
    }
}
