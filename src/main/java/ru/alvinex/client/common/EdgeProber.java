package ru.alvinex.client.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Probes one edge for a (hostname, port) target.
 *
 * Measures two metrics:
 *
 *  1. client->edge RTT (clientEdgeMs / clientEdgeWorstMs). Taken from:
 *     a. the TCP connect of the single probe GET socket, and
 *     b. samples-1 quick TCP-connect samples to the bare edge probe port (no HTTP).
 *     The best sample becomes clientEdgeMs, the worst clientEdgeWorstMs. The sample count is
 *     configurable via the constructor; default 3.
 *  2. edge->origin RTT (originRttMs), reported by the edge as JSON in origin_rtt_ms /
 *     origin_p95_ms / origin_status / freshness_ms / sample_count, so the client can rank by
 *     origin latency without dialing the origin itself.
 *
 * Origin health (origin_status) is exposed through ProbeResult.originUp() / originDegraded() /
 * originDown(). A 503 response is accepted as a metrics reading only when origin_status is "down".
 *
 * The quick connect-sample loop runs first; then the single probe GET carries everything else.
 */
public final class EdgeProber {
    public static final int DEFAULT_PROBE_PORT = 9420;
    public static final int DEFAULT_SAMPLES = 3;
    private static final int MAX_SAMPLES = 9;

    private final int probePort;
    private final int samples;

    public EdgeProber() { this(DEFAULT_PROBE_PORT, DEFAULT_SAMPLES); }

    public EdgeProber(int probePort) { this(probePort, DEFAULT_SAMPLES); }

    /** @param samples client->edge TCP-connect samples (clamped to 1..MAX_SAMPLES). */
    public EdgeProber(int probePort, int samples) {
        // Out-of-range sample counts are clamped rather than rejected, for example 0 becomes 1 and
        // 20 becomes MAX_SAMPLES (9).
        this.probePort = probePort;
        int s = samples;
        if (s < 1) s = 1;
        else if (s > MAX_SAMPLES) s = MAX_SAMPLES;
        this.samples = s;
    }

