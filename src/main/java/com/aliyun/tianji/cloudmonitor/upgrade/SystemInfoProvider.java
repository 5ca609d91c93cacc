/*
 * Builds the SystemInfo bean from JVM OS properties, the local host name and a machine identifier.
 * At startup, setup picks a lookup by os.name. On Linux it runs the bundled dmidecode tool and
 * reads the Serial Number line, and on Windows it asks wmic for IdentifyingNumber. On any other OS
 * it reads or creates ecs.uid in conf.properties. Each lookup stores its result in ecsUId, which
 * getSystemInfo copies into the serial number.
 */
package com.aliyun.tianji.cloudmonitor.upgrade;

import com.aliyun.tianji.cloudmonitor.Env;
import com.aliyun.tianji.cloudmonitor.connection.SystemInfo;
import com.aliyun.tianji.cloudmonitor.utils.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;

@Configuration
class SystemInfoProvider {
	private String ecsUId;
	@Value("classpath:conf.properties")
	private Resource conf;
	private Log log = LogFactory.getLog(getClass());

	@PostConstruct
	private void setup() {
		String name = System.getProperty("os.name");
		// Only the prefix is tested, so names such as Windows 10 match, while Mac OS X falls
		// through to the properties-file path.
		if (name.startsWith("Linux")) {
			setUidLinux();
		} else if (name.startsWith("Windows")) {
			setUidWindows();
		} else {
			setUidUnknown();
		}
	}

	/**
	 * 创建系统信息Bean
	 * 
	 * @return 系统信息
	 */
	@Bean
	public SystemInfo getSystemInfo() {
		SystemInfo systemInfo = new SystemInfo();
		systemInfo.setHostname(getHostName());
		systemInfo.setName(System.getProperty("os.name"));
		systemInfo.setVersion(System.getProperty("os.version"));
		systemInfo.setArch(System.getProperty("os.arch"));
		// This is null when the Linux or Windows lookup found no matching line or the command
		// failed, because those paths never fall back to conf.properties.
		systemInfo.setSerialNumber(ecsUId);
		log.info("系统信息:" + systemInfo.toString());
		return systemInfo;
	}

	private void setUidUnknown() {
		log.error("读取ECS UUID失败,自动生成UUID.");
		Properties p = new Properties();
		InputStream in = null;
		FileWriter writer = null;
		try {
			in = conf.getInputStream();
			p.load(in);
			// A missing or blank value gets a new lowercase random UUID, and the whole property
			// set is written back so the same ID is read on later starts; an existing value is
			// used as is.
			if (p.getProperty("ecs.uid") == null || p.getProperty("ecs.uid").trim().equals("")) {
				p.setProperty("ecs.uid", UUID.randomUUID().toString().toLowerCase());
				// getFile works only when conf.properties is a plain file on disk; otherwise the
				// IOException is rethrown unchecked out of setup.
				writer = new FileWriter(conf.getFile());
				p.store(writer, "init ecs.uid");
				log.info("初始化UUID:" + conf.getFile().getAbsolutePath());
			}
			ecsUId = p.getProperty("ecs.uid");
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.close(in);
			IOUtils.close(writer);
		}
	}

	private void setUidLinux() {
		Shell.exec(Env.getRelative("tools/dmidecode").getAbsolutePath(), new Shell.StandardOutput() {
			@Override
			public boolean readLine(String line) {
				// Returning true stops further callbacks, so the first Serial Number line wins;
				// for example, "Serial Number: ABC-123" gives abc-123.
				if (line != null && line.trim().startsWith("Serial Number: ")) {
					ecsUId = line.split(":")[1].trim().toLowerCase();
					return true;
				}
				return false;
			}
		});
	}

	private void setUidWindows() {
		String cmd = "wmic";
		Process process = null;
		BufferedReader read = null;
		BufferedReader errorRead = null;
		BufferedWriter writer = null;
		try {
			process = Runtime.getRuntime().exec(cmd);
			writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
			writer.write("csproduct list full");
			writer.newLine();
			writer.write("quit");
			writer.newLine();
			writer.flush();
			// Closing stdin after the two commands lets wmic see end of input and exit, so the
			// stdout loop below can finish.
			IOUtils.close(writer);
			String line = null;
			read = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = read.readLine()) != null) {
				if (line != null && line.trim().startsWith("IdentifyingNumber=")) {
					ecsUId = line.split("=")[1].trim().toLowerCase();
					// Returning here skips the stderr read, but finally still closes the streams
					// and destroys the process.
					return;
				}
			}
			errorRead = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((line = errorRead.readLine()) != null) {
				log.error(line);
			}
		} catch (Exception e) {
			log.error("命令[" + cmd + "]执行失败,错误信息:" + e.getMessage());
		} finally {
			IOUtils.close(read);
			IOUtils.close(errorRead);
			IOUtils.close(writer);
			IOUtils.destroy(process);
		}
	}

	private String getHostName() {
		String hostname = "unknown";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			log.warn("获取不正确的主机名,确认ping `hostname`" + e.getClass().getName() + ":" + e.getMessage());
		}
		return hostname;
	}
}
