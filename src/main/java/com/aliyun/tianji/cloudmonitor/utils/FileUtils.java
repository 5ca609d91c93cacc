package com.aliyun.tianji.cloudmonitor.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
    /**
     * Deletes a file, or a directory with everything in it. A symbolic link is deleted, not followed.
     */
    public static void delete(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if(children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void copy(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
