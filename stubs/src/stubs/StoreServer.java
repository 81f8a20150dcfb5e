/*
 * Stand-in for the store server, which can't be had here. It serves the stores of a user, one
 * store by id and each store's content archive from the data files under stubs/data, and keeps the
 * statistics it is sent: appended as JSON lines to a file, and printed. The app's host names reach
 * it through the JVM's proxy setting (http.proxyHost, http.proxyPort).
 *
 * Run alone: java stubs.StoreServer [port] (from the project's folder).
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StoreServer {

    private static final Pattern STORES = Pattern.compile("/api/users/([^/]+)/stores(?:/(\\d+))?");
    private static final Pattern STATISTIC = Pattern.compile("/api/users/([^/]+)/statistics/(insertContentStatistic|insertBeaconStatistic)");
    private static final Pattern ARCHIVE = Pattern.compile("/content/(store_\\d+)\\.zip");

    private final ObjectMapper mMapper = new ObjectMapper();
    private final Path mData;
    private final Path mStatistics;
    private final HttpServer mServer;

    public StoreServer(Path data, Path statistics, int port) throws IOException {
        mData = data;
        mStatistics = statistics;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The statistics received so far, one JSON object a line. */
    public List<String> statistics() throws IOException {
        return Files.exists(mStatistics) ? Files.readAllLines(mStatistics) : List.of();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher stores = STORES.matcher(path);
        Matcher statistic = STATISTIC.matcher(path);
        Matcher archive = ARCHIVE.matcher(path);
        try {
            if (stores.matches() && exchange.getRequestMethod().equals("GET")) {
                Path file = mData.resolve("users").resolve(stores.group(1)).resolve("stores.json");
                if (!Files.exists(file)) {
                    send(exchange, 404, "unknown user");
                } else if (stores.group(2) == null) {
                    send(exchange, 200, Files.readString(file));
                } else {
                    JsonNode store = null;
                    for (JsonNode s : mMapper.readTree(file.toFile()))
                        if (s.get("identifier").asText().equals(stores.group(2)))
                            store = s;
                    send(exchange, store == null ? 404 : 200, store == null ? "unknown store" : store.toString());
                }
            } else if (statistic.matches() && exchange.getRequestMethod().equals("POST")) {
                ObjectNode line = mMapper.createObjectNode();
                line.put("user", statistic.group(1));
                line.put("kind", statistic.group(2).equals("insertBeaconStatistic") ? "beacon" : "content");
                line.set("statistic", mMapper.readTree(exchange.getRequestBody()));
                synchronized (this) {
                    Files.writeString(mStatistics, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                System.out.println("statistic: " + line);
                send(exchange, 200, "true");
            } else if (archive.matches() && Files.isDirectory(mData.resolve("content").resolve(archive.group(1)))) {
                byte[] zip = zip(mData.resolve("content").resolve(archive.group(1)));
                exchange.sendResponseHeaders(200, zip.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(zip);
                }
            } else {
                send(exchange, 404, "not found");
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(folder)) {
            for (Path file : files.sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("[") || body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StoreServer server = new StoreServer(Paths.get("stubs", "data"), Paths.get("target", "statistics.jsonl"), port);
        System.out.println("Store server stand-in on 127.0.0.1:" + server.getPort());
    }
}
