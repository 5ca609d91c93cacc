/*
 * Listens for post-connect events and, when the server's reply holds a "collectConfig" object,
 * converts it with Gson into a CollectConfig and passes it to CollectConfigService through
 * setCollectConfig.
 */
package com.aliyun.tianji.cloudmonitor.collect.config;

import com.aliyun.tianji.cloudmonitor.connection.ConfigReceiver;
import com.aliyun.tianji.cloudmonitor.connection.PostConnectEvent;
import com.google.gson.Gson;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 接收服务器端下发的行为配置
 */
@Component
class CollectConfigReceiver extends ConfigReceiver {

    /**
     * Injected by Spring; it is the only place this receiver hands the received config to.
     */
    @Autowired
    private CollectConfigService collectConfigService;

    @Autowired
    private Gson gson;

    private Log log = LogFactory.getLog(getClass());

    @Override
    public void onEvent(PostConnectEvent event) throws Exception {
        if (event.isSuccess() && event.getResult().has("collectConfig")) {
            // Applied only when the connect succeeded and the result carries a "collectConfig"
            // key; otherwise the current config stays in effect.
            CollectConfig config = gson.fromJson(event.getResult().get("collectConfig"), CollectConfig.class);
            // Each qualifying event calls setCollectConfig again with a new object; JSON fields
            // absent from the reply are left at the defaults Gson gives them.
            this.collectConfigService.setCollectConfig(config);
            this.log.info("收到服务器下发的采集配置:" + config);
        }
    }

}
