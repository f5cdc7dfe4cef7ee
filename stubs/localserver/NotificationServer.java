// Stand-in for the notification (TFG) server that push tokens are registered on: a local JDK HTTP
// server on 127.0.0.1 (ephemeral port). Point the code at it with
// new NotificationApiService(server.url()).
package localserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts POST /register with a JSON body holding a non-empty "token" and records each token; any
 * other request gets 400.
 */
public class NotificationServer {
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public NotificationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/register", exchange -> {
            String token = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    JsonObject body = JsonParser.parseReader(in).getAsJsonObject();
                    if (body.has("token") && !body.get("token").isJsonNull()) token = body.get("token").getAsString();
                } catch (RuntimeException e) {
                    token = null;
                }
            }
            if (token == null || token.isEmpty()) {
                exchange.sendResponseHeaders(400, -1);
            } else {
                tokens.add(token);
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
