/*
 * Buffers metrics in a bounded queue. On each commit it runs the pre-commit listeners, drains the
 * queue into one line per metric and posts the text on the network executor. gather may be called
 * from any thread, while commit is expected on the event thread, where collectors fill the queue
 * through their listener before it is drained. The upload URI starts from configuration and can be
 * replaced at runtime; each commit uses the value current when it builds the post.
 */
package com.aliyun.tianji.cloudmonitor.metric;

import com.aliyun.tianji.cloudmonitor.connection.SystemInfo;
import com.aliyun.tianji.cloudmonitor.listener.Event;
import com.aliyun.tianji.cloudmonitor.listener.Listener;
import com.aliyun.tianji.cloudmonitor.listener.ListenerList;
import com.aliyun.tianji.cloudmonitor.utils.IOUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 数据收集,管理器.
 * 收集指标内容,并通过http post的方式按行提交
 */
@Service
class MetricGatherServiceHttp implements MetricGatherService {


    @Autowired
    private CloseableHttpClient httpclient;

    @Autowired
    private RequestConfig requestConfig;

    @Value("${metrics.uri:http://cms.aliyun.com/metrics/putLines}")
    private String uri;

    private Log log = LogFactory.getLog(getClass());

    //缓存数据
    private LinkedBlockingQueue<Metric> queue=   new LinkedBlockingQueue<Metric>(1000);

    private ListenerList<Event>  preCommitListeners= new ListenerList<Event>();

    @Resource
    private ExecutorService networkExecutor;


    @Autowired
    private SystemInfo systemInfo;


    @Override
    public void gather(Metric metric) {

        if(metric==null){
            log.warn("metric is null.");
            return;
        }

        // Both tags get the serial number, overwriting any value already under these keys.
        metric.getTags().put("sn",systemInfo.getSerialNumber());
        metric.getTags().put("instanceId",systemInfo.getSerialNumber());
        log.debug("已缓存metric:" + queue.size());
        // offer does not block. On a full queue the oldest metric is removed and the call repeats;
        // for example, 1000 queued becomes 999 after the poll, and then the offer succeeds.
        if(!queue.offer(metric)){

            Metric old =  queue.poll();
            log.warn("队列已满最老的metric被丢弃"+old);
            gather(metric);
        }


        log.debug("采集指标:" + metric.toString());
    }

    @Override
    public void commit() {

        final long startTime=System.currentTimeMillis();
        //先触发listener
        preCommitListeners.onEvent(new Event());

        // Checked after the listeners, since they may have just added metrics.
        if(queue.isEmpty()){
            return ;
        }

        StringBuilder builder= new StringBuilder();
        Metric metric=null;

        // Drains everything queued at this point. Once drained, metrics are no longer held
        // anywhere, so a failed post does not resend them.
        while((metric= queue.poll())!=null){
            builder.append( metricToString(metric));
            builder.append("\n");
        }

        // trim drops the newline and trailing space after the last line only; earlier lines keep
        // their trailing space.
        String params= builder.toString().trim();

        log.debug("report uri:" +uri );
        log.debug("report metric:" +params );
        StringEntity entity = new StringEntity(params,"utf-8");
        final HttpPost httpPost = new HttpPost(uri);
        httpPost.setConfig(requestConfig);
        httpPost.setEntity(entity);

        // Posting off the event thread keeps the schedule from waiting on the network; the single
        // network thread sends the posts one by one.
        networkExecutor.submit(new Runnable() {
            @Override
            public void run() {
                CloseableHttpResponse response = null;
                try {

                    response =  httpclient.execute(httpPost);
                    log.debug("report response status:" +response.getStatusLine());
                    HttpEntity responseEntity= response.getEntity();
                    String body= EntityUtils.toString(responseEntity);
                    // Non-200 responses are only logged.
                    if(response.getStatusLine() != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                        log.error("服务器相应错误:" + response.getStatusLine() + " body:" + body);
                    }
                    log.debug("report response body:" + body);
                    //没有消耗掉entiry那么本次连接不释放
                    EntityUtils.consume(responseEntity);
                } catch (IOException e) {
                    log.error("提交指标错误:"+e.getMessage());
                }  finally {
                    IOUtils.close(response);
                }
                // startTime was taken before the listeners ran, so the logged time also covers
                // listener work and waiting in the network queue.
                long endTime=System.currentTimeMillis();
                log.info("提交指标完成,耗时:"+(endTime-startTime)+"ms.");

            }
        });

    }

    @Override
    public void addPreCommitListener(Listener<Event> listener) {
        preCommitListeners.addListener(listener);
    }

    /**
     * Formats one line as name, timestamp, value and key=value tags, separated by single spaces;
     * for example, name cpu, timestamp 1000, value 5 and tag sn=A give "cpu 1000 5 sn=A ". Tag
     * values are URL-encoded, so a space becomes "+" and cannot split fields; keys are written
     * as-is.
     */
    private String metricToString(Metric metric){

        StringBuilder builder= new StringBuilder();
        builder.append(metric.getName());
        builder.append(" ");
        builder.append(metric.getTimestamp());
        builder.append(" ");
        builder.append(metric.getValue());
        builder.append(" ");

        for (Map.Entry<String, String> entry : metric.getTags().entrySet()) {

            // Tags with null values are left out entirely.
            if(entry.getValue()==null) {
                continue;
            }

            builder.append(entry.getKey());
            builder.append("=");
            try {
                builder.append(URLEncoder.encode(entry.getValue(),"utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            builder.append(" ");
        }


        return builder.toString();

    }

    @Override
    public String getURI() {
        return uri;
    }

    @Override
    public void setURI(String uri) {
        this.uri = uri;
    }
}
