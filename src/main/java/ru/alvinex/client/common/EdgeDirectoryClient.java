/*
 * Downloads the edge directory with one GET to the base URL plus a fixed path, then turns the JSON
 * "edges" array into EdgeInfo objects. fetch sets timeouts and headers, rejects non-2xx replies
 * with an IOException, reads the body as UTF-8 through readAll, parses it with MiniJson and maps
 * each entry through toEdgeInfo. An instance holds only the base URL and the timeouts, so fetch
 * can be called repeatedly.
 */
package ru.alvinex.client.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * HTTP client that fetches the FILTAR edge directory from the public
 * management API (without auth).
 */
public final class EdgeDirectoryClient {
    private static final String PATH = "/v1/public/edges/directory";
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 4000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 6000;

    private final String apiBaseUrl;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    public EdgeDirectoryClient(String apiBaseUrl) {
        this(apiBaseUrl, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
    }

    public EdgeDirectoryClient(String apiBaseUrl, int connectTimeoutMs, int readTimeoutMs) {
        // Removing a trailing slash keeps the later concatenation with PATH from doubling it: a
        // base ending in "/" loses that one character, so the request URL has a single "/" before
        // "v1". Only one slash is removed.
        this.apiBaseUrl = stripTrailingSlash(apiBaseUrl);
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    public List<EdgeInfo> fetch() throws IOException {
        URL url = new URL(apiBaseUrl + PATH);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", ClientVersion.userAgent());
        conn.setUseCaches(false);

        int code = conn.getResponseCode();
        // Any status outside 200..299 becomes an IOException carrying the code after the
        // connection is closed, so an error body is never parsed as a directory.
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("edge directory: HTTP " + code);
        }

        String body = readAll(conn.getInputStream());
        conn.disconnect();

        Map<String, Object> root = MiniJson.parseObject(body);
        Object edgesObj = root.get("edges");
        // A missing or non-array "edges" field yields an empty list rather than an error.
        if (!(edgesObj instanceof List)) {
            return Collections.emptyList();
        }
        List<?> raw = (List<?>) edgesObj;
        List<EdgeInfo> out = new ArrayList<>(raw.size());
        for (Object e : raw) {
            // Non-object entries and entries rejected by toEdgeInfo are skipped, so the result can
            // be shorter than the JSON array.
            if (!(e instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) e;
            EdgeInfo info = toEdgeInfo(m);
            if (info != null) out.add(info);
        }
        return out;
    }

    private static EdgeInfo toEdgeInfo(Map<String, Object> m) {
        String name = MiniJson.asString(m.get("name"));
        String ip = MiniJson.asString(m.get("ip"));
        // Name and ip are mandatory and must be non-empty; the optional text fields become ""
        // through nullSafe, and absent coordinates fall back to 0.0, which EdgeInfo.coordsKnown
        // reads as unknown.
        if (name == null || ip == null || name.isEmpty() || ip.isEmpty()) {
            return null;
        }
        String region = nullSafe(MiniJson.asString(m.get("region")));
        String country = nullSafe(MiniJson.asString(m.get("country")));
        double lat = MiniJson.asDouble(m.get("latitude"), 0.0);
        double lon = MiniJson.asDouble(m.get("longitude"), 0.0);
        String status = nullSafe(MiniJson.asString(m.get("status")));
        return new EdgeInfo(name, ip, region, country, lat, lon, status);
    }

    private static String nullSafe(String s) { return s == null ? "" : s; }

    private static String stripTrailingSlash(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.charAt(s.length() - 1) == '/' ? s.substring(0, s.length() - 1) : s;
    }

    private static String readAll(InputStream is) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
        try {
            StringBuilder sb = new StringBuilder(2048);
            char[] buf = new char[1024];
            int n;
            while ((n = r.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } finally {
            r.close();
        }
    }
}
