/*
 * Tests how the serial number is obtained: read from the dmidecode output on Linux and returned in
 * lower case, or on another OS generated once and kept in conf.properties across restarts.
 */
package com.aliyun.tianji.cloudmonitor;

import com.aliyun.tianji.cloudmonitor.connection.SystemInfo;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SystemInfoTest extends AgentTestBase {

    @Test(timeout = 30000)
    public void serialNumberComesFromDmidecodeOnLinux() throws Exception {
        // the test's tools/dmidecode prints "Serial Number: TEST-SN"
        assertEquals("test-sn", start(SystemInfo.class).getSerialNumber());
        // Closing the context lets the next start build a fresh SystemInfo.
        context.close();
        // more output after the serial number than a pipe holds
        write(new File(HOME, "tools/dmidecode"), DMIDECODE + "seq 100000\n");
        // The 30-second timeout turns a hang on this long output into a test failure.
        assertEquals("test-sn", start(SystemInfo.class).getSerialNumber());
    }

    @Test
    public void anotherOsGetsAnIdGeneratedOnceAndKept() throws Exception {
        String os = System.getProperty("os.name");
        // An unrecognized OS name takes the generated-id path.
        System.setProperty("os.name", "Plan9");
        try {
            String generated = start(SystemInfo.class).getSerialNumber();
            context.close();
            assertEquals(generated, start(SystemInfo.class).getSerialNumber());
            Properties conf = new Properties();
            try (FileReader reader = new FileReader(new File(HOME, "config/conf.properties"))) {
                conf.load(reader);
            }
            assertEquals(generated, conf.getProperty("ecs.uid"));
            // 36 characters of hex digits and dashes, the shape of a UUID string.
            assertTrue(generated.matches("[0-9a-f-]{36}"));
        } finally {
            System.setProperty("os.name", os);
        }
    }
}
