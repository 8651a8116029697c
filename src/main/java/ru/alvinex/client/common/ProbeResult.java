package ru.alvinex.client.common;

/** Immutable result of a single edge probe. */
public final class ProbeResult {
    public final String edgeName;
    public final long clientEdgeMs;       // client -> edge TCP handshake RTT (best of the samples)
    public final long clientEdgeWorstMs;  // worst-case client -> edge RTT over the same samples
    public final int clientOkSamples;     // successful connect samples
    public final int clientTotalSamples;  // total connect samples attempted
    public final long originRttMs;        // edge -> origin reach time
    public final long originP95Ms;        // edge -> origin p95 reach time (edge-side)
    public final String originStatus;     // e.g. "up" | "degraded" | "down"
    public final long freshnessMs;        // age of the origin measurement on the edge
    public final int sampleCount;         // reach samples the edge holds
    public final long totalMs;            // clientEdgeMs + originRttMs

    public ProbeResult(String edgeName, long clientEdgeMs, long originRttMs,
                        String originStatus, long freshnessMs, int sampleCount) {
        // Single-sample form: worst equals best, ok and total are both 1, and p95 equals the RTT.
        this(edgeName, clientEdgeMs, clientEdgeMs, 1, 1, originRttMs, originRttMs,
                originStatus, freshnessMs, sampleCount);
    }

    /** Full constructor with client->edge sample stats and the origin p95 reach time. */
    public ProbeResult(String edgeName, long clientEdgeMs, long clientEdgeWorstMs,
                        int clientOkSamples, int clientTotalSamples,
                        long originRttMs, long originP95Ms,
                        String originStatus, long freshnessMs, int sampleCount) {
        this.edgeName = edgeName;
        this.clientEdgeMs = clientEdgeMs;
        // Worst is raised to at least best, so clientJitterMs() is never negative.
        this.clientEdgeWorstMs = clientEdgeWorstMs < clientEdgeMs ? clientEdgeMs : clientEdgeWorstMs;
        this.clientOkSamples = clientOkSamples;
        // Total is raised to at least ok, so clientLostSamples() is never negative.
        this.clientTotalSamples = clientTotalSamples < clientOkSamples ? clientOkSamples : clientTotalSamples;
        this.originRttMs = originRttMs;
        // p95 is raised to at least the RTT, so an edge reporting p95 below the mean cannot make
        // it look faster.
        this.originP95Ms = originP95Ms < originRttMs ? originRttMs : originP95Ms;
        this.originStatus = originStatus;
        this.freshnessMs = freshnessMs;
        this.sampleCount = sampleCount;
        // Not overflow-guarded; EdgeProber's Long.MAX_VALUE / 4 default for a missing RTT keeps
        // this sum in range.
        this.totalMs = clientEdgeMs + originRttMs;
    }

    /**
     * Matching ignores case. A null, empty or unknown status makes all three checks false.
     */
    public boolean originUp() { return "up".equalsIgnoreCase(originStatus); }
    public boolean originDegraded() { return "degraded".equalsIgnoreCase(originStatus); }
    public boolean originDown() { return "down".equalsIgnoreCase(originStatus); }
    /**
     * Both conditions must hold: a negative freshness or zero samples counts as stale.
     */
    public boolean originFresh() { return freshnessMs >= 0 && sampleCount > 0; }

    /** Client->edge connect samples that failed. */
    public int clientLostSamples() { return clientTotalSamples - clientOkSamples; }

    /** Worst-minus-best client->edge jitter (ms). */
    public long clientJitterMs() { return clientEdgeWorstMs - clientEdgeMs; }

    @Override
    public String toString() {
        return "ProbeResult{edge=" + edgeName + ", clientEdgeMs=" + clientEdgeMs
                + ", clientEdgeWorstMs=" + clientEdgeWorstMs + ", clientOkSamples=" + clientOkSamples
                + "/" + clientTotalSamples
                + ", originRttMs=" + originRttMs + ", originP95Ms=" + originP95Ms
                + ", originStatus=" + originStatus + ", freshnessMs=" + freshnessMs
                + ", sampleCount=" + sampleCount + ", totalMs=" + totalMs + "}";
    }
}
