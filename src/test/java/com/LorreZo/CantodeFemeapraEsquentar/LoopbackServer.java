/*
 * A loopback HTTP server that tests start on a free port and query through url(). One handler
 * serves every path: paths ending in 7.html get the status page text, and any other path gets SIZE
 * zero bytes. Paths under /missing are answered with 404, and paths under /slow stop half-way
 * until slowMayFinish opens or ten seconds pass. Each request's path and Accept header are
 * recorded for the test thread to read. close() opens the slow gate before stopping the server.
 */
package com.LorreZo.CantodeFemeapraEsquentar;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A small HTTP server on the loopback address for the tests: audio files, an HTML page in place
 * of audio, a slow file that waits for a signal half-way, and a stream server's status page.
 */
final class LoopbackServer implements AutoCloseable {
    /**
     * Body length of every non-status response; the /slow split below sends SIZE / 2 = 150000
     * bytes and then the other 150000.
     */
    static final int SIZE = 300000;
    /**
     * Copy-on-write lists, because handler threads append while the test thread reads. A request
     * with no Accept header is recorded as the text "null" through String.valueOf.
     */
    final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * Opened by the handler once the first half of a /slow body has been flushed, so a test can
     * wait for a download to be part-way through.
     */
    final CountDownLatch slowHalfSent = new CountDownLatch(1);
    /**
     * Opened by the test, or by close(), to let a /slow response send its second half.
     */
    final CountDownLatch slowMayFinish = new CountDownLatch(1);
    /**
     * Volatile so that a page a test sets is seen by the server's handler threads.
     */
    volatile String statusPage = "<html><body>12,1,40,100,9,128,Morning Praise - Choir</body></html>";
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the real one back. A backlog of
        // 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            acceptHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            // Only a path ending in 7.html gets the status text. Another .html path still gets
            // SIZE zero bytes, but with the text/html type from the next line.
            byte[] body = path.endsWith("7.html") ? statusPage.getBytes(StandardCharsets.UTF_8) : new byte[SIZE];
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A 404 still declares and sends the full body length, so clients see both the error
            // code and a complete body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(body, 0, SIZE / 2);
                    // The flush pushes the first half to the client before slowHalfSent opens, so
                    // a waiting test really has received bytes.
                    out.flush();
                    slowHalfSent.countDown();
                    try {
                        // The await result is ignored, so after ten seconds without a signal the
                        // rest of the body is sent anyway.
                        slowMayFinish.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored, and the second half is still written.
                        Thread.currentThread().interrupt();
                    }
                    // Writing SIZE - SIZE / 2 rather than SIZE / 2 keeps the total equal to SIZE
                    // even if SIZE were odd.
                    out.write(body, SIZE / 2, SIZE - SIZE / 2);
                } else {
                    out.write(body);
                }
            } catch (IOException e) {
                // The client went away.
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Opens the gate first, so that a handler blocked in a /slow response finishes straight
        // away instead of waiting out its ten seconds.
        slowMayFinish.countDown();
        server.stop(0);
    }
}
