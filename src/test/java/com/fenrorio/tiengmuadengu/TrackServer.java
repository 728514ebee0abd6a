/*
 * Serves every path from one handler on the loopback address, at the port given, so that a track
 * URL naming that port reaches it. The two latches let a test wait until the slow response is half
 * sent and then let it finish. close counts down the release latch before stopping the server, so
 * a handler that is still waiting goes on at once instead of waiting out its ten seconds.
 */
package com.fenrorio.tiengmuadengu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A sound file server on this machine for the download tests. Any *.wav path is a sound; /page
 * is an HTML page; /fail answers 500; /slow.wav sends its first part, then waits for release.
 */
final class TrackServer implements AutoCloseable {
    /**
     * Each byte is the low eight bits of its index times 31, so the content is fixed and the tests
     * can compare a download's length with SOUND.length.
     */
    static final byte[] SOUND = new byte[20000];

    final CountDownLatch slowStarted = new CountDownLatch(1);
    final CountDownLatch slowReleased = new CountDownLatch(1);
    private final HttpServer server;

    static {
        for (int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) (i * 31);
        }
    }

    TrackServer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/fail")) {
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(500, -1);
        }
        else if (path.equals("/page")) {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Five bytes, the exact length of the page text written next.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("<p>!\n".getBytes("UTF-8"));
        }
        else {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The full length is declared even for /slow.wav, so a client reading that file sees
            // the body stop partway until release.
            exchange.sendResponseHeaders(200, SOUND.length);
            OutputStream body = exchange.getResponseBody();
            if (path.equals("/slow.wav")) {
                body.write(SOUND, 0, 10000);
                body.flush();
                slowStarted.countDown();
                try {
                    // If no release comes within ten seconds, the wait ends and the rest is
                    // written anyway.
                    slowReleased.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException exp) {
                    Thread.currentThread().interrupt();
                }
                body.write(SOUND, 10000, SOUND.length - 10000);
            }
            else {
                body.write(SOUND);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        slowReleased.countDown();
        server.stop(0);
    }
}
