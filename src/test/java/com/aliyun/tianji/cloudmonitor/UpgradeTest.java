/*
 * Drives the agent's upgrade path against the HTTP server of AgentTestBase, whose shared fields
 * set what it serves: files maps a path to the bytes served there, answer and status set the reply
 * to a connect, and bodies and requests record what was asked. The first test runs the whole
 * application, from the offered version through downloads and staging in lib.tmp to the launch of
 * a fake updater. The other two call DownloadService and UpgradeService directly. clean runs after
 * each test, so every test starts from the same empty layout.
 */
package com.aliyun.tianji.cloudmonitor;

import com.aliyun.tianji.cloudmonitor.connection.ConnectionService;
import com.aliyun.tianji.cloudmonitor.download.DownloadService;
import com.aliyun.tianji.cloudmonitor.download.FileInfo;
import com.aliyun.tianji.cloudmonitor.upgrade.UpgradeService;
import com.aliyun.tianji.cloudmonitor.upgrade.VersionInfo;
import com.aliyun.tianji.cloudmonitor.utils.FileUtils;
import com.aliyun.tianji.cloudmonitor.utils.MD5Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpgradeTest extends AgentTestBase {
    /** Two levels above the home, as the installation lays it out. */
    private static final File ROOT = new File(HOME, "../..");

    /**
     * Removes everything the tests create, including paths above HOME: tools and jre two levels
     * up, and a file one level up that a download escaping the downloads folder would create.
     * Otherwise a leftover from one run could satisfy or break the next.
     */
    @After
    public void clean() {
        for (String name : new String[]{"lib", "lib.tmp", "downloads", "launched", "../../tools", "../../jre", "../evil.jar"}) {
            FileUtils.delete(new File(HOME, name));
        }
    }

    /**
     * MD5Utils.MD5 is given the file that write returns, so the text goes to a temp file first.
     * deleteOnExit keeps these files only until the JVM ends.
     */
    private static String md5(String text) throws Exception {
        File file = File.createTempFile("md5", ".tmp");
        file.deleteOnExit();
        return MD5Utils.MD5(write(file, text));
    }

    /**
     * Both serves the text and describes it, so the offered checksum always matches the served
     * body. For example, fileInfo("added.jar", "added") serves "added" at URL/files/added.jar and
     * returns its JSON entry with md5("added").
     */
    private static String fileInfo(String name, String text) throws Exception {
        files.put("/files/" + name, text.getBytes());
        return "{\"name\": \"" + name + "\", \"checksum\": \"" + md5(text) + "\", \"uri\": \"" + URL + "/files/" + name + "\"}";
    }

    @Test
    public void offeredFilesAreDownloadedStagedAndTheUpdaterLaunched() throws Exception {
        // kept.jar is already installed with the offered content, while added.jar is new, so only
        // added.jar should be fetched, yet both must end up in lib.tmp.
        write(new File(HOME, "lib/kept.jar"), "kept");
        write(new File(ROOT, "tools/updater.jar"), "updater");
        // The fake java writes its arguments to "launched" in its working directory, so finding
        // that file under HOME also shows the updater was started from HOME.
        File java = write(new File(ROOT, "jre/bin/java"), "#!/bin/sh\necho \"$@\" > launched\n");
        java.setExecutable(true);
        answer = "{\"versionInfo\": {\"version\": \"2.0.0\", \"fileInfos\": [" + fileInfo("kept.jar", "kept") + ", "
                + fileInfo("added.jar", "added") + "]}}";
        Application.main(new String[0]);
        File launched = new File(HOME, "launched");
        waitFor(launched::exists);
        // Waits for the agent's context threads to end before checking files, so nothing is still
        // writing to downloads or lib.tmp.
        waitFor(() -> !contextThreadsAlive());
        assertEquals("-jar ../../tools/updater.jar ../../", Files.readString(launched.toPath()).trim());
        assertEquals("added", Files.readString(new File(HOME, "downloads/added.jar").toPath()));
        String[] staged = new File(HOME, "lib.tmp").list();
        Arrays.sort(staged);
        assertEquals(Arrays.asList("added.jar", "kept.jar"), Arrays.asList(staged));
        // One recorded body for added.jar means it was fetched exactly once.
        assertEquals(1, bodies("/files/added.jar").size());
    }

    @Test(timeout = 30000)
    public void downloadsKeepOnlyNewVerifiedFilesInsideDownloads() throws Exception {
        DownloadService downloads = start(DownloadService.class);
        write(new File(HOME, "downloads/present.jar"), "present");
        // Each row is name, served text and the text whose checksum is offered. present.jar
        // already exists with a matching checksum, ../evil.jar points outside downloads, and
        // bad.jar is served "bad" but offered with the checksum of "other", so it fails
        // verification.
        String[][] offers = {{"present.jar", "present", "present"}, {"../evil.jar", "evil", "evil"}, {"bad.jar", "bad", "other"}};
        for (String[] offer : offers) {
            files.put("/files/" + offer[0], offer[1].getBytes());
            downloads.download(info(offer[0], md5(offer[2])));
        }
        // Every request from here on gets 500, so both failed downloads are refused by the server.
        status = 500;
        for (String name : new String[]{"failed.jar", "failed2.jar"}) {
            files.put("/files/" + name, "failed".getBytes());
            downloads.download(info(name, md5("failed")));
        }
        // The asserts follow the calls directly, so each download call must have finished before
        // it returned.
        assertEquals(Arrays.asList("present.jar"), Arrays.asList(new File(HOME, "downloads").list()));
        assertFalse(downloads.isDownloading(info("failed.jar", md5("failed"))));
        assertFalse(new File(HOME, "../evil.jar").exists());
        assertEquals(0, bodies("/files/present.jar").size() + bodies("/files/../evil.jar").size());
        // Three requests are bad.jar, failed.jar and failed2.jar. present.jar and ../evil.jar must
        // not be requested at all.
        assertEquals(3, requests.size());
        // failed downloads leave no connection taken: a heartbeat still gets through
        run(context.getBean(ConnectionService.class)::connect);
        assertEquals(1, bodies("/heartbeat").size());
    }

    /**
     * Builds the same description as fileInfo, but registers nothing to serve.
     */
    private static FileInfo info(String name, String checksum) {
        FileInfo info = new FileInfo();
        info.setName(name);
        info.setChecksum(checksum);
        info.setUri(URL + "/files/" + name);
        return info;
    }

    @Test
    public void onlyADifferentVersionFromASuccessfulConnectIsTaken() throws Exception {
        ConnectionService connection = start(ConnectionService.class);
        UpgradeService upgrade = context.getBean(UpgradeService.class);
        VersionInfo current = upgrade.getCurrentVersionInfo();
        // Handing back the current version must not start an upgrade or any download.
        upgrade.upgrade(current);
        run(connection::connect);
        // This connect fails, so the version it offers must not replace the newest version info.
        status = 500;
        answer = "{\"versionInfo\": {\"version\": \"2.0.0\", \"fileInfos\": [" + fileInfo("added.jar", "added") + "]}}";
        run(connection::connect);
        assertEquals(current, upgrade.getNewestVersionInfo());
        status = 200;
        // A successful answer with a different version but no fileInfos: it becomes the newest
        // version, and still nothing is downloaded.
        answer = "{\"versionInfo\": {\"version\": \"2.0.0\"}}";
        run(connection::connect);
        assertEquals(new VersionInfo("2.0.0"), upgrade.getNewestVersionInfo());
        assertEquals(0, bodies("/files/added.jar").size());
        assertEquals(0, new File(HOME, "downloads").list().length);
    }
}
