/*
 * Builds the three executors the program shares as named Spring beans and shuts them down when the
 * context closes. The event executor is a single scheduled thread on which timed commits and
 * listener calls run. The network executor is a single thread that performs uploads one at a time
 * in submission order, and the heavy executor is a fixed pool of two threads. Each thread is named
 * with a prefix through the inner factory, and the event prefix is what the listener list checks
 * for.
 */
package com.aliyun.tianji.cloudmonitor.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.annotation.PreDestroy;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExecutorConfiguration {

    //唯一的事件线程
    private ScheduledExecutorService eventExecutor;
    //网络通讯线程
    private ExecutorService networkExecutor;
    //耗时任务线程池
    private ExecutorService heavyExecutor;

    @PreDestroy
    private void cleanup() throws InterruptedException {
        // shutdown lets tasks already queued finish but accepts no new ones; it does not wait for
        // them to end.
        eventExecutor.shutdown();
        networkExecutor.shutdown();
        heavyExecutor.shutdown();
    }

    @Bean(name = "eventExecutor")
    public ExecutorService getEventExecutor(){

        // The bean is declared as ExecutorService, but the object is a ScheduledExecutorService,
        // so MetricCommit can inject it by the name eventExecutor as a scheduler.
        eventExecutor = Executors.newSingleThreadScheduledExecutor(new CloudmonitorThreadFactory("cloudmonitor-event-"));
        return eventExecutor;
    }

    @Bean(name = "networkExecutor")
    public ExecutorService getNetworkExecutor(){
        networkExecutor =  Executors.newSingleThreadExecutor(new CloudmonitorThreadFactory("cloudmonitor-network-"));
        return networkExecutor;
    }

    @Bean(name = "heavyExecutor")
    public ExecutorService getHeavyExecutor(){
        heavyExecutor =  Executors.newFixedThreadPool(2, new CloudmonitorThreadFactory("cloudmonitor-heavy-"));
        return heavyExecutor;
    }


    class CloudmonitorThreadFactory implements ThreadFactory {


        private ThreadFactory defaultThreadFactory= Executors.defaultThreadFactory();


        private String namePrefix;

        public CloudmonitorThreadFactory(String namePrefix) {
            this.namePrefix=namePrefix;
        }

        public CloudmonitorThreadFactory() {
        }

        public String getNamePrefix() {
            return namePrefix;
        }

        public void setNamePrefix(String namePrefix) {
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t= defaultThreadFactory.newThread(r);
            // Default names look like pool-1-thread-1, so the event thread becomes
            // cloudmonitor-event-pool-1-thread-1.
            t.setName(namePrefix + t.getName());
            return t;
        }
    }

}
