// Stand-in for the organisation's backend, on localhost: GET /capi/device/info answers the
// configuration JSON file it is given (read again on each request), POST /capi/device/register
// records and prints what it receives, and any other GET serves the file under the given folder.
// Start: java stubs/server/backend/BackendServer.java PORT CONFIGURATION.json FOLDER
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One handler on the root context routes each request by exact path. It records every path in
 * requests and every register body in registrations; these lists can be read by code in the same
 * JVM while the server's threads keep adding to them, so they are copy-on-write. port() reports
 * the bound port, which matters when port 0 lets the system pick one.
 */
public class BackendServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<String> registrations = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public BackendServer(int port, Path configuration, Path folder) throws IOException {
        // Binds only to the loopback address, so other machines cannot connect; backlog 0 leaves
        // the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // Only the path is recorded, without the query string, though the log line above shows
            // both.
            requests.add(path);
            if (path.equals("/capi/device/info")) {
                answer(exchange, 200, Files.readAllBytes(configuration));
            } else if (path.equals("/capi/device/register")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                registrations.add(body);
                log("register: " + body);
                answer(exchange, 200, "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                // Dropping the leading slash makes resolve treat the path as relative. normalize
                // collapses "..", so a path such as /../x lands outside folder, fails the
                // startsWith check and gets a 404.
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    answer(exchange, 200, Files.readAllBytes(file));
                } else {
                    answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A zero-length body would make the JDK server send a chunked response rather than a fixed
        // length.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }

    public static void main(String[] args) throws IOException {
        // The folder is made absolute and normalized so that the startsWith check in the handler
        // compares like paths.
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]), Path.of(args[1]).toAbsolutePath(), Path.of(args[2]).toAbsolutePath().normalize());
        log("listening on http://localhost:" + backend.port());
    }
}