    /**
     * @param edge            the edge to probe
     * @param hostname        the hostname to probe
     * @param port            the port to probe
     * @param connectTimeoutMs TCP connect timeout for probing
     * @param readTimeoutMs   read timeout
     * @return ProbeResult, or throws IOException on failure
     */
    public ProbeResult probe(EdgeInfo edge, String hostname, int port,
                              int connectTimeoutMs, int readTimeoutMs) throws IOException {
        if (edge == null || edge.ip == null || edge.ip.isEmpty())
            throw new IOException("probe: edge has no ip");

        // 1. Quick TCP-connect samples (client->edge, bare probe port, no HTTP) — best + worst case.
        long clientBest = Long.MAX_VALUE;
        long clientWorst = -1L;
        int okSamples = 0;
        // The probe GET's connect supplies the last sample, so only samples-1 quick connects run;
        // with samples=1 the loop is skipped.
        int extra = samples - 1;
        // Quick connects are capped at 500 ms each, so at MAX_SAMPLES the loop waits at most 8 *
        // 500 = 4000 ms before the GET starts.
        int quickTimeout = Math.min(connectTimeoutMs, 500);
        for (int i = 0; i < extra; i++) {
            long cm = quickConnectMs(edge.ip, quickTimeout);
            if (cm >= 0) {
                okSamples++;
                if (cm < clientBest) clientBest = cm;
                if (cm > clientWorst) clientWorst = cm;
            }
        }

        // 2. Single probe GET — connect time on this socket, plus the edge's JSON metrics.
        //
        // A 429 means the probe port rate-limited us, not that the origin failed: the request is
        // retried once after a short back-off, and if it is still 429 ProbeRateLimitedException is
        // thrown (inconclusive).
        HttpResponse resp;
        try {
            resp = httpProbeWithRetry(edge, hostname, port, connectTimeoutMs, readTimeoutMs);
        } catch (ConnectPhaseException cpe) {
            // The probe GET's own connect failed. If no quick sample succeeded yet, try one more.
            if (clientBest == Long.MAX_VALUE) {
                // This fallback sample is not counted in totalSamples, but that does not matter
                // because every path below it throws.
                long cm = quickConnectMs(edge.ip, quickTimeout);
                if (cm >= 0) { okSamples++; clientBest = cm; if (cm > clientWorst) clientWorst = cm; }
            }
            if (clientBest != Long.MAX_VALUE) {
                // At least one handshake reached the edge, so the caller gets the RTT instead of a
                // bare connect failure.
                throw new ProbePartialException(edge.name, clientBest);
            }
            // No handshake succeeded at all, so the connect failure propagates unchanged.
            throw cpe;
        }
        // The probe GET's own connect (a free extra sample) joins the quick-connect sample pool.
        if (resp.connectMs >= 0) {
            okSamples++;
            if (resp.connectMs < clientBest) clientBest = resp.connectMs;
            if (resp.connectMs > clientWorst) clientWorst = resp.connectMs;
        }
        // The Long.MAX_VALUE sentinel must not reach ProbeResult, where clientEdgeMs is added to
        // originRttMs and would overflow.
        if (clientBest == Long.MAX_VALUE) clientBest = Math.max(0, resp.connectMs);
        if (clientWorst < 0) clientWorst = clientBest;
        // Counts attempts, not successes: with samples=3 there are 2 quick connects plus the GET,
        // so the total is 3 even when okSamples is lower.
        int totalSamples = extra + 1;

        // This is reached only when both attempts returned 429, or when the back-off was
        // interrupted and the first 429 was returned.
        if (resp.status == 429) {
            throw new ProbeRateLimitedException(edge.name, clientBest);
        }
        // A 404 means the edge answered and does not know this (hostname, port) — distinct from
        // 429 (rate limiting) and 503 (origin down). Surfaced as its own exception.
        if (resp.status == 404) {
            throw new ProbeUnknownHostException(edge.name, clientBest);
        }
        // 503 is also a valid metrics response when the edge reports the origin as down; it is
        // accepted like a 2xx so ProbeResult.originDown() can deprioritise. Any other non-2xx throws.
        if (resp.status < 200 || resp.status >= 300) {
            // A 503 falls through here and is only accepted after the body shows origin_status
            // "down".
            if (resp.status != 503) throw new IOException("probe " + edge.name + ": HTTP " + resp.status);
        }
        if (resp.body == null || resp.body.isEmpty())
            throw new IOException("probe " + edge.name + ": empty body");

        Map<String, Object> json = MiniJson.parseObject(resp.body);
        // Missing origin RTT defaults to a large value that still leaves room for addition.
        long originRtt = MiniJson.asLong(json.get("origin_rtt_ms"), Long.MAX_VALUE / 4);
        // Edge-side p95 reach time. Falls back to the origin RTT if the field is absent.
        long originP95 = MiniJson.asLong(json.get("origin_p95_ms"), originRtt);
        String originStatus = MiniJson.asString(json.get("origin_status"));
        if (originStatus == null) originStatus = "";
        // A 503 without origin_status=down is a protocol anomaly rather than an origin-down signal.
        if (resp.status == 503 && !"down".equalsIgnoreCase(originStatus))
            throw new IOException("probe " + edge.name + ": HTTP 503 without origin status");
        // A value of -1 means the field was absent; ProbeResult.originFresh() treats any negative
        // value as not fresh.
        long freshnessMs = MiniJson.asLong(json.get("freshness_ms"), -1L);
        // Defaults to 0 when absent, which also makes originFresh() false.
        int sampleCount = (int) MiniJson.asLong(json.get("sample_count"), 0L);

        return new ProbeResult(edge.name, clientBest, clientWorst, okSamples, totalSamples,
                originRtt, originP95, originStatus, freshnessMs, sampleCount);
    }

    /**
     * Single probe, retried once if the first attempt is rate-limited (HTTP 429): back off
     * RATE_LIMIT_BACKOFF_MS and try again. Any non-429 first result is returned as-is.
     */
    private HttpResponse httpProbeWithRetry(EdgeInfo edge, String hostname, int port,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpResponse resp = httpProbeOnce(edge, hostname, port, connectTimeoutMs, readTimeoutMs);
        // Every non-429 status, including errors, is returned for probe() to classify.
        if (resp.status != 429) return resp;
        // Back off, then retry once. If interrupted, return the first (429) response.
        try { Thread.sleep(RATE_LIMIT_BACKOFF_MS); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return resp; }
        // Only the retry's status and body are returned; the first response contributes at most
        // its connect time.
        HttpResponse retry = httpProbeOnce(edge, hostname, port, connectTimeoutMs, readTimeoutMs);
        // Keep the faster of the two connect samples.
        if (resp.connectMs >= 0 && (retry.connectMs < 0 || resp.connectMs < retry.connectMs)) {
            retry.connectMs = resp.connectMs;
        }
        return retry;
    }

