/*
 * Holds host details (hostname, OS name, version, architecture and serial number) set through
 * setters. The serial number is the only field with a getter. toString is the only place in this
 * class where the other four are read back.
 */
package com.aliyun.tianji.cloudmonitor.connection;

/**
 * 系统信息
 */
public class SystemInfo {
    private String hostname;
    private String name;
    private String version;
    private String arch;
    private String serialNumber;

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String toString() {
        // Null fields print as the text null.
        return "SystemInfo [hostname=" + hostname + ", name=" + name + ", version=" + version + ", arch=" + arch
                + ", serialNumber=" + serialNumber + "]";
    }
}
