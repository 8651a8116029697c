/*
 * Resolves a hostname to the address of one edge server chosen by probing, or returns null so that
 * no edge is used. The edge list comes from the directory client via refreshDirectoryOnce or from
 * a tab-separated cache file via loadCachedEdges. refreshMetadata then fills the hostname-to-port
 * table and the client country. A host is routed only when routing is enabled, the optional regex
 * accepts it and the metadata lists its effective port. On a cache miss every edge is probed in
 * parallel and each result is scored, and the per host:port picker chooses among the usable edges.
 * The pick is cached for five minutes, and when all probes fail the code tries a geographic or
 * history fallback or blocks the host for five seconds.
 */
package ru.alvinex.client.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import ru.alvinex.client.common.ClientVersion;
import ru.alvinex.client.common.EdgeDirectoryClient;
import ru.alvinex.client.common.EdgeInfo;
import ru.alvinex.client.common.EdgeMetaClient;
import ru.alvinex.client.common.EdgePicker;
import ru.alvinex.client.common.EdgeProber;
import ru.alvinex.client.common.ProbeResult;

/**
 * Only one instance exists, because the constructor is private and get() and the static helpers
 * hand out INSTANCE. Settings are volatile so that probe threads and callers read the latest
 * configure() values without taking a lock. Mutable maps are guarded by edgesLock, by picksLock,
 * by the pickers map itself or by the instance monitor.
 */
public final class FiltarRouter {

    private static final RoutingLog LOGGER = new RoutingLog();
    /**
     * lookupCachedPick discards a cached pick once this time has passed since it was stored.
     */
    private static final long CACHE_TTL_NS = TimeUnit.MINUTES.toNanos(5);
    /**
     * After a failed pick the host is skipped without probing for this long. For example, a
     * failure at time T makes calls before T+5s return null at once.
     */
    private static final long FAILURE_RETRY_NS = TimeUnit.SECONDS.toNanos(5);
    /**
     * Caps the probe thread pool. With 20 edges, 8 threads run them in three waves, and the time
     * budget in runProbes grows with the number of waves.
     */
    private static final int MAX_CONCURRENT_PROBES = 8;
    /**
     * The penalties below are milliseconds added to a probe score by scoreFor. The picker is fed
     * those scores.
     */
    private static final long UNKNOWN_ORIGIN_PENALTY_MS = 40;
    private static final long DEGRADED_PENALTY_MS = 30;
    /**
     * Origin data older than 30 seconds counts as stale. It adds a penalty in scoreFor and keeps
     * the edge out of the verified set in probeAndPick.
     */
    private static final long STALE_FRESHNESS_MS = 30_000;
    private static final long LOSS_PENALTY_MS = 40;
    private static final long MAX_JITTER_PENALTY_MS = 60;

    private static final FiltarRouter INSTANCE = new FiltarRouter();

    /**
     * Starts false, so every resolve returns null until configure turns routing on.
     */
    private volatile boolean enabled = false;
    private volatile String apiBaseUrl = "https://api.edge-directory.example";
    /**
     * configure replaces this only with a value in 1..65535. The value is passed to EdgeProber and
     * EdgeMetaClient.
     */
    private volatile int probePort = EdgeProber.DEFAULT_PROBE_PORT;
    private volatile int connectTimeoutMs = 800;
    private volatile int readTimeoutMs = 1500;
    private volatile int probeSamples = EdgeProber.DEFAULT_SAMPLES;
    /**
     * Read only when pickerFor creates a picker, so a later configure does not change pickers that
     * already exist.
     */
    private volatile long minMarginMs = 20;
    /**
     * Used as the client country only when metadata has not supplied one. configure stores it
     * trimmed, and null becomes empty.
     */
    private volatile String homeCountry = "";
    /**
     * Null means every hostname is allowed. Otherwise the whole lowercased hostname must match.
     */
    private volatile Pattern hostnameAllowlist;

    /**
     * Holds only non-null, online entries with a non-empty IP, as enforced by replaceEdges.
     * Readers work on copies taken under edgesLock.
     */
    private final List<EdgeInfo> edges = new ArrayList<>();
    private final Object edgesLock = new Object();
    /**
     * Keyed by "hostname:port" and synchronized on the map itself. Each pair keeps its own picker
     * state, and entries are never removed.
     */
    private final Map<String, EdgePicker> pickers = new HashMap<>();
    /**
     * Keyed by lowercased hostname and guarded by picksLock. Values are checked for age and edge
     * liveness when they are read.
     */
    private final Map<String, HostPick> picks = new HashMap<>();
    private final Object picksLock = new Object();
    /**
     * Ports recorded through notePort. They take precedence over discovered ports in
     * defaultPortForHostname.
     */
    private final Map<String, Integer> notedPorts = new ConcurrentHashMap<>();
    /**
     * Holds the first port listed for each origin in the last successful metadata fetch. It is
     * rebuilt from scratch on each such fetch.
     */
    private final Map<String, Integer> discoveredPorts = new ConcurrentHashMap<>();
    /**
     * The whole map is swapped in by refreshMetadata. Until the first success it stays empty, so
     * isDiscoveredEndpoint is false for every host and nothing is routed.
     */
    private volatile Map<String, List<Integer>> discoveredEndpoints = Collections.emptyMap();
    /**
     * Lowest client-to-edge latency ever seen per edge name. It only decreases and is never
     * cleared, and the fallbacks rank edges by it when probes fail.
     */
    private final Map<String, Long> bestClientEdgeMs = new ConcurrentHashMap<>();
    private volatile String discoveredClientCountry = "";

    private static final long CACHE_LOG_INTERVAL_NS = TimeUnit.SECONDS.toNanos(60);
    /**
     * Time each host|edge pair last logged a cache hit, used to limit such logs to one per minute
     * per pair.
     */
    private final Map<String, Long> cacheHitLoggedAtNs = new ConcurrentHashMap<>();

    /**
     * Expiry time, in System.nanoTime, of each host's five-second block after a failed pick.
     */
    private final Map<String, Long> notRoutableUntilNs = new ConcurrentHashMap<>();

