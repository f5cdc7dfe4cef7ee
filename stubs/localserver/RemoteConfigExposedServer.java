// Stand-in for the SegXP exposed-experiments endpoint: a local JDK HTTP server on 127.0.0.1
// (ephemeral port). Point the code at it with System.setProperty("segxp.url", server.url()).
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the body of each POST to /exposed and answers 200.
 */
public class RemoteConfigExposedServer {
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public RemoteConfigExposedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/exposed", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    posts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * The next body posted, or null if none arrives within the timeout.
     */
    public String nextPost(long timeoutMillis) throws InterruptedException {
        return posts.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
