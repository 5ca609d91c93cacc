/*
 * Starts the agent through SpringApplication.run and shuts it down through
 * SpringApplication.close.
 */
package com.aliyun.tianji.cloudmonitor;

/**
 * 程序入口
 */
public class Application {

  public static void main(String[] args) {
    SpringApplication.run(args);
  }

  public static void stop() {
    SpringApplication.close();
  }
}
