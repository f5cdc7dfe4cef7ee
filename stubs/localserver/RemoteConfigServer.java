// Stand-in for the remote config service: a local JDK HTTP server on 127.0.0.1 (ephemeral port).
// Point the code at it with System.setProperty("remoteconfig.url", server.url()).
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers GET /config with the JSON config it was given, for any Basic credentials; a request
 * without them gets 401. Keeps the query of each request.
 */
public class RemoteConfigServer {
    public final List<String> queries = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private volatile String config;

    public RemoteConfigServer(String config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = this.config.getBytes(StandardCharsets.UTF_8);
            if (auth == null || !auth.startsWith("Basic ")) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            queries.add(exchange.getRequestURI().getRawQuery());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
