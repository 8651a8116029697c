/*
 * Tests directory parsing, the classification of probe outcomes and the scoring picker. It uses
 * FakeEdge servers on separate loopback addresses that share one probe port. FiltarRouter.get()
 * returns one shared router, so each test configures it before use.
 */
package ru.alvinex.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import ru.alvinex.client.common.EdgeInfo;
import ru.alvinex.client.common.EdgePicker;
import ru.alvinex.client.common.EdgeProber;
import ru.alvinex.client.common.ProbeResult;
import ru.alvinex.universal.PatchingLoader;

public class EdgeRulesTest {

    private static EdgeInfo edge(String name, String ip) {
        // Every edge built here is online and sits at the same DE coordinates, so location cannot
        // decide a pick.
        return new EdgeInfo(name, ip, "eu", "DE", 50.0, 8.0, "online");
    }

    @Test
    public void directoryAndMetadataAreParsed() throws Exception {
        // Each fake binds its own 127.0.0.x address, so several of them can listen on this one
        // port.
        int probePort = PatchingLoader.freePort();
        int directoryPort = PatchingLoader.freePort();
        // The entries "off" (a padded OFFLINE status), "gone", "no-ip" and the bare 7 are all
        // expected to be dropped. "b", which has no status, is kept.
        new FakeEdge("127.0.0.1", directoryPort).answer("/v1/public/edges/directory", 200, "{\"edges\":["
                + "{\"name\":\"a\",\"ip\":\"127.0.0.2\",\"country\":\"DE\",\"latitude\":50.1,\"longitude\":8.7,\"status\":\"online\"},"
                + "{\"name\":\"off\",\"ip\":\"127.0.0.3\",\"status\":\" OFFLINE \"},"
                + "{\"name\":\"gone\",\"ip\":\"127.0.0.3\",\"status\":\"decommissioned\"},"
                + "{\"name\":\"no-ip\",\"status\":\"online\"}, 7, "
                + "{\"name\":\"b\",\"ip\":\"127.0.0.4\"}]}");
        // The origins include a case variant of one host, a repeated pair, port 70000 and an entry
        // without a host.
        new FakeEdge("127.0.0.2", probePort)
                .answer("/_filtar/origins", 200, "{\"origins\":[{\"host\":\"Play.Example\",\"port\":25570},"
                        + "{\"host\":\"play.example\",\"port\":25565},{\"host\":\"play.example\",\"port\":25570},"
                        + "{\"host\":\"big\",\"port\":70000},{\"port\":25565}]}")
                .answer("/_filtar/whoami", 200, "{\"country\":\" PL \"}");
        FiltarRouter router = FiltarRouter.get();
        // The arguments are enabled, directory URL, probe port, a 20 ms margin, 300/1000 ms
        // connect/read timeouts, one probe sample, no allowlist and no home country.
        router.configure(true, "http://127.0.0.1:" + directoryPort, probePort, 20, 300, 1000, 1, "", "");
        assertTrue(router.refreshDirectoryOnce());

        assertEquals("a,b", names(router));
        // Hosts are grouped lower-cased, ports in first-seen order; the first is the default.
        assertEquals(25570, router.defaultPortForHostname("play.example"));
        assertTrue(router.isDiscoveredEndpoint("PLAY.example", 25565));
        assertTrue(router.isDiscoveredEndpoint("play.example", 25570));
        // 70000 lies above the highest TCP port, 65535, so that entry is not kept.
        assertFalse(router.isDiscoveredEndpoint("big", 70000));
        // The padded " PL " from whoami comes back trimmed.
        assertEquals("PL", router.clientCountryPublic());
    }

