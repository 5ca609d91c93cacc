/*
 * Tests start-up cleanup by starting the context and checking its side effects: stale downloads
 * are removed and a matching process is killed.
 */
package com.aliyun.tianji.cloudmonitor;

import com.aliyun.tianji.cloudmonitor.download.DownloadService;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class CleanerTest extends AgentTestBase {

    @Test
    public void downloadsOlderThanADayAreDeletedAtStart() throws Exception {
        File old = write(new File(HOME, "downloads/old.jar"), "old");
        // Backdated by two days, past the one-day limit in the test name, while recent.jar keeps
        // the current time.
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        File recent = write(new File(HOME, "downloads/recent.jar"), "recent");
        start(DownloadService.class);
        waitFor(() -> !old.exists());
        // Deleting recent.jar proves it survived and also leaves the directory empty for later
        // tests.
        assertTrue(recent.delete());
    }

    @Test
    public void legacyAgentProcessesAreKilledAtStart() throws Exception {
        // The last argument becomes the shell's $0, so the process's command line contains the
        // agent path.
        Process legacy = new ProcessBuilder("sh", "-c", "sleep 60", "/usr/local/aegis/aegis_quartz/bin/agent").start();
        start(DownloadService.class);
        assertTrue(legacy.waitFor(10, TimeUnit.SECONDS));
    }
}
