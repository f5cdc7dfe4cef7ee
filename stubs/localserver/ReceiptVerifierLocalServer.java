// Stand-in for the receipt verifier service: a local JDK HTTP server on 127.0.0.1 (ephemeral port) that
// refuses every receipt, so the purchase check stays in force.
// Point the code at it with System.setProperty("receipts.verifier.url", server.url()).
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers every POST with 400 and {"message":"Receipt refused","description":...}; keeps the path and body
 * of each request it received.
 */
public class ReceiptVerifierLocalServer {
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ReceiptVerifierLocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(received);
            }
            paths.add(exchange.getRequestURI().getPath());
            bodies.add(received.toString(StandardCharsets.UTF_8));
            byte[] body = "{\"message\":\"Receipt refused\",\"description\":\"the stand-in verifier accepts no receipt\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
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
