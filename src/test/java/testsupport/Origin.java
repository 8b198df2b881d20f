/*
 * A local HTTP server that tests fill with paths mapped to bodies, status codes and content types.
 * Entries live in a concurrent map because the JDK server handles requests on its own threads
 * while the test thread writes. putShort lets a response promise more bytes than it sends. url
 * builds addresses from the port the server was given.
 */
package testsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: an HLS origin on 127.0.0.1 (free port) that serves what a test puts, with a
 * Content-Length and the Content-Type given (none for null). Unknown paths get a 404.
 */
public final class Origin implements AutoCloseable {

    private final HttpServer server;
    /**
     * Each entry holds the content type (or null), the body, the status code and the number of
     * bytes missing from the body.
     */
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    public Origin() throws IOException {
        // Port 0 lets the system pick a free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Object[] file = files.getOrDefault(exchange.getRequestURI().getPath(),
                    new Object[] {"text/plain", new byte[0], 404, 0});
            byte[] body = (byte[]) file[1];
            if (file[0] != null) {
                exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
            }
            // The declared length is the body length plus the missing bytes, so 376 bytes with
            // 1000 missing declare 1376. For an empty 404 body the length is 0, and the JDK server
            // treats that as a chunked response.
            exchange.sendResponseHeaders((Integer) file[2], body.length + (Integer) file[3]);
            // A body shorter than its Content-Length makes close() throw, and the server then
            // drops the connection.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves a playlist as application/vnd.apple.mpegurl, one line per argument. */
    public String playlist(String path, String... lines) {
        // Lines are joined with \n and no trailing line break.
        return put(path, "application/vnd.apple.mpegurl", String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    public String put(String path, String contentType, byte[] body) {
        // Putting the same path again replaces the earlier entry, even while the server is
        // running.
        files.put(path, new Object[] {contentType, body, 200, 0});
        return url(path);
    }

    /** Serves a body that ends missing bytes before its Content-Length. */
    public String putShort(String path, String contentType, byte[] body, int missing) {
        files.put(path, new Object[] {contentType, body, 200, missing});
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
