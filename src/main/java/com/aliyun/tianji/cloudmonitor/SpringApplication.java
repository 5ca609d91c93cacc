/*
 * Starts and stops the Spring context for the program. The class is also the root configuration:
 * it scans its own package, imports properties-config.xml and supplies one shared Gson bean. run
 * must be called before close, because close uses the context that run stores in a static field.
 */
package com.aliyun.tianji.cloudmonitor;

import com.google.gson.Gson;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

@Configuration
@ComponentScan
@ImportResource(locations = {"properties-config.xml"})
class SpringApplication {
  private static AnnotationConfigApplicationContext applicationContext;
  private static Log log = LogFactory.getLog(SpringApplication.class);

  @Bean
  public Gson getGson() {
    return new Gson();
  }

  public static void run(String[] args) {
    log.info("开始初始化context.");
    try {
      // Startup failures are logged, then rethrown wrapped in a RuntimeException so the caller
      // sees that startup failed.
      applicationContext = new AnnotationConfigApplicationContext(SpringApplication.class);
    } catch (Exception e) {
      log.error("启动错误:", e);
      throw new RuntimeException(e);
    }
    log.info("初始化context成功.");
  }

  public static void close() {
    log.info("关闭context.");
    applicationContext.close();
  }

}
