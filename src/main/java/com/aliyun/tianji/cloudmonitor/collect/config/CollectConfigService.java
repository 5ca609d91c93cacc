package com.aliyun.tianji.cloudmonitor.collect.config;

/**
 * @Description: 管理收集的配置信息
 */
public interface CollectConfigService {

    /**
     * Replaces the config that collectors read on their next run.
     */
    void setCollectConfig(CollectConfig collectConfig);

    /**
     * Returns a copy, not the stored instance.
     */
    CollectConfig getCollectConfig();

}
