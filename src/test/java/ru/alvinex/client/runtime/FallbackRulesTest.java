/*
 * Starts one directory and two fake edges once for the whole class. Every test then reconfigures
 * the shared router, with home country PL, before acting. Each test checks which fallback, skip or
 * off path was taken through the text of lastDecision().
 */
package ru.alvinex.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.alvinex.client.common.EdgeInfo;
import ru.alvinex.universal.Hooks;
import ru.alvinex.universal.PatchingLoader;

/** When no probe gives a usable edge, and when routing is not wanted. */
public class FallbackRulesTest {

    private static final String EDGES = "/v1/public/edges/directory";
    private static int probePort, directoryPort;
    /**
     * These are shared by all tests; the first test stops berlin and warsaw.
     */
    private static FakeEdge directory, berlin, warsaw;
    private static List<EdgeInfo> geoEdges;

    @BeforeClass
    public static void startEdges() throws IOException {
        probePort = PatchingLoader.freePort();
        directoryPort = PatchingLoader.freePort();
        directory = new FakeEdge("127.0.0.1", directoryPort).answer(EDGES, 200, "{\"edges\":["
                + "{\"name\":\"berlin\",\"ip\":\"127.0.0.2\",\"country\":\"DE\",\"latitude\":52.5,\"longitude\":13.4},"
                + "{\"name\":\"warsaw\",\"ip\":\"127.0.0.3\",\"country\":\"PL\",\"latitude\":52.2,\"longitude\":21.0},"
                + "{\"name\":\"newyork\",\"ip\":\"127.0.0.4\",\"country\":\"PL\",\"latitude\":40.7,\"longitude\":-74.0}]}");
        String origins = "{\"origins\":[{\"host\":\"geo.example\",\"port\":25565},"
                + "{\"host\":\"unknown.example\",\"port\":25565},{\"host\":\"plain.example\",\"port\":25565}]}";
        // berlin answers probes with p95 10, while warsaw answers every probe with 404.
        berlin = new FakeEdge("127.0.0.2", probePort).answer("/_filtar/origins", 200, origins).up(10);
        warsaw = new FakeEdge("127.0.0.3", probePort).answer("/_filtar/origins", 200, origins)
                .answer("/_filtar/probe", 404, "{}");
        configure(true, "");
        FiltarRouter.get().refreshDirectoryOnce();
        // The parsed edges are kept so tests can restore them with replaceEdges after other tests
        // change the directory.
        geoEdges = FiltarRouter.get().snapshotEdges();
    }

    private static void configure(boolean enabled, String allowlist) {
        FiltarRouter.get().configure(enabled, "http://127.0.0.1:" + directoryPort, probePort, 20, 300, 1000, 1,
                allowlist, "PL");
    }

    @Test
    public void unreachableEdgesFallBackToGeoNearestThenHistoryThenSameCountry() throws Exception {
        FiltarRouter router = FiltarRouter.get();
        // Only berlin answers: its client-edge time becomes the history that stands in for the
        // client's location.
        configure(true, "");
        // Puts back the edges loaded at class start.
        router.replaceEdges(geoEdges);
        // berlin succeeds, warsaw reports an unknown host and newyork is unreachable.
        router.probeAndPick("geo.example", 25565, geoEdges);
        berlin.stop();
        warsaw.stop();
        // Both are stopped, so no probe succeeds; the pick falls back to warsaw, source geo, and
        // is also stored as the cached address.
        assertEquals("127.0.0.3", FiltarRouter.pickedAddressFor("geo.example").getHostAddress());
        assertTrue(router.lastDecision(), router.lastDecision().endsWith("edge=warsaw ip=127.0.0.3 src=geo"));
        assertEquals("127.0.0.3", FiltarRouter.cachedAddressFor("geo.example").getHostAddress());

        EdgeInfo berlinNoCoords = new EdgeInfo("berlin", "127.0.0.2", "eu", "PL", 0, 0, "online");
        EdgeInfo lodz = new EdgeInfo("lodz", "127.0.0.5", "eu", "PL", 0, 0, "online");
        EdgeInfo paris = new EdgeInfo("paris", "127.0.0.6", "eu", "FR", 0, 0, "online");
        // Neither edge has coordinates and both are in PL. berlin has probe history, which puts it
        // ahead of lodz.
        assertEquals("berlin", router.geoNearestFallback("h", Arrays.asList(lodz, berlinNoCoords)).name);
        // Without history or coordinates, the edge in the home country PL beats FR.
        assertEquals("lodz", router.geoNearestFallback("h", Arrays.asList(paris, lodz)).name);
        // A lone edge outside the home country with no coordinates or history gives no fallback.
        assertNull(router.geoNearestFallback("h", Arrays.asList(paris)));
    }

    @Test
    public void unknownHostIsLeftAloneAndNotProbedAgainForFiveSeconds() throws Exception {
        FiltarRouter router = FiltarRouter.get();
        configure(true, "");
        // On its own loopback address, it answers every probe with 404.
        FakeEdge edge = new FakeEdge("127.0.0.7", probePort).answer("/_filtar/probe", 404, "{}");
        router.replaceEdges(Arrays.asList(new EdgeInfo("seven", "127.0.0.7", "eu", "PL", 1, 1, "online")));
        // The only edge does not know the host, so null leaves the connection unrouted.
        assertNull(router.resolveForHostname("unknown.example"));
        assertTrue(router.lastDecision(), router.lastDecision().contains("fallback: all_unknown_host"));
        // Asked again straight away, the router uses the earlier verdict, so the probe count stays
        // 1.
        assertNull(router.resolveForHostname("unknown.example"));
        assertEquals(1, edge.probes.get());
        edge.stop();
    }

    @Test
    public void emptyDirectoryAllowlistAndDisabledLeaveConnectionsAsTheyWere() throws Exception {
        FiltarRouter router = FiltarRouter.get();
        // Only hostnames matching lobby\..* are routed, so plain.example is skipped.
        configure(true, "lobby\\..*");
        assertNull(router.resolveForHostname("plain.example"));
        assertTrue(router.lastDecision().endsWith("skip: hostname rejected by allowlist regex"));

        configure(true, "");
        directory.answer(EDGES, 200, "{\"edges\":[]}");
        // An empty but successful directory gives the "ok=1 total=0" fallback.
        router.refreshDirectoryOnce();
        assertNull(router.resolveForHostname("plain.example"));
        assertTrue(router.lastDecision(), router.lastDecision().contains("fallback: edge directory empty: ok=1 total=0"));

        // Client mode with enabled=false turns routing off through the same settings path the
        // agent uses.
        Hooks.initialize("client", PatchingLoader.file("enabled=false", "apiBaseUrl=http://127.0.0.1:" + directoryPort,
                "probePort=" + probePort).getPath());
        SocketAddress endpoint = new InetSocketAddress("plain.example", 25565);
        // Routing is off, so the very same address object comes back.
        assertSame(endpoint, Hooks.route(endpoint));
        assertNull(router.resolveForHostname("plain.example"));
        assertTrue(router.lastDecision().endsWith("off: smart routing disabled in config"));
    }
}
