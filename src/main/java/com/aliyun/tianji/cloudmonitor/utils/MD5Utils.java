/*
 * Computes a file's MD5 digest by streaming the file through a DigestInputStream in 2048-byte
 * reads, then hex-encoding the digest.
 */
package com.aliyun.tianji.cloudmonitor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    /**
     * Lower-case hex MD5 of the file's bytes.
     */
    public static String MD5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new DigestInputStream(new FileInputStream(file), digest);
            byte[] buffer = new byte[2048];
            // The loop body is empty because reading through the DigestInputStream is what feeds
            // every byte into the digest.
            while (in.read(buffer) != -1) {
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps the leading zero, so each of the 16 bytes becomes two characters and
                // the result is 32 long.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (IOException e) {
            // Checked exceptions are rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            IOUtils.close(in);
        }
    }
}
