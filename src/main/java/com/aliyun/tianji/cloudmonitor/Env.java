/*
 * Finds the install home from where application.properties was loaded, and resolves paths and a
 * launch classpath against it. The home is fixed once in a static initializer, and any failure
 * there stops the class from loading with a RuntimeException.
 */
package com.aliyun.tianji.cloudmonitor;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Env {
    private final static File homeDir;

    static {
            URL url =Env.class.getClassLoader().getResource("application.properties");
            File file;
        try {
            URLConnection conn = url.openConnection();
            if (conn instanceof JarURLConnection) {
                // When loaded from a jar, the home is two levels above the jar file:
                // home/lib/app.jar gives home.
                file = new File(((JarURLConnection) conn).getJarFile().getName()).getParentFile().getParentFile();
            } else {
                // When loaded from a plain directory, home/classes/application.properties gives
                // home.
                file = new File(url.toURI().getPath()).getParentFile().getParentFile();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        homeDir = file;
    }

    public static File getRelative(String name) {
        return new File(getHomeDir(), name);
    }

    public static File getHomeDir() {
        return homeDir;
    }

    public static String getClasspath() {
        // The result starts with config and adds each .jar under lib after a colon, for example
        // config:/home/lib/a.jar:/home/lib/b.jar, in whatever order listFiles returns.
        StringBuffer classpath = new StringBuffer("config");
        for (File f : Env.getRelative("lib").listFiles()) {
            String p = f.getAbsolutePath();
            if (p.endsWith(".jar")) {
                classpath.append(":");
                classpath.append(p);
            }
        }

        return classpath.toString();
    }
}
