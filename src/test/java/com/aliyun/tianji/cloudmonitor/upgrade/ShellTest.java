/*
 * Runs Shell.main against a bin/run.sh written in the working directory and expects it to call the
 * script with "restart". The 30-second timeout fails the test if the script's output is never
 * drained. The finally block removes bin and restarted, so the directory is left as found.
 */
package com.aliyun.tianji.cloudmonitor.upgrade;

import com.aliyun.tianji.cloudmonitor.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Runs in the agent's home (see the module's pom). */
public class ShellTest {

    @Test(timeout = 30000)
    public void mainRestartsTheAgentThroughRunSh() throws Exception {
        File runSh = new File("bin/run.sh");
        runSh.getParentFile().mkdirs();
        // more output than a pipe holds comes first
        Files.writeString(runSh.toPath(), "#!/bin/bash\nseq 100000\necho \"$@\" > restarted\n");
        runSh.setExecutable(true);
        try {
            Shell.main(new String[0]);
            assertEquals("restart", Files.readString(new File("restarted").toPath()).trim());
        } finally {
            FileUtils.delete(new File("bin"));
            new File("restarted").delete();
        }
    }
}
