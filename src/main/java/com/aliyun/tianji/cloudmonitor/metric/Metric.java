/*
 * One monitoring sample: a name and value fixed at construction, a timestamp taken when the object
 * is created, and a mutable tag map.
 */
package com.aliyun.tianji.cloudmonitor.metric;

import java.util.HashMap;
import java.util.Map;

/**
 * 监控指标
 */
public class Metric {
    private String name;

    private double value;

    /**
     * Milliseconds since the epoch, captured at construction rather than when the sample is sent.
     */
    private long timestamp = System.currentTimeMillis();

    private Map<String, String> tags = new HashMap<String, String>();

    public Metric(String name, double value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the live map, so tags are added by putting entries into it directly.
     */
    public Map<String, String> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        return "Metric [name=" + name + ", value=" + value + ", timestamp=" + timestamp + ", tags=" + tags + "]";
    }
}
