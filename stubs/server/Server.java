// Stand-in for the monitoring server, for trying the agent on one machine:
//   java stubs/server/Server.java PORT DIR
// POST /heartbeat: the body is appended to DIR/heartbeat.log; the answer is DIR/config.json (or {}),
//   plus "versionInfo" when DIR holds a release folder (named by its version) whose files are not
//   all among the heartbeat's versionInfo files. The release's checksums are read at start.
// Any other POST: the body's lines are appended to DIR/<last part of the path>.log.
// GET /files/VERSION/NAME: serves that release file.
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

public class Server {
    static File dir;
    static int port;
    static String version;
    static JsonArray releaseFiles = new JsonArray();

    public static void main(String[] args) throws Exception {
        port = Integer.parseInt(args[0]);
        dir = new File(args[1]);
        readRelease();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Server::handle);
        server.start();
        System.out.println("listening on " + port + ", release " + version);
    }

    static void readRelease() throws Exception {
        File[] dirs = dir.listFiles(File::isDirectory);
        if (dirs == null || dirs.length == 0) {
            return;
        }
        version = dirs[0].getName();
        for (File file : dirs[0].listFiles(File::isFile)) {
            JsonObject info = new JsonObject();
            info.addProperty("name", file.getName());
            info.addProperty("checksum", md5(Files.readAllBytes(file.toPath())));
            info.addProperty("uri", "http://localhost:" + port + "/files/" + version + "/" + file.getName());
            releaseFiles.add(info);
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestMethod().equals("GET") && path.startsWith("/files/")) {
            File file = new File(dir, path.substring("/files/".length()));
            if (file.isFile() && file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        } else if (path.equals("/heartbeat")) {
            append("heartbeat.log", body + "\n");
            answer(exchange, 200, heartbeatAnswer(body).toString().getBytes(StandardCharsets.UTF_8));
        } else if (exchange.getRequestMethod().equals("POST")) {
            append(path.substring(path.lastIndexOf('/') + 1) + ".log", body + "\n");
            answer(exchange, 200, new byte[0]);
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    static JsonObject heartbeatAnswer(String body) throws IOException {
        File config = new File(dir, "config.json");
        JsonObject answer = config.exists()
                ? new Gson().fromJson(Files.readString(config.toPath()), JsonObject.class) : new JsonObject();
        if (version == null) {
            return answer;
        }
        Set<String> agentFiles = new HashSet<>();
        JsonObject heartbeat = new Gson().fromJson(body, JsonObject.class);
        if (heartbeat != null && heartbeat.has("versionInfo")) {
            for (var file : heartbeat.getAsJsonObject("versionInfo").getAsJsonArray("fileInfos")) {
                agentFiles.add(key(file.getAsJsonObject()));
            }
        }
        for (var file : releaseFiles) {
            if (!agentFiles.contains(key(file.getAsJsonObject()))) {
                JsonObject versionInfo = new JsonObject();
                versionInfo.addProperty("version", version);
                versionInfo.add("fileInfos", releaseFiles);
                answer.add("versionInfo", versionInfo);
                break;
            }
        }
        return answer;
    }

    static String key(JsonObject file) {
        return file.get("name").getAsString() + " " + file.get("checksum").getAsString();
    }

    static synchronized void append(String name, String text) throws IOException {
        Files.writeString(new File(dir, name).toPath(), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static void answer(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
