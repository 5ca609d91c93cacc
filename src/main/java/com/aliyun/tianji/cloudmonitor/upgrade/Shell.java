package com.aliyun.tianji.cloudmonitor.upgrade;

import com.aliyun.tianji.cloudmonitor.utils.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Shell {
	private static Log log = LogFactory.getLog(Shell.class);

	/**
	 * Callback for each stdout line of a command. Returning true ends the callback; later lines
	 * are still read, so the command can finish, but not passed to it.
	 */
	interface StandardOutput {
		/**
		 * 
		 * @param line 每行内容
		 * @return true:读取结束，false以后者继续读取
		 */
		boolean readLine(String line);
	}

	public static void exec(String cmd) {
		exec(cmd, null);
	}

	public static void exec(String cmd, StandardOutput fun) {
		Process process = null;
		BufferedReader read = null;
		BufferedReader errorRead = null;
		try {
			process = Runtime.getRuntime().exec(cmd);
			String line = null;
			// Stdout is always drained, so a full pipe never blocks the command.
			read = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = read.readLine()) != null) {
				log.debug(line);
				if (fun != null) {
					if (fun.readLine(line)) {
						fun = null;
					}
				}
			}
			// Stderr is read only after stdout ends. Each stderr line is logged as an error.
			errorRead = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((line = errorRead.readLine()) != null) {
				log.error(line);
			}
		} catch (Exception e) {
			// Failures are only logged, and exec never throws to the caller.
			log.error("命令[" + cmd + "]执行失败,错误信息:" + e.getMessage());
		} finally {
			IOUtils.close(read);
			IOUtils.close(errorRead);
			IOUtils.destroy(process);
		}
	}

	public static void bash(String cmd) {
		bash(new String[] { cmd });
	}

	public static void bash(String[] cmds) {
		Process process = null;
		BufferedWriter writer = null;
		BufferedReader read = null;
		BufferedReader errorRead = null;
		try {
			// Commands go to bash on stdin, one per line. The trailing "exit" lets bash end, so
			// the output reads reach end of stream.
			process = Runtime.getRuntime().exec("/bin/bash");
			writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
			for (String cmd : cmds) {
				writer.write(cmd);
				writer.newLine();
			}
			writer.write("exit");
			writer.newLine();
			writer.flush();
			String line = null;
			read = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = read.readLine()) != null) {
				log.debug(line);
			}
			errorRead = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			while ((line = errorRead.readLine()) != null) {
				log.error(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			IOUtils.close(writer);
			IOUtils.close(read);
			IOUtils.close(errorRead);
			IOUtils.destroy(process);
		}
	}

	public static void main(String[] args) {
		bash("bin/run.sh restart");
	}
}
