/*
 * Holds the set of process names to collect, starting empty, and can clone itself into a new
 * instance with the property copied through its getter and setter.
 */
package com.aliyun.tianji.cloudmonitor.collect.config;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.BeanUtils;

/**
 * 采集Server相关配置
 *
 */
public class CollectConfig implements Serializable {
    /**
     * 序列号ID
     */
    private static final long serialVersionUID = -1293425147062103833L;

    /**
     * 指定采集的进程名集合
     */
    private Set<String>       processNames     = new HashSet<String>();

    public Set<String> getProcessNames() {
        return processNames;
    }

    public void setProcessNames(Set<String> processNames) {
        this.processNames = processNames;
    }

    @Override
    public CollectConfig clone() {
        CollectConfig config = new CollectConfig();
        // Spring copies the Set reference, so the clone and this object share one set.
        BeanUtils.copyProperties(this, config);
        return config;
    }

    @Override
    public String toString() {
        // A null set prints as "null".
        return "CollectConfig [processNames=" + processNames + "]";
    }


}