    private volatile File cacheFile;

    /**
     * The four strings below are for diagnostics only. lastProbeDetail and lastDecision hold
     * whichever host ran last.
     */
    private volatile String lastProbeDetail = "";
    private volatile String lastDecision = "not run yet";
    private volatile String directoryState = "not fetched yet";
    private volatile String modVersion = "";

    private FiltarRouter() {}

    public static FiltarRouter get() {
        return INSTANCE;
    }

    /**
     * Bad inputs keep the earlier value for the API URL (null or empty), the probe port (outside
     * 1..65535) and the sample count (below 1). The margin and timeouts are taken as given. A
     * regex that fails to compile turns the filter off instead of throwing. For example,
     * configure(true, "", 0, ...) enables routing but keeps the previous URL and port.
     */
    public void configure(boolean enabled, String apiBaseUrl, int probePort, long minMarginMs,
                          int connectTimeoutMs, int readTimeoutMs, int probeSamples,
                          String hostnameAllowlistRegex, String homeCountry) {
        this.enabled = enabled;
        if (apiBaseUrl != null && !apiBaseUrl.isEmpty()) {
            this.apiBaseUrl = apiBaseUrl;
        }
        if (probePort > 0 && probePort <= 65535) {
            this.probePort = probePort;
        }
        if (probeSamples >= 1) {
            this.probeSamples = probeSamples;
        }
        this.minMarginMs = minMarginMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.homeCountry = homeCountry == null ? "" : homeCountry.trim();
        if (hostnameAllowlistRegex == null || hostnameAllowlistRegex.isEmpty()) {
            this.hostnameAllowlist = null;
        } else {
            try {
                this.hostnameAllowlist = Pattern.compile(hostnameAllowlistRegex);
            } catch (Throwable ignore) {
                this.hostnameAllowlist = null;
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True only when the last metadata fetch listed this exact port for the lowercased host. Any
     * listed port counts, not just the first.
     */
    public boolean isDiscoveredEndpoint(String hostname, int port) {
        if (hostname == null) {
            return false;
        }
        String host = hostname.toLowerCase(Locale.ROOT);
        List<Integer> discovered = discoveredEndpoints.get(host);
        return discovered != null && discovered.contains(port);
    }

    /**
     * The port is noted first so that defaultPortForHostname returns it in the resolve that
     * follows. For example, a host listed with [25565, 25566] and asked for 25566 gets that port
     * noted and any pick made for the other port dropped. Running under the instance lock orders
     * this with notePortInternal and with the port re-checks in rerunProbesForCachedHosts.
     */
    public synchronized InetAddress resolveEndpoint(String hostname, int port) {
        if (!isDiscoveredEndpoint(hostname, port)) {
            return null;
        }
        String host = hostname.toLowerCase(Locale.ROOT);
        notePortInternal(host, port);
        return resolveForHostname(host);
    }

    public String apiBaseUrl() {
        return apiBaseUrl;
    }

    public static void notePort(String hostname, int port) {
        INSTANCE.notePortInternal(hostname, port);
    }

    /**
     * Compares against the port in effect before the write, whether noted, discovered or parsed.
     * Only a real change clears the host's cached pick and its retry block, because both belonged
     * to the old port. Noting the same port again keeps the cache.
     */
    synchronized void notePortInternal(String hostname, int port) {
        if (hostname == null || hostname.isEmpty()) {
            return;
        }
        if (port <= 0 || port > 65535) {
            return;
        }
        String host = hostname.toLowerCase(Locale.ROOT);
        int previous = defaultPortForHostname(host);
        notedPorts.put(host, port);
        if (previous != port) {
            synchronized (picksLock) {
                picks.remove(host);
            }
            notRoutableUntilNs.remove(host);
        }
    }

    /**
     * Null leaves the list untouched, but an empty list clears it. Picks are not touched here:
     * lookupCachedPick drops any pick whose edge name and IP are no longer in the list.
     */
    public void replaceEdges(List<EdgeInfo> latest) {
        if (latest == null) {
            return;
        }
        synchronized (edgesLock) {
            edges.clear();
            for (EdgeInfo e : latest) {
                if (e == null || e.ip == null || e.ip.isEmpty()) {
                    continue;
                }
                if (!e.isOnline()) {
                    continue;
                }
                edges.add(e);
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate without holding edgesLock while probes or refreshes
     * run.
     */
    public List<EdgeInfo> snapshotEdges() {
        synchronized (edgesLock) {
            return new ArrayList<>(edges);
        }
    }

    /**
     * The result may include expired picks, because no TTL check runs here.
     */
    public List<String> cachedHostnames() {
        synchronized (picksLock) {
            return new ArrayList<>(picks.keySet());
        }
    }

    /**
     * May block for the full probe budget of runProbes on a cache miss.
     */
    public static InetAddress pickedAddressFor(String hostname) {
        return INSTANCE.resolveForHostname(hostname);
    }

    /**
     * Never probes; a miss simply returns null.
     */
    public static InetAddress cachedAddressFor(String hostname) {
        return INSTANCE.resolveFromCacheOnly(hostname);
    }

    /**
     * Applies the same enabled, allowlist and endpoint checks as resolveForHostname. It skips the
     * retry-block check, records no decision and never probes.
     */
    InetAddress resolveFromCacheOnly(String hostname) {
        if (!enabled) {
            return null;
        }
        if (hostname == null || hostname.isEmpty()) {
            return null;
        }
        hostname = hostname.toLowerCase(Locale.ROOT);
        if (!hostnameAllowed(hostname)) {
            return null;
        }
        if (!isDiscoveredEndpoint(hostname, defaultPortForHostname(hostname))) {
            return null;
        }
        HostPick cached = lookupCachedPick(hostname);
        if (cached == null) {
            return null;
        }
        try {
            return InetAddress.getByName(cached.ip);
        } catch (UnknownHostException uhe) {
            return null;
        }
    }

    /**
     * Counts only noted or discovered ports, not a port parsed from the hostname itself.
     */
    public boolean portKnownFor(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            return false;
        }
        String host = hostname.toLowerCase();
        return notedPorts.containsKey(host) || discoveredPorts.containsKey(host);
    }

    /**
     * The checks run from cheapest to most costly: enabled, allowlist, listed endpoint, retry
     * block, cache, then a full probe. A host that fails any early check costs no network work.
     */
    InetAddress resolveForHostname(String hostname) {
        if (!enabled) {
            recordDecision(hostname, "off", "smart routing disabled in config");
            return null;
        }
        if (hostname == null || hostname.isEmpty()) {
            return null;
        }
        hostname = hostname.toLowerCase(Locale.ROOT);
        if (!hostnameAllowed(hostname)) {
            recordDecision(hostname, "skip", "hostname rejected by allowlist regex");
            return null;
        }
        // The check uses the effective port. A noted port that metadata did not list blocks
        // routing even when another port is listed.
        if (!isDiscoveredEndpoint(hostname, defaultPortForHostname(hostname))) {
            return null;
        }
        if (notRoutable(hostname)) {
            return null;
        }
        HostPick cached = lookupCachedPick(hostname);
        // The cached value is an IP literal, so getByName parses it without a DNS lookup.
        if (cached != null) {
            try {
                InetAddress addr = InetAddress.getByName(cached.ip);
                long ageSec = (System.nanoTime() - cached.storedAtNs) / 1_000_000_000L;
                lastDecision = "host=" + hostname + " -> " + cached.edgeName + " (" + cached.ip
                        + ") source=cache age=" + ageSec + "s";
                if (shouldLogCacheHit(hostname, cached.edgeName)) {
                    LOGGER.info("[FILTAR] evt=pick host={} edge={} ip={} src=cache age={}s",
                            hostname, cached.edgeName, cached.ip, ageSec);
                }
                return addr;
            } catch (UnknownHostException e) {
            }
        }

        // One snapshot serves both the probe and the fallback, so a concurrent directory refresh
        // cannot mix two edge lists.
        List<EdgeInfo> snapshot = snapshotEdges();
        if (snapshot.isEmpty()) {
            LOGGER.warn("filtar-smart-routing: no edges for host={} ({}), deferring to system DNS",
                    hostname, directoryState);
            recordDecision(hostname, "fallback", "edge directory empty: " + directoryState);
            return null;
        }
        int port = defaultPortForHostname(hostname);
        PickResult probed = probeAndPick(hostname, port, snapshot);
        EdgeInfo picked = probed.edge;
        String source = "probe";
        // The fallback runs only when every failure was a connectivity failure. An unknown host or
        // a down origin leads straight to the failure path.
        if (picked == null && probed.anyUnreachable) {
            picked = geoNearestFallback(hostname, snapshot);
            source = "geo";
        }
        if (picked == null) {
            LOGGER.warn("[FILTAR] evt=fallback host={} port={} reason={} cand={}",
                    hostname, port, probed.reason, probed.detail);
            recordDecision(hostname, "fallback", probed.reason + " cand=" + probed.detail);
            // Starts the five-second block, so repeated resolves of a failing host do not each
            // start a probe round.
            markNotRoutable(hostname);
            return null;
        }
        // Cached before the address is built, so later resolves within five minutes reuse this
        // edge.
        cachePick(hostname, picked);
        try {
            InetAddress addr = InetAddress.getByName(picked.ip);
            LOGGER.info("[FILTAR] evt=pick host={} port={} edge={} ip={} src={} cc={} portsrc={} cand={}",
                    hostname, port, picked.name, picked.ip, source, countryOrUnknown(),
                    portSourceFor(hostname), probed.detail);
            lastDecision = "host=" + hostname + " port=" + port + " edge=" + picked.name
                    + " ip=" + picked.ip + " src=" + source;
            return addr;
        } catch (UnknownHostException uhe) {
            return null;
        }
    }

    private String countryOrUnknown() {
        String cc = clientCountry();
        return cc == null || cc.isEmpty() ? "unknown" : cc;
    }

    /**
     * Uses the same precedence as defaultPortForHostname and labels where the port came from, for
     * the pick log line.
     */
    String portSourceFor(String hostname) {
        if (hostname == null) {
            return "guess";
        }
        String host = hostname.toLowerCase();
        if (notedPorts.containsKey(host)) {
            return "noted";
        }
        if (discoveredPorts.containsKey(host)) {
            return "origins";
        }
        if (host.lastIndexOf(':') >= 0) {
            return "hostname";
        }
        return "guess";
    }

    private void recordDecision(String hostname, String kind, String reason) {
        lastDecision = "host=" + hostname + " " + kind + ": " + reason;
    }

    /**
     * Compares by subtracting nanoTime values, which keeps the test correct even if the counter
     * wraps. An expired entry is removed here on first sight.
     */
    private boolean notRoutable(String hostname) {
        Long until = notRoutableUntilNs.get(hostname);
        if (until == null) {
            return false;
        }
        if (System.nanoTime() - until >= 0) {
            notRoutableUntilNs.remove(hostname);
            return false;
        }
        return true;
    }

    private void markNotRoutable(String hostname) {
        notRoutableUntilNs.put(hostname, System.nanoTime() + FAILURE_RETRY_NS);
    }

    /**
     * The first hit for a key logs, and later hits are suppressed until 60 seconds have passed
     * since the last logged one. For example, hits at 0s, 30s and 61s log, skip and log.
     */
    private boolean shouldLogCacheHit(String hostname, String edgeName) {
        String key = hostname + "|" + edgeName;
        long now = System.nanoTime();
        Long prev = cacheHitLoggedAtNs.get(key);
        if (prev != null && now - prev < CACHE_LOG_INTERVAL_NS) {
            return false;
        }
        cacheHitLoggedAtNs.put(key, now);
        return true;
    }

    public String lastDecision() {
        return lastDecision;
    }

    public String lastProbeDetail() {
        return lastProbeDetail;
    }

    public String directoryState() {
        return directoryState;
    }

    public String clientCountryPublic() {
        return clientCountry();
    }

    /**
     * Null is stored as empty here, while the argument itself is passed on to ClientVersion.set.
     */
    public void setModVersion(String version) {
        this.modVersion = version == null ? "" : version;
        ClientVersion.set(version);
    }

    public String modVersion() {
        return modVersion;
    }

    /**
     * matches() needs the whole string to match. Callers lowercase the hostname first, so the
     * pattern always sees lowercase text.
     */
    private boolean hostnameAllowed(String hostname) {
        Pattern p = hostnameAllowlist;
        if (p == null) {
            return true;
        }
        return p.matcher(hostname).matches();
    }

    /**
     * A pick is returned only if it is within the TTL and its edge name and IP pair is still in
     * the edge list. Otherwise it is removed. For example, an edge that came back from a refresh
     * with a new IP evicts the pick. This holds picksLock and then takes edgesLock inside
     * snapshotEdges, so that lock order must not be reversed elsewhere.
     */
    private HostPick lookupCachedPick(String hostname) {
        synchronized (picksLock) {
            HostPick hp = picks.get(hostname);
            if (hp == null) {
                return null;
            }
            if (System.nanoTime() - hp.storedAtNs > CACHE_TTL_NS) {
                picks.remove(hostname);
                return null;
            }
            boolean live = false;
            for (EdgeInfo e : snapshotEdges()) {
                if (hp.edgeName.equals(e.name) && hp.ip.equals(e.ip)) {
                    live = true;
                    break;
                }
            }
            if (!live) {
                picks.remove(hostname);
                return null;
            }
            return hp;
        }
    }

    /**
     * Overwrites any earlier pick and stamps the current nanoTime, which restarts the five-minute
     * TTL.
     */
    private void cachePick(String hostname, EdgeInfo edge) {
        synchronized (picksLock) {
            picks.put(hostname, new HostPick(edge.name, edge.ip, System.nanoTime()));
        }
    }

    /**
     * Registers every snapshot edge with this host:port picker and then retains only the current
     * names, so edges gone from the directory leave its state. It runs all probes and sorts each
     * outcome into usable or one of three failure classes, feeding scores or failures to the
     * picker. The result carries this round's own detail string.
     */
    PickResult probeAndPick(String hostname, int port, List<EdgeInfo> snapshot) {
        EdgePicker picker = pickerFor(hostname + ":" + port);
        Set<String> live = new HashSet<>();
        for (EdgeInfo e : snapshot) {
            picker.registerEdge(e);
            if (e.name != null) {
                live.add(e.name);
            }
        }
        picker.retainEdges(live);

        List<ProbeOutcome> outcomes = runProbes(hostname, port, snapshot);
        StringBuilder detail = new StringBuilder(192);
        int usable = 0;
        int unreachable = 0;
        int unknownHost = 0;
        int originDown = 0;
        Set<String> verified = new HashSet<>();
        Set<String> usableNames = new HashSet<>();
        for (ProbeOutcome o : outcomes) {
            if (detail.length() > 0) {
                detail.append(' ');
            }
            switch (o.kind) {
                case ProbeOutcome.OK: {
                    ProbeResult r = o.result;
                    // A reachable edge whose origin is down counts as a failure, gets no score and
                    // does not enter the usable set.
                    if (r.originDown()) {
                        originDown++;
                        picker.markFailure(r.edgeName);
                        detail.append(r.edgeName).append("=down");
                        continue;
                    }
                    long score = scoreFor(r);
                    noteClientEdgeSample(r.edgeName, r.clientEdgeMs);
                    picker.feed(r.edgeName, score);
                    usableNames.add(r.edgeName);
                    // Verified means an origin report that is up or degraded, fresh, and no older
                    // than 30 seconds.
                    if ((r.originUp() || r.originDegraded()) && r.originFresh()
                            && r.freshnessMs <= STALE_FRESHNESS_MS) {
                        verified.add(r.edgeName);
                    }
                    usable++;
                    detail.append(r.edgeName)
                            .append("=ok/c").append(r.clientEdgeMs)
                            .append('-').append(r.clientEdgeWorstMs)
                            .append("/loss").append(r.clientLostSamples())
                            .append("/o").append(r.originRttMs)
                            .append('-').append(r.originP95Ms)
                            .append("/s").append(score);
                    if (r.originDegraded()) {
                        detail.append("/degraded");
                    }
                    break;
                }
                // Only the client-to-edge latency is known for these, so the origin part of the
                // score is replaced by a flat penalty. For example, 25 ms becomes 65. These edges
                // are usable but never verified.
                case ProbeOutcome.RATE_LIMITED:
                case ProbeOutcome.PARTIAL: {
                    noteClientEdgeSample(o.edgeName, o.clientEdgeMs);
                    picker.feed(o.edgeName, o.clientEdgeMs + UNKNOWN_ORIGIN_PENALTY_MS);
                    usableNames.add(o.edgeName);
                    usable++;
                    detail.append(o.edgeName)
                            .append(o.kind == ProbeOutcome.RATE_LIMITED ? "=429/c" : "=partial/c")
                            .append(o.clientEdgeMs);
                    break;
                }
                case ProbeOutcome.UNKNOWN_HOST: {
                    unknownHost++;
                    picker.markFailure(o.edgeName);
                    detail.append(o.edgeName).append("=unknown_host");
                    break;
                }
                case ProbeOutcome.FAILED:
                default: {
                    unreachable++;
                    picker.markFailure(o.edgeName);
                    detail.append(o.edgeName).append("=fail");
                    if (!o.failReason.isEmpty()) {
                        detail.append('/').append(o.failReason);
                    }
                    break;
                }
            }
        }
        // The field is shared by all hosts and rounds; the returned PickResult keeps its own copy.
        lastProbeDetail = detail.toString();
        // Geo fallback only when every failure was a plain connectivity failure.
        boolean fallbackEligible = unreachable > 0 && unknownHost == 0 && originDown == 0;
        // The reason names a single failure class only when that was the only kind seen. For
        // example, 2 unknown hosts plus 1 plain failure gives all_unreachable, and 3 down origins
        // give all_origin_down.
        if (usable == 0) {
            String reason;
            if (unknownHost > 0 && unreachable == 0) {
                reason = "all_unknown_host";
            } else if (originDown > 0 && unreachable == 0 && unknownHost == 0) {
                reason = "all_origin_down";
            } else {
                reason = "all_unreachable";
            }
            return new PickResult(null, fallbackEligible, reason, detail.toString());
        }
        // Verified edges are preferred. For example, with A verified and B partial only A is
        // offered, and with none verified every usable edge is offered.
        return new PickResult(picker.pick(verified.isEmpty() ? usableNames : verified),
                fallbackEligible, "ok", detail.toString());
    }

    /**
     * Worked example: client 30 ms and jitter 50 adds 25, with the jitter term capped at 60 once
     * jitter reaches 120. A fresh origin with p95 20 and freshness 10 s adds 20 and no stale
     * penalty. No degradation, and 3 lost samples add 80 because the count is capped at 2. The
     * total is 155.
     */
    private static long scoreFor(ProbeResult r) {
        long score = r.clientEdgeMs + Math.min(r.clientJitterMs() / 2L, MAX_JITTER_PENALTY_MS);
        if (r.originFresh()) {
            score += r.originP95Ms;
            if (r.freshnessMs > STALE_FRESHNESS_MS) {
                score += UNKNOWN_ORIGIN_PENALTY_MS;
            }
        } else {
            score += UNKNOWN_ORIGIN_PENALTY_MS;
        }
        if (r.originDegraded()) {
            score += DEGRADED_PENALTY_MS;
        }
        int lost = r.clientLostSamples();
        if (lost > 0) {
            score += LOSS_PENALTY_MS * Math.min(lost, 2);
        }
        return score;
    }

    /**
     * Keeps the minimum per edge and ignores negative values, so the failure marker -1 never
     * enters the history.
     */
    private void noteClientEdgeSample(String edgeName, long clientEdgeMs) {
        if (edgeName == null || edgeName.isEmpty() || clientEdgeMs < 0) {
            return;
        }
        Long prev = bestClientEdgeMs.get(edgeName);
        if (prev == null || clientEdgeMs < prev) {
            bestClientEdgeMs.put(edgeName, clientEdgeMs);
        }
    }

    /**
     * Created once per key with the margin in effect at that moment, then reused by every later
     * probe round for that host:port.
     */
    private EdgePicker pickerFor(String key) {
        synchronized (pickers) {
            EdgePicker p = pickers.get(key);
            if (p == null) {
                p = new EdgePicker(0.3, minMarginMs);
                pickers.put(key, p);
            }
            return p;
        }
    }

    /**
     * Each call builds its own daemon thread pool and runs one task per edge. Prober exceptions
     * become outcome kinds, so every task normally completes with a value. All waits share one
     * deadline derived from the timeouts. For example, connect 800, read 1500, 3 samples and 10
     * edges give a pool of 8 and 2 waves. Per wave that is 1000 extra plus 5250 HTTP plus 400, so
     * the budget is 13300 ms, with 1500 ms as the floor.
     */
    private List<ProbeOutcome> runProbes(String hostname, int port, List<EdgeInfo> snapshot) {
        final int total = snapshot.size();
        if (total <= 0) {
            return Collections.emptyList();
        }
        final int poolSize = Math.min(total, MAX_CONCURRENT_PROBES);
        final EdgeProber prober = new EdgeProber(probePort, probeSamples);
        ExecutorService exec = Executors.newFixedThreadPool(poolSize, namedDaemon("filtar-probe"));
        List<Future<ProbeOutcome>> futures = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            final EdgeInfo e = snapshot.get(i);
            final int connT = connectTimeoutMs;
            final int readT = readTimeoutMs;
            futures.add(exec.submit(new Callable<ProbeOutcome>() {
                public ProbeOutcome call() {
                    try {
                        return ProbeOutcome.ok(prober.probe(e, hostname, port, connT, readT));
                    } catch (EdgeProber.ProbeRateLimitedException rle) {
                        return ProbeOutcome.rateLimited(e.name, rle.clientEdgeMs);
                    } catch (EdgeProber.ProbePartialException ppe) {
                        return ProbeOutcome.partial(e.name, ppe.clientEdgeMs);
                    } catch (EdgeProber.ProbeUnknownHostException uhe) {
                        return ProbeOutcome.unknownHost(e.name);
                    } catch (IOException ioe) {
                        return ProbeOutcome.failed(e.name, describe(ioe));
                    } catch (Throwable t) {
                        return ProbeOutcome.failed(e.name, describe(t));
                    }
                }
            }));
        }
        // No more tasks are accepted; the queued probes still run, and the threads end once they
        // are done.
        exec.shutdown();
        long extraMs = (long) Math.max(0, probeSamples - 1) * Math.min(connectTimeoutMs, 500);
        long httpMs = 2L * ((long) connectTimeoutMs + readTimeoutMs)
                + 150L + Math.min(connectTimeoutMs, 500);
        long waves = (total + poolSize - 1) / poolSize;
        long budgetMs = Math.max(waves * (extraMs + httpMs + 400L), 1500L);
        long endNs = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMs);
        List<ProbeOutcome> results = new ArrayList<>(total);
        // Futures are awaited in snapshot order against the shared deadline. Once it has passed,
        // get(0) succeeds only for tasks that already finished.
        for (int i = 0; i < total; i++) {
            EdgeInfo e = snapshot.get(i);
            try {
                long leftMs = TimeUnit.NANOSECONDS.toMillis(endNs - System.nanoTime());
                if (leftMs < 0) {
                    leftMs = 0;
                }
                ProbeOutcome r = futures.get(i).get(leftMs, TimeUnit.MILLISECONDS);
                if (r != null) {
                    results.add(r);
                }
            } catch (TimeoutException te) {
                results.add(ProbeOutcome.failed(e.name, "budget_exceeded"));
                futures.get(i).cancel(true);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and stops collecting, so the results list can be
                // shorter than the snapshot.
                Thread.currentThread().interrupt();
                break;
            } catch (ExecutionException ee) {
                results.add(ProbeOutcome.failed(e.name, describe(ee.getCause())));
            }
        }
        try {
            // Waits only briefly. Unfinished threads are daemon threads and do not keep the JVM
            // alive.
            exec.awaitTermination(50, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return results;
    }

    /**
     * The candidate pool is the edges in the client's country, or every edge when none match. The
     * reference edge is the lowest-latency edge in history across the whole snapshot. With known
     * coordinates, the pool edge nearest to it wins, which is the reference itself at distance 0
     * if it is in the pool. Otherwise the order is lowest history in the pool, then the first
     * same-country edge, then null.
     */
    EdgeInfo geoNearestFallback(String hostname, List<EdgeInfo> snapshot) {
        if (snapshot == null || snapshot.isEmpty()) {
            return null;
        }
        String country = clientCountry();
        List<EdgeInfo> sameCountry = new ArrayList<>();
        if (country != null && !country.isEmpty()) {
            for (EdgeInfo e : snapshot) {
                if (e.country != null && country.equalsIgnoreCase(e.country.trim())) {
                    sameCountry.add(e);
                }
            }
        }
        List<EdgeInfo> pool = sameCountry.isEmpty() ? snapshot : sameCountry;

        EdgeInfo ref = referenceEdge(snapshot);
        if (ref != null && ref.coordsKnown()) {
            EdgeInfo best = null;
            double bestDist = Double.MAX_VALUE;
            for (EdgeInfo e : pool) {
                if (!e.coordsKnown()) {
                    continue;
                }
                double d = haversineKm(ref.latitude, ref.longitude, e.latitude, e.longitude);
                if (d < bestDist) {
                    bestDist = d;
                    best = e;
                }
            }
            if (best != null) {
                LOGGER.warn("filtar-smart-routing: all probes failed for {}, geo-nearest fallback -> {} (country={}, ref={})",
                        hostname, best.name, country, ref.name);
                return best;
            }
        }

        EdgeInfo byHistory = lowestHistory(pool);
        if (byHistory != null) {
            LOGGER.warn("filtar-smart-routing: all probes failed for {}, history-nearest fallback -> {} (country={})",
                    hostname, byHistory.name, country);
            return byHistory;
        }

        if (!sameCountry.isEmpty()) {
            EdgeInfo pick = sameCountry.get(0);
            LOGGER.warn("filtar-smart-routing: all probes failed for {}, same-country fallback -> {} (country={})",
                    hostname, pick.name, country);
            return pick;
        }
        return null;
    }

    /**
     * A country from metadata wins over the configured home country. The result may be empty.
     */
    private String clientCountry() {
        String cc = discoveredClientCountry;
        if (cc != null && !cc.isEmpty()) {
            return cc;
        }
        return homeCountry;
    }

    /**
     * Scans the full snapshot, not the country pool. Ties keep the earlier edge, and null means no
     * edge has history yet.
     */
    private EdgeInfo referenceEdge(List<EdgeInfo> snapshot) {
        EdgeInfo best = null;
        long bestMs = Long.MAX_VALUE;
        for (EdgeInfo e : snapshot) {
            Long ms = bestClientEdgeMs.get(e.name);
            if (ms != null && ms < bestMs) {
                bestMs = ms;
                best = e;
            }
        }
        return best;
    }

    /**
     * Same rule as referenceEdge but limited to the pool. Edges without history are skipped.
     */
    private EdgeInfo lowestHistory(List<EdgeInfo> pool) {
        EdgeInfo best = null;
        long bestMs = Long.MAX_VALUE;
        for (EdgeInfo e : pool) {
            Long ms = bestClientEdgeMs.get(e.name);
            if (ms != null && ms < bestMs) {
                bestMs = ms;
                best = e;
            }
        }
        return best;
    }

    /**
     * Great-circle distance on a sphere of radius 6371 km. For example, one degree of latitude
     * along a meridian gives about 111.2 km.
     */
    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        final double r = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return r * c;
    }

    public void setCacheFile(File file) {
        this.cacheFile = file;
    }

    /**
     * Reads the tab-separated lines that saveCachedEdges writes: name, IP, region, country,
     * latitude, longitude and status. Short lines or unparsable coordinates are skipped one at a
     * time, but any read error drops the whole load. An empty result leaves the current edges
     * unchanged, and loaded entries still pass the online filter in replaceEdges.
     */
    public void loadCachedEdges() {
        File f = cacheFile;
        if (f == null || !f.isFile()) {
            return;
        }
        List<EdgeInfo> parsed = new ArrayList<>();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                // String.split drops trailing empty strings, so a line with an empty final field
                // has fewer than 7 parts and is skipped.
                String[] p = line.split("\t");
                if (p.length < 7) {
                    continue;
                }
                double lat;
                double lon;
                try {
                    lat = Double.parseDouble(p[4]);
                    lon = Double.parseDouble(p[5]);
                } catch (NumberFormatException nfe) {
                    continue;
                }
                parsed.add(new EdgeInfo(p[0], p[1], p[2], p[3], lat, lon, p[6]));
            }
        } catch (Throwable t) {
            return;
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Throwable ignore) {
                }
            }
        }
        if (parsed.isEmpty()) {
            return;
        }
        replaceEdges(parsed);
        directoryState = "ok=1 src=cache online=" + snapshotEdges().size();
        LOGGER.info("[FILTAR] evt=dir src=cache ok=1 online={}", snapshotEdges().size());
    }

