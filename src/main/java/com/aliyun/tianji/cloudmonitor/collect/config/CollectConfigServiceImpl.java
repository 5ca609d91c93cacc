package com.aliyun.tianji.cloudmonitor.collect.config;

import org.springframework.stereotype.Service;

/**
 * @Description: 默认收集的行为配置
 */
@Service
class CollectConfigServiceImpl implements CollectConfigService {

    /**
     * Starts with a default config so readers never get null before the server sends one.
     */
    private CollectConfig collectConfig = new CollectConfig();

    @Override
    public void setCollectConfig(CollectConfig collectConfig) {
        // A null config keeps the previous one.
        if (collectConfig == null) {
            return;
        }
        this.collectConfig = collectConfig;
    }

    @Override
    public CollectConfig getCollectConfig() {
        // Callers get a clone, so changing it does not touch the stored config.
        return this.collectConfig.clone();
    }
}
