package ru.alvinex.client.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP client for the edge "meta" endpoints served on the probe port.
 *
 * <ul>
 *   <li>{@code GET /_filtar/origins} -- returns the set of
 *       {@code (host, port)} pairs the edge serves. Several entries on
 *       the same host with different ports are grouped per host.</li>
 *   <li>{@code GET /_filtar/whoami} -- returns the client's country as
 *       seen by the edge.</li>
 * </ul>
 */
public final class EdgeMetaClient {
    private static final String ORIGINS_PATH = "/_filtar/origins";
    private static final String WHOAMI_PATH = "/_filtar/whoami";

    private final int probePort;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    public EdgeMetaClient(int probePort, int connectTimeoutMs, int readTimeoutMs) {
        this.probePort = probePort;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    /**
     * Fetch the edge's origin hosts. Returns a host->port map holding the
     * first configured port of each host.
     * Throws {@link IOException} on any network or parse error.
     */
    public Map<String, Integer> fetchOrigins(String edgeIp) throws IOException {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<Integer>> origin : fetchOriginPorts(edgeIp).entrySet()) {
            // get(0) cannot fail because fetchOriginPorts creates a host's list only when it also
            // adds a valid port. "First" means first in response order.
            out.put(origin.getKey(), origin.getValue().get(0));
        }
        return out;
    }

    /**
     * Fetch all ports configured for each origin host. Keys are normalized
     * to lowercase so the JSON host casing is not significant.
     */
    public Map<String, List<Integer>> fetchOriginPorts(String edgeIp) throws IOException {
        String body = get(edgeIp, ORIGINS_PATH);
        Map<String, Object> root = MiniJson.parseObject(body);
        Object arr = root.get("origins");
        Map<String, List<Integer>> out = new LinkedHashMap<>();
        if (!(arr instanceof List)) return out;
        for (Object o : (List<?>) arr) {
            if (!(o instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) o;
            String host = MiniJson.asString(m.get("host"));
            // A missing or non-numeric port becomes 0, and the range check below rejects it.
            long port = MiniJson.asLong(m.get("port"), 0L);
            // The range is checked on the long before the int cast, so an oversized value is
            // dropped rather than wrapped into a bogus port.
            if (host != null && !host.isEmpty() && port > 0 && port <= 65535) {
                // Locale.ROOT keeps lowercasing independent of the default locale. Under some
                // locales, such as Turkish, "I" does not map to "i".
                String key = host.toLowerCase(Locale.ROOT);
                // LinkedHashMap keeps hosts in first-seen order. Hosts differing only in case
                // merge into one entry.
                List<Integer> ports = out.get(key);
                if (ports == null) {
                    ports = new ArrayList<>();
                    out.put(key, ports);
                }
                // Duplicate ports for a host are dropped; the first-seen order of ports is kept.
                if (!ports.contains((int) port)) {
                    ports.add((int) port);
                }
            }
        }
        return out;
    }

    /**
     * Fetch the client's country as reported by the edge's whoami endpoint.
     * A response without a {@code country} field yields an empty string.
     *
     * Throws {@link IOException} on a non-2xx response, a network error
     * or malformed JSON.
     */
    public String fetchClientCountry(String edgeIp) throws IOException {
        String body = get(edgeIp, WHOAMI_PATH);
        Map<String, Object> root = MiniJson.parseObject(body);
        String country = MiniJson.asString(root.get("country"));
        // Surrounding whitespace is trimmed. An absent country gives "", never null.
        return country == null ? "" : country.trim();
    }

    private String get(String edgeIp, String path) throws IOException {
        if (edgeIp == null || edgeIp.isEmpty()) {
            throw new IOException("edge meta: empty ip");
        }
        // IPv6 literals need brackets in the URL authority.
        String hostPart = edgeIp.indexOf(':') >= 0 ? "[" + edgeIp + "]" : edgeIp;
        // Always plain HTTP to the probe port, whatever the edge's origin ports are.
        URL url = new URL("http://" + hostPart + ":" + probePort + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", ClientVersion.userAgent());
        conn.setUseCaches(false);

        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("edge meta " + path + ": HTTP " + code);
        }

        String body = readAll(conn.getInputStream());
        conn.disconnect();
        return body;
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