    /**
     * Writes the full fetched list, offline edges included, over the previous file; loading
     * re-applies the online filter. Write errors are ignored.
     */
    private void saveCachedEdges(List<EdgeInfo> latest) {
        File f = cacheFile;
        if (f == null || latest == null || latest.isEmpty()) {
            return;
        }
        Writer w = null;
        try {
            w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            for (EdgeInfo e : latest) {
                w.write(e.name + "\t" + e.ip + "\t" + e.region + "\t" + e.country
                        + "\t" + e.latitude + "\t" + e.longitude + "\t" + e.status + "\n");
            }
        } catch (Throwable t) {
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Fetches, filters, saves and records the directory state, and returns true only when at least
     * one edge is online. Any failure, including one from the fetch, becomes an ok=0 state.
     * Metadata refresh runs either way, using whatever edges are held, such as ones loaded from
     * the cache file.
     */
    public boolean refreshDirectoryOnce() {
        boolean ok = false;
        long t0 = System.nanoTime();
        try {
            EdgeDirectoryClient client = new EdgeDirectoryClient(apiBaseUrl);
            List<EdgeInfo> latest = client.fetch();
            replaceEdges(latest);
            List<EdgeInfo> kept = snapshotEdges();
            StringBuilder names = new StringBuilder(96);
            for (EdgeInfo e : kept) {
                if (names.length() > 0) {
                    names.append(',');
                }
                names.append(e.name);
            }
            long ms = (System.nanoTime() - t0) / 1_000_000L;
            saveCachedEdges(latest);
            directoryState = "ok=1 total=" + latest.size() + " online=" + kept.size()
                    + " names=" + names;
            LOGGER.info("[FILTAR] evt=dir api={} ok=1 total={} online={} ms={} names={}",
                    apiBaseUrl, latest.size(), kept.size(), ms, names.toString());
            ok = kept.size() > 0;
        } catch (Throwable t) {
            long ms = (System.nanoTime() - t0) / 1_000_000L;
            directoryState = "ok=0 err=" + describe(t);
            LOGGER.warn("[FILTAR] evt=dir api={} ok=0 ms={} err={}", apiBaseUrl, ms, describe(t));
        }
        // Runs after every fetch attempt because routing needs the discovered endpoints, which
        // come from the edges themselves.
        refreshMetadata();
        return ok;
    }

    /**
     * Asks at most the first three snapshot edges. Ports and country are each taken from the first
     * edge that returns them, and the loop stops early once both are known. Lookups lowercase the
     * hostname, so only lowercase keys in the returned map can ever match.
     */
    private void refreshMetadata() {
        List<EdgeInfo> snapshot = snapshotEdges();
        if (snapshot.isEmpty()) {
            return;
        }
        EdgeMetaClient meta = new EdgeMetaClient(probePort, connectTimeoutMs, readTimeoutMs);
        boolean gotPorts = false;
        boolean gotCountry = false;
        int tried = 0;
        for (EdgeInfo e : snapshot) {
            if (gotPorts && gotCountry) {
                break;
            }
            if (tried++ >= 3) {
                break;
            }
            if (!gotPorts) {
                try {
                    Map<String, List<Integer>> ports = meta.fetchOriginPorts(e.ip);
                    discoveredEndpoints = ports;
                    discoveredPorts.clear();
                    for (Map.Entry<String, List<Integer>> origin : ports.entrySet()) {
                        // Only the first listed port becomes the default; isDiscoveredEndpoint
                        // still accepts every listed port.
                        discoveredPorts.put(origin.getKey(), origin.getValue().get(0));
                    }
                    gotPorts = true;
                } catch (Throwable ignore) {
                }
            }
            if (!gotCountry) {
                try {
                    String cc = meta.fetchClientCountry(e.ip);
                    if (cc != null && !cc.isEmpty()) {
                        discoveredClientCountry = cc;
                        gotCountry = true;
                    }
                } catch (Throwable ignore) {
                }
            }
        }
        LOGGER.info("[FILTAR] evt=meta origins={} cc={}", discoveredPorts.size(), countryOrUnknown());
    }

    /**
     * Re-probes every cached host against the current edges. The port is captured before the slow
     * probe and re-checked under the instance lock before anything is written. A port changed
     * meanwhile through the synchronized notePortInternal discards the result. On failure the pick
     * is removed only if it is still the same object, so a pick stored concurrently survives. No
     * retry block is set here.
     */
    public void rerunProbesForCachedHosts() {
        List<EdgeInfo> snapshot = snapshotEdges();
        if (snapshot.isEmpty()) {
            return;
        }
        for (String host : cachedHostnames()) {
            int port = defaultPortForHostname(host);
            HostPick before = lookupCachedPick(host);
            PickResult probed = probeAndPick(host, port, snapshot);
            EdgeInfo picked = probed.edge;
            if (picked == null && probed.anyUnreachable) {
                picked = geoNearestFallback(host, snapshot);
            }
            if (picked != null) {
                synchronized (this) {
                    if (defaultPortForHostname(host) != port) {
                        continue;
                    }
                    cachePick(host, picked);
                }
                String prev = before == null ? "none" : before.edgeName;
                if (!picked.name.equals(prev)) {
                    LOGGER.info("[FILTAR] evt=switch host={} port={} from={} to={} cand={}",
                            host, port, prev, picked.name, probed.detail);
                }
            } else {
                synchronized (this) {
                    if (defaultPortForHostname(host) != port) {
                        continue;
                    }
                    synchronized (picksLock) {
                        if (picks.get(host) == before) {
                            picks.remove(host);
                        }
                    }
                }
            }
        }
    }

    /**
     * Used for a manual probe of one host or of every cached host. It clears the retry block first
     * and caches a success, but skips the geographic fallback. On failure it leaves any existing
     * pick in place. It returns a result line and a detail line for each host.
     */
    public List<String> forceProbe(String hostname) {
        List<String> out = new ArrayList<>();
        List<EdgeInfo> snapshot = snapshotEdges();
        if (snapshot.isEmpty()) {
            out.add("directory empty: " + directoryState);
            return out;
        }
        List<String> hosts = new ArrayList<>();
        if (hostname == null || hostname.isEmpty()) {
            hosts.addAll(cachedHostnames());
        } else {
            hosts.add(hostname.toLowerCase());
        }
        if (hosts.isEmpty()) {
            out.add("no host known yet, use /filtar probe <hostname>");
            return out;
        }
        for (String host : hosts) {
            int port = defaultPortForHostname(host);
            notRoutableUntilNs.remove(host);
            PickResult probed = probeAndPick(host, port, snapshot);
            if (probed.edge != null) {
                cachePick(host, probed.edge);
                out.add(host + ":" + port + " -> " + probed.edge.name + " (" + probed.edge.ip + ")");
            } else {
                out.add(host + ":" + port + " -> none (" + probed.reason + ")");
            }
            out.add("  " + probed.detail);
        }
        return out;
    }

    /**
     * Cached lines list every stored pick with its age. No TTL or liveness check runs, so expired
     * picks can still appear.
     */
    public List<String> diagnosticsLines() {
        List<String> out = new ArrayList<>();
        out.add("version=" + (modVersion.isEmpty() ? "unknown" : modVersion)
                + " enabled=" + enabled
                + " api=" + apiBaseUrl
                + " probePort=" + probePort
                + " samples=" + probeSamples
                + " margin=" + minMarginMs + "ms"
                + " java=" + System.getProperty("java.version", "?"));
        out.add("directory: " + directoryState);
        out.add("country: " + countryOrUnknown());
        out.add("decision: " + lastDecision);
        out.add("probes: " + (lastProbeDetail.isEmpty() ? "none yet" : lastProbeDetail));
        synchronized (picksLock) {
            for (Map.Entry<String, HostPick> e : picks.entrySet()) {
                long ageSec = (System.nanoTime() - e.getValue().storedAtNs) / 1_000_000_000L;
                out.add(String.format(Locale.ROOT, "cached: %s -> %s (%s) age=%ds",
                        e.getKey(), e.getValue().edgeName, e.getValue().ip, ageSec));
            }
        }
        return out;
    }

    public void logDiagnostics() {
        for (String line : diagnosticsLines()) {
            LOGGER.info("filtar-smart-routing: {}", line);
        }
    }

    /**
     * Order of precedence: noted port, then discovered port, then a numeric suffix after the last
     * colon if it is in 1..65535, then 25565. For example, "play.host:25570" yields 25570 when
     * nothing is noted or discovered, and "a:0" yields 25565.
     */
    int defaultPortForHostname(String hostname) {
        if (hostname == null) {
            return 25565;
        }
        String host = hostname.toLowerCase();
        Integer noted = notedPorts.get(host);
        if (noted != null) {
            return noted;
        }
        Integer discovered = discoveredPorts.get(host);
        if (discovered != null) {
            return discovered;
        }
        int colon = host.lastIndexOf(':');
        if (colon >= 0) {
            try {
                int p = Integer.parseInt(host.substring(colon + 1));
                if (p > 0 && p <= 65535) {
                    return p;
                }
            } catch (NumberFormatException ignore) {
            }
        }
        return 25565;
    }

    /**
     * Spaces become underscores so that the detail and log fields stay single space-separated
     * tokens. For example, a SocketTimeoutException with the message "connect timed out" becomes
     * "SocketTimeoutException:connect_timed_out". Null gives an empty string.
     */
    static String describe(Throwable t) {
        if (t == null) {
            return "";
        }
        String msg = t.getMessage();
        if (msg == null || msg.isEmpty()) {
            return t.getClass().getSimpleName();
        }
        return t.getClass().getSimpleName() + ":" + msg.replace(' ', '_');
    }

    /**
     * anyUnreachable is true only when some probe was unreachable and none reported an unknown
     * host or a down origin. detail is this probe's own detail: the shared lastProbeDetail may
     * already hold another host's by the time the caller logs it.
     */
    static final class PickResult {
        final EdgeInfo edge;
        final boolean anyUnreachable;
        /**
         * One of ok, all_unknown_host, all_origin_down or all_unreachable.
         */
        final String reason;
        final String detail;

        PickResult(EdgeInfo edge, boolean anyUnreachable, String reason, String detail) {
            this.edge = edge;
            this.anyUnreachable = anyUnreachable;
            this.reason = reason;
            this.detail = detail;
        }
    }

    /**
     * Threads are named prefix-1, prefix-2 and so on. Each factory has its own counter, so every
     * probe pool starts again at 1. Daemon threads keep a stuck probe from holding the JVM open.
     */
    private static ThreadFactory namedDaemon(String prefix) {
        final AtomicInteger seq = new AtomicInteger(0);
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + "-" + seq.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    /**
     * An immutable cache entry. storedAtNs is a System.nanoTime value, used only for the TTL and
     * the displayed age.
     */
    static final class HostPick {
        final String edgeName;
        final String ip;
        final long storedAtNs;

        HostPick(String edgeName, String ip, long storedAtNs) {
            this.edgeName = edgeName;
            this.ip = ip;
            this.storedAtNs = storedAtNs;
        }
    }

    /**
     * A tagged result of one probe task. result is set only for OK. clientEdgeMs is -1 for
     * UNKNOWN_HOST and FAILED, and failReason is never null.
     */
    static final class ProbeOutcome {
        static final int OK = 0;
        static final int RATE_LIMITED = 1;
        static final int FAILED = 2;
        static final int UNKNOWN_HOST = 3;
        static final int PARTIAL = 4;

        final int kind;
        final ProbeResult result;
        final String edgeName;
        final long clientEdgeMs;
        final String failReason;

        private ProbeOutcome(int kind, ProbeResult result, String edgeName,
                             long clientEdgeMs, String failReason) {
            this.kind = kind;
            this.result = result;
            this.edgeName = edgeName;
            this.clientEdgeMs = clientEdgeMs;
            this.failReason = failReason;
        }

        static ProbeOutcome ok(ProbeResult r) {
            // Name and latency are copied from the ProbeResult so that the shared fields read the
            // same for every kind.
            return new ProbeOutcome(OK, r, r.edgeName, r.clientEdgeMs, "");
        }

        static ProbeOutcome rateLimited(String edgeName, long clientEdgeMs) {
            return new ProbeOutcome(RATE_LIMITED, null, edgeName, clientEdgeMs, "");
        }

        static ProbeOutcome partial(String edgeName, long clientEdgeMs) {
            return new ProbeOutcome(PARTIAL, null, edgeName, clientEdgeMs, "");
        }

        static ProbeOutcome unknownHost(String edgeName) {
            return new ProbeOutcome(UNKNOWN_HOST, null, edgeName, -1L, "");
        }

        static ProbeOutcome failed(String edgeName, String reason) {
            return new ProbeOutcome(FAILED, null, edgeName, -1L, reason == null ? "" : reason);
        }
    }
}