    /** One probe GET on a fresh socket that is always closed. Returns status + full body + connectMs. */
    private HttpResponse httpProbeOnce(EdgeInfo edge, String hostname, int port,
                                       int connectTimeoutMs, int readTimeoutMs) throws IOException {
        Socket sock = new Socket();
        try {
            // 1. TCP connect to edge; the connect time is the client->edge sample.
            long t0 = System.nanoTime();
            try {
                // This dials the edge's probe port, not the target port; the target port travels
                // in the query string.
                sock.connect(new InetSocketAddress(edge.ip, probePort), connectTimeoutMs);
            } catch (IOException ioe) {
                // Tag connect-phase failures distinctly so probe() can fall back to a partial result.
                throw new ConnectPhaseException(ioe);
            }
            // Measured before any socket option or write, so only the TCP handshake counts toward
            // the RTT.
            long connectMs = (System.nanoTime() - t0) / 1_000_000L;
            sock.setSoTimeout(readTimeoutMs);
            // Disables Nagle so the small request is sent at once and does not inflate the
            // measured exchange.
            sock.setTcpNoDelay(true);

            // 2. Send probe request carrying the hostname and port.
            String path = "/_filtar/probe?host=" + urlEncode(hostname) + "&port=" + port;
            // Connection: close makes the edge end the stream after the response, which the
            // read-until-EOF body path relies on.
            String req = "GET " + path + " HTTP/1.1\r\n"
                    + "Host: " + edge.ip + "\r\n"
                    + "User-Agent: " + ClientVersion.userAgent() + "\r\n"
                    + "Accept: application/json\r\n"
                    + "Connection: close\r\n"
                    + "\r\n";
            OutputStream out = sock.getOutputStream();
            // The hostname is URL-encoded, so the path is ASCII.
            out.write(req.getBytes(StandardCharsets.US_ASCII));
            out.flush();

            // 3. Read response
            HttpResponse resp = readHttpResponse(sock.getInputStream());
            resp.connectMs = connectMs;
            return resp;
        } finally {
            // Closed on every path, including a connect failure, so no probe leaks a socket.
            try { sock.close(); } catch (IOException ignore) {}
        }
    }

    /** Pause between the two probe attempts when the first one is rate-limited (HTTP 429). */
    private static final long RATE_LIMIT_BACKOFF_MS = 150L;

    /**
     * One raw TCP handshake to the bare edge probe port (no HTTP). Returns the connect
     * milliseconds, or -1 on failure.
     */
    private long quickConnectMs(String ip, int connectTimeoutMs) {
        // The socket is only connected and then closed; nothing is sent.
        Socket probe = new Socket();
        try {
            long t0 = System.nanoTime();
            probe.connect(new InetSocketAddress(ip, probePort), connectTimeoutMs);
            return (System.nanoTime() - t0) / 1_000_000L;
        } catch (IOException ioe) {
            return -1L;
        } catch (RuntimeException re) {
            // e.g. IllegalArgumentException for a bad address — treated as "no sample", not fatal.
            return -1L;
        } finally {
            // Closed whether or not the connect succeeded.
            try { probe.close(); } catch (IOException ignore) {}
        }
    }

    private static String urlEncode(String s) {
        if (s == null) return "";
        // Every Java platform must support UTF-8, so in practice the fallback is not reached. A
        // null hostname encodes as an empty host parameter.
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (UnsupportedEncodingException uee) { return s; }
    }

    /**
     * Thrown by {@link #probe} when the edge accepted at least one client->edge connect sample but
     * the probe GET's connect failed. Carries the best client->edge RTT so the caller can still
     * use it instead of discarding the edge entirely. */
    public static final class ProbePartialException extends IOException {
        private static final long serialVersionUID = 1L;
        public final String edgeName;
        public final long clientEdgeMs;
        public ProbePartialException(String edgeName, long clientEdgeMs) {
            super("probe " + edgeName + ": reachable but probe request failed");
            this.edgeName = edgeName; this.clientEdgeMs = clientEdgeMs;
        }
    }

    /**
     * The TCP connect phase of the probe GET failed (no server response). Distinct from
     * HTTP-status / parse failures; probe() catches this to fall back to a partial result. */
    public static final class ConnectPhaseException extends IOException {
        private static final long serialVersionUID = 1L;
        public ConnectPhaseException(IOException cause) {
            super(cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
        }
    }

