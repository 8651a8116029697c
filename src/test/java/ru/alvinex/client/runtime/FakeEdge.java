/*
 * A scripted HTTP endpoint bound to one address and port. A single "/" context serves every path
 * from the answers map. Tests may replace an answer while the server is running, and the probe
 * counter is read from the test thread while server threads update it, hence the concurrent types.
 */
package ru.alvinex.client.runtime;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A scripted edge or directory for the router's rules: each path answers the status and body set
 * for it (404 when none is), and the probes are counted.
 */
public final class FakeEdge {
    private final HttpServer server;
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /**
     * Counts only /_filtar/probe requests. It is public so tests can reset it and read it.
     */
    public final AtomicInteger probes = new AtomicInteger();

    public FakeEdge(String ip, int port) throws IOException {
        // A backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress(ip, port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/_filtar/probe")) probes.incrementAndGet();
                Object[] answer = answers.get(path);
                // A path with no answer gets 404 with a "{}" body.
                byte[] body = (answer == null ? "{}" : (String) answer[1]).getBytes(StandardCharsets.UTF_8);
                // The length is known up front, so the response is sent fixed-length, not chunked.
                exchange.sendResponseHeaders(answer == null ? 404 : (Integer) answer[0], body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public FakeEdge answer(String path, int status, String body) {
        // Replaces any earlier answer for the path; later requests see the new one.
        answers.put(path, new Object[]{status, body});
        return this;
    }

    /** A fresh reading of an origin that is up. */
    public FakeEdge up(long p95) {
        // freshness_ms and sample_count are what let the router treat this reading as fresh,
        // unlike a bare origin_status.
        return answer("/_filtar/probe", 200, "{\"origin_rtt_ms\":" + p95 + ",\"origin_p95_ms\":" + p95
                + ",\"origin_status\":\"up\",\"freshness_ms\":1000,\"sample_count\":3}");
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
