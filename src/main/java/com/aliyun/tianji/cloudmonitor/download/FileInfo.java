package com.aliyun.tianji.cloudmonitor.download;

import java.util.Objects;

/**
 * Equal by name and checksum only, so a file offered by the server equals the same file found on
 * disk, whatever its uri.
 */
public class FileInfo {
    private String name;
    private String checksum;
    private String uri;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileInfo)) {
            return false;
        }
        FileInfo other = (FileInfo) o;
        return Objects.equals(name, other.name) && Objects.equals(checksum, other.checksum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, checksum);
    }

    @Override
    public String toString() {
        return "FileInfo [name=" + name + ", checksum=" + checksum + ", uri=" + uri + "]";
    }
}