    /**
     * The probe edge answered 429 (rate-limited) on both attempts. This is inconclusive, not an
     * origin failure. Carries the best client->edge RTT that was measured. */
    public static final class ProbeRateLimitedException extends IOException {
        private static final long serialVersionUID = 1L;
        public final String edgeName;
        public final long clientEdgeMs;
        public ProbeRateLimitedException(String edgeName, long clientEdgeMs) {
            super("probe " + edgeName + ": HTTP 429 (rate limited)");
            this.edgeName = edgeName; this.clientEdgeMs = clientEdgeMs;
        }
    }

    /**
     * The probe edge answered 404 — it does not know the (hostname, port) target. This is not an
     * origin-health reading and not a rate limit — distinct from {@link ProbeRateLimitedException}
     * (429) and a 503 (origin down, still a valid reading).
     *
     * Carries the best client->edge RTT that was measured. */
    public static final class ProbeUnknownHostException extends IOException {
        private static final long serialVersionUID = 1L;
        public final String edgeName;
        public final long clientEdgeMs;
        public ProbeUnknownHostException(String edgeName, long clientEdgeMs) {
            super("probe " + edgeName + ": HTTP 404 (unknown host)");
            this.edgeName = edgeName; this.clientEdgeMs = clientEdgeMs;
        }
    }

    /** Raw HTTP response: status + body + connect time. */
    private static final class HttpResponse {
        final int status;
        final String body;
        long connectMs = -1L;
        HttpResponse(int status, String body) {
            this.status = status; this.body = body;
        }
    }

    private static HttpResponse readHttpResponse(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8), 4096);

        // Status line: e.g. "HTTP/1.1 200 OK"
        String statusLine = reader.readLine();
        if (statusLine == null) throw new IOException("probe: empty response");
        int status = parseStatus(statusLine);

        // Headers
        int contentLength = -1;
        boolean chunked = false;
        String line;
        // Headers end at the first blank line, or at EOF if the edge closes early.
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            // Lines with no colon, or with an empty name before it, are skipped.
            if (colon <= 0) continue;
            String h = line.substring(0, colon).trim().toLowerCase();
            String v = line.substring(colon + 1).trim();
            if (h.equals("content-length")) {
                // An unparsable length falls back to reading until EOF.
                try { contentLength = Integer.parseInt(v); } catch (NumberFormatException nfe) { contentLength = -1; }
            } else if (h.equals("transfer-encoding") && v.toLowerCase().contains("chunked")) {
                chunked = true;
            }
        }

        // Body
        StringBuilder body = new StringBuilder();
        // When chunked encoding is present it takes precedence over Content-Length.
        if (chunked) {
            // Simple chunked reader: read size lines then data
            while (true) {
                String sizeLine = reader.readLine();
                if (sizeLine == null) break;
                int sz;
                // A size line that is not hex ends the body quietly, with no error.
                try { sz = Integer.parseInt(sizeLine.trim(), 16); } catch (NumberFormatException nfe) { break; }
                // A zero-size chunk ends the body; trailer headers after it are not read.
                if (sz <= 0) break;
                appendChars(reader, body, sz);
                reader.readLine(); // trailing \r\n after chunk data
            }
        } else if (contentLength >= 0) {
            // A short body ends at EOF without error, because the returned count is not checked.
            appendChars(reader, body, contentLength);
        } else {
            // Read until EOF
            char[] buf = new char[1024];
            int n;
            while ((n = reader.read(buf)) > 0) body.append(buf, 0, n);
        }

        return new HttpResponse(status, body.toString());
    }

    /** Appends up to count chars from reader to body, stopping early at EOF. Returns chars read. */
    private static int appendChars(BufferedReader reader, StringBuilder body, int count) throws IOException {
        // The buffer is capped at 4096 chars; with count 0 it is empty and the loop does not run.
        char[] buf = new char[Math.min(count, 4096)];
        int read = 0;
        while (read < count) {
            int n = reader.read(buf, 0, Math.min(buf.length, count - read));
            if (n < 0) break;
            body.append(buf, 0, n);
            read += n;
        }
        return read;
    }

    private static int parseStatus(String statusLine) throws IOException {
        // "HTTP/1.1 200 OK" or "HTTP/1.0 503 Service Unavailable"
        int sp1 = statusLine.indexOf(' ');
        if (sp1 < 0) throw new IOException("probe: bad status line: " + statusLine);
        int sp2 = statusLine.indexOf(' ', sp1 + 1);
        // This handles a status line without a reason phrase, such as "HTTP/1.1 200".
        String code = sp2 > 0 ? statusLine.substring(sp1 + 1, sp2) : statusLine.substring(sp1 + 1);
        try { return Integer.parseInt(code.trim()); }
        catch (NumberFormatException nfe) { throw new IOException("probe: bad status code: " + code); }
    }
}
