package com.aliyun.tianji.cloudmonitor.system;

import org.hyperic.sigar.Sigar;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SystemPluginConfiguration {

    /**
     * One Sigar instance, shared by every collector that injects it.
     */
    @Bean
    public Sigar getSigar() {
        return new Sigar();
    }

}
