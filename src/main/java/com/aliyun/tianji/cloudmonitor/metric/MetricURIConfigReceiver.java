/*
 * Switches the metric upload URI when a post-connect event carries a new one, so the next commit
 * posts to it.
 */
package com.aliyun.tianji.cloudmonitor.metric;

import com.aliyun.tianji.cloudmonitor.connection.ConfigReceiver;
import com.aliyun.tianji.cloudmonitor.connection.PostConnectEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class MetricURIConfigReceiver extends ConfigReceiver{


    @Autowired
    private MetricGatherService metricGatherService;

    private Log log= LogFactory.getLog(getClass());
    @Override
    public void onEvent(PostConnectEvent event) throws Exception {

        // Unsuccessful events, or results without a metricsURI entry, leave the current URI
        // unchanged.
        if(event.isSuccess()&& event.getResult().has("metricsURI")){

            String uri=event.getResult().get("metricsURI").getAsString();
            log.info("切换Metric域名:" + uri);

            metricGatherService.setURI(uri);

        }


    }
}
