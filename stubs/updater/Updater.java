// Stand-in for the separate updater program, built into tools/updater.jar two levels above the
// agent's home. The agent launches it from its home as `java -jar ../../tools/updater.jar ../../`
// and then stops. It waits for the agent (the pid in bin/run.sh's pid file) to end, replaces lib
// with lib.tmp and starts the agent again.
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class Updater {
    public static void main(String[] args) throws Exception {
        long agentPid = Long.parseLong(Files.readString(Path.of("cloudmonitor.pid")).trim());
        ProcessHandle.of(agentPid).ifPresent(agent -> agent.onExit().join());
        Path lib = Path.of("lib");
        try (Stream<Path> files = Files.walk(lib)) {
            files.sorted(Comparator.reverseOrder()).forEach(Updater::delete);
        }
        Files.move(Path.of("lib.tmp"), lib);
        new ProcessBuilder("bin/run.sh", "start").redirectOutput(new File("logs/updater.log"))
                .redirectErrorStream(true).start().waitFor();
    }

    static void delete(Path path) {
        try {
            Files.delete(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
