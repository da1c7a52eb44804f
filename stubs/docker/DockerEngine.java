/*
 * Stand-in for the Docker Engine API: no Docker engine runs on these machines and no image can be pulled.
 * A container is a record: its create request kept as it came, and one local socket per exposed port
 * that accepts and closes connections. No image runs.
 * Start: java stubs/docker/DockerEngine.java PORT, then use DOCKER_HOST=tcp://127.0.0.1:PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DockerEngine {
    private static final Pattern EXPOSED_PORT = Pattern.compile("\"(\\d+/tcp)\"\\s*:\\s*\\{\\s*}");
    private static final Pattern IMAGE = Pattern.compile("\"Image\"\\s*:\\s*\"([^\"]*)\"");
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<String, Container> CONTAINERS = new ConcurrentHashMap<>();

    record Container(String id, String image, String config, Map<String, ServerSocket> ports) {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, Integer.parseInt(args[0])), 50);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.createContext("/", DockerEngine::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+", "");
            String[] parts = path.split("/");
            String method = exchange.getRequestMethod();
            String call = method + " " + path;
            if (path.startsWith("/images/") && path.endsWith("/json") && !path.equals("/images/json")) {
                call = "GET image";
            } else if (parts.length == 4) {
                call = method + " " + parts[1] + "/" + parts[3];
            } else if (method.equals("DELETE")) {
                call = "DELETE container";
            }
            Container container = parts.length > 2 ? CONTAINERS.get(parts[2]) : null;
            String answer = switch (call) {
                case "GET /_ping" -> "OK";
                case "GET /info" -> "{\"MemTotal\":" + Runtime.getRuntime().maxMemory() + "}";
                // A fixed version; the Docker engine reports its own.
                case "GET /version" -> "{\"Version\":\"24.0.0\"}";
                case "GET /images/json" -> "[]";
                case "GET image" -> "{\"Id\":\"sha256:" + newId() + "\",\"Created\":\"2024-01-01T00:00:00Z\"}";
                case "POST /networks/create", "POST containers/exec" -> "{\"Id\":\"" + newId() + "\"}";
                case "POST /containers/create" -> create(body);
                // Every record is listed, whatever the query filters or the all flag say; Docker
                // lists only running containers unless all is set.
                case "GET /containers/json" -> CONTAINERS.values().stream()
                        .map(c -> "{\"Id\":\"" + c.id() + "\",\"Image\":\"" + c.image() + "\"}")
                        .collect(Collectors.joining(",", "[", "]"));
                case "GET containers/json" -> container == null ? null : inspect(container);
                // Every exec reports exit code 0 and no command runs; Docker runs the command in
                // the container and reports its real exit code.
                case "GET exec/json" -> "{\"ExitCode\":0,\"Running\":false}";
                case "POST /networks/prune", "POST /volumes/prune", "POST /images/prune" -> "{}";
                case "PUT containers/archive", "POST exec/start", "GET containers/logs" -> "";
                case "POST containers/start" -> container == null ? null : "";
                // Kill here also deletes the record and closes its ports; in Docker a killed
                // container stops but stays listed with all until it is removed.
                case "POST containers/kill", "DELETE container" -> container == null ? null : remove(container);
                default -> null;
            };
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private static String newId() {
        return String.format("%064x", IDS.incrementAndGet());
    }

    private static String create(String body) throws IOException {
        Map<String, ServerSocket> ports = new LinkedHashMap<>();
        Matcher exposed = EXPOSED_PORT.matcher(body);
        while (exposed.find()) {
            ServerSocket socket = new ServerSocket(0, 50, LOOPBACK);
            ports.put(exposed.group(1), socket);
            Thread acceptor = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        socket.accept().close();
                    } catch (IOException closed) {
                        // the container was killed or removed
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }
        Matcher image = IMAGE.matcher(body);
        String id = newId();
        CONTAINERS.put(id, new Container(id, image.find() ? image.group(1) : "", body, ports));
        return "{\"Id\":\"" + id + "\"}";
    }

    private static String inspect(Container container) {
        String ports = container.ports().entrySet().stream()
                .map(port -> "\"" + port.getKey() + "\":[{\"HostIp\":\"0.0.0.0\",\"HostPort\":\""
                        + port.getValue().getLocalPort() + "\"}]")
                .collect(Collectors.joining(","));
        // State.Running is always true, even if start was never called; Docker reports the
        // container's actual state.
        return "{\"Id\":\"" + container.id() + "\",\"State\":{\"Running\":true},\"Config\":" + container.config()
                + ",\"NetworkSettings\":{\"Ports\":{" + ports + "}}}";
    }

    private static String remove(Container container) throws IOException {
        for (ServerSocket socket : container.ports().values()) {
            socket.close();
        }
        CONTAINERS.remove(container.id());
        return "";
    }
}
