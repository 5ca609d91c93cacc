/*
 * Checks that main starts the context's event threads and that stop lets every one of them finish
 * within the wait limit.
 */
package com.aliyun.tianji.cloudmonitor;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ApplicationTest extends AgentTestBase {

    @Test
    public void startsAndStops() throws Exception {
        Application.main(new String[0]);
        assertTrue(contextThreadsAlive());
        Application.stop();
        waitFor(() -> !contextThreadsAlive());
    }
}