    @Test
    public void probeOutcomesAreTold() throws Exception {
        int probePort = PatchingLoader.freePort();
        FakeEdge fake = new FakeEdge("127.0.0.2", probePort).up(25);
        // Three samples, so all three client connections must succeed for clientOkSamples to be 3.
        EdgeProber prober = new EdgeProber(probePort, 3);
        ProbeResult result = prober.probe(edge("a", "127.0.0.2"), "play.example", 25565, 500, 1000);
        assertEquals(25, result.originP95Ms);
        assertEquals(3, result.clientOkSamples);
        assertTrue(result.originUp() && result.originFresh());

        fake.answer("/_filtar/probe", 429, "{}");
        // The counter is reset so that only the 429 requests are counted: one retry makes two
        // probes before ProbeRateLimitedException.
        fake.probes.set(0);
        expect(EdgeProber.ProbeRateLimitedException.class, prober, probePort);
        assertEquals("retried once", 2, fake.probes.get());
        fake.answer("/_filtar/probe", 404, "{}");
        expect(EdgeProber.ProbeUnknownHostException.class, prober, probePort);
        // A 503 that reports the origin down is a result, not an exception; a 503 without that
        // field is a plain IOException.
        fake.answer("/_filtar/probe", 503, "{\"origin_status\":\"down\"}");
        assertTrue(prober.probe(edge("a", "127.0.0.2"), "play.example", 25565, 500, 1000).originDown());
        fake.answer("/_filtar/probe", 503, "{}");
        expect(IOException.class, prober, probePort);
        fake.stop();

        // A listener that never accepts: two connects fill its queue, the next ones time out.
        try (ServerSocket full = new ServerSocket(probePort, 1, InetAddress.getByName("127.0.0.2"))) {
            // Asks for four samples, so some connects land in the backlog and the rest time out,
            // which gives a partial failure.
            expect(EdgeProber.ProbePartialException.class, new EdgeProber(probePort, 4), probePort);
        }
        // The listener is closed, so every connect fails and the failure is the connect phase.
        expect(EdgeProber.ConnectPhaseException.class, prober, probePort);
    }

    private static void expect(Class<? extends IOException> type, EdgeProber prober, int port) {
        try {
            prober.probe(edge("a", "127.0.0.2"), "play.example", 25565, 300, 1000);
            fail("no " + type.getSimpleName());
        } catch (IOException ex) {
            // Compares exact classes, so a subclass of the expected exception fails the test.
            assertEquals(type, ex.getClass());
        }
    }

    @Test
    public void scoresAreSmoothedAndPicksHeldUnlessClearlyBetter() throws Exception {
        // The arguments are smoothing factor 0.3 and a 20 ms margin to switch picks.
        EdgePicker picker = new EdgePicker(0.3, 20);
        picker.registerEdge(edge("a", "127.0.0.2"));
        picker.registerEdge(edge("b", "127.0.0.3"));
        picker.feed("a", 100);
        picker.feed("a", 200);
        // The first sample seeds the score at 100; then 0.3×200 + 0.7×100 = 130.
        assertEquals(130.0, picker.currentEwma("a"), 1e-9);
        // 150 is above a's 130, so a stays picked.
        picker.feed("b", 150);
        assertEquals("a", picker.pick().name);
        picker.feed("b", 100);
        picker.feed("b", 100);
        // b is now 115: 15 ms better than a does not move the pick, 25 ms does.
        assertEquals("a", picker.pick().name);
        picker.feed("b", 50);
        assertEquals("b", picker.pick().name);
        picker.markFailure("b");
        assertEquals("a", picker.pick().name);
        // The first sample after a failure replaces the penalty instead of being averaged in.
        picker.feed("b", 10);
        assertEquals(10.0, picker.currentEwma("b"), 1e-9);
        assertEquals("b", picker.pick().name);
        // No edge named c is registered, so a pick limited to that name gives null.
        assertNull(picker.pick(Collections.singleton("c")));

        // Through the router: a verified edge wins over a faster one whose origin figures are not fresh.
        int probePort = PatchingLoader.freePort();
        new FakeEdge("127.0.0.2", probePort).up(200);
        // Reports the origin up but without freshness or sample figures.
        new FakeEdge("127.0.0.3", probePort).answer("/_filtar/probe", 200, "{\"origin_status\":\"up\"}");
        // The probe is rate-limited, so this edge has no usable result.
        new FakeEdge("127.0.0.4", probePort).answer("/_filtar/probe", 429, "{}");
        FiltarRouter router = FiltarRouter.get();
        // Port 1 on loopback leaves the directory out of play; the edges are given directly.
        router.configure(true, "http://127.0.0.1:1", probePort, 20, 300, 1000, 1, "", "");
        FiltarRouter.PickResult picked = router.probeAndPick("play.example", 25565, Arrays.asList(
                edge("verified", "127.0.0.2"), edge("stale", "127.0.0.3"), edge("limited", "127.0.0.4")));
        // Wins with a 200 ms origin figure because only its figures are fresh.
        assertEquals("verified", picked.edge.name);
        assertTrue(router.lastProbeDetail(), router.lastProbeDetail().matches(
                "verified=ok/c\\d+-\\d+/loss0/o200-200/s\\d+ stale=ok/c\\d+-\\d+/loss0/o\\d+-\\d+/s\\d+ limited=429/c\\d+"));
    }

    private static String names(FiltarRouter router) {
        StringBuilder out = new StringBuilder();
        // Names in snapshot order, comma-separated.
        for (EdgeInfo e : router.snapshotEdges()) out.append(out.length() > 0 ? "," : "").append(e.name);
        return out.toString();
    }
}
