// Stand-in for the Topaz analytics upload service: a local JDK HTTP server on 127.0.0.1 (ephemeral port).
// Point the code at it with System.setProperty("topaz.upload.url", server.url()).
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Accepts POSTed uploads: un-gzips each body (when sent with Content-Encoding: gzip), keeps every
 * line of it (one JSON object a line) and the request headers, and answers 202. Anything else gets
 * 405; a body that is not valid gzip gets 400.
 */
public class AnalyticsUploadServer {
    private final List<String> lines = new ArrayList<>();
    private final List<Map<String, String>> headers = new ArrayList<>();
    private final HttpServer server;

    public AnalyticsUploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String body;
            try (InputStream raw = exchange.getRequestBody()) {
                InputStream in = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                        ? new GZIPInputStream(raw) : raw;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toString(StandardCharsets.UTF_8);
            } catch (IOException e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            Map<String, String> requestHeaders = new HashMap<>();
            exchange.getRequestHeaders().forEach((key, values) -> requestHeaders.put(key, values.get(0)));
            synchronized (this) {
                headers.add(requestHeaders);
                for (String line : body.split("\n")) {
                    if (!line.isEmpty()) {
                        lines.add(line);
                    }
                }
                notifyAll();
            }
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        server.start();
    }

    /** The upload URL; the path holds the app key. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/uploads/%s";
    }

    /** Every line received so far, in order, across all uploads. */
    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    /** The headers of each upload received so far (names as the JDK server gives them, e.g. "Content-encoding"). */
    public synchronized List<Map<String, String>> headers() {
        return new ArrayList<>(headers);
    }

    /** Waits up to timeoutMillis until a received line contains the text; returns that line or null. */
    public synchronized String awaitLine(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (String line : lines) {
                if (line.contains(text)) {
                    return line;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
