package ru.alvinex.client.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Picks the best FILTAR edge node based on Exponentially Weighted Moving
 * Average (EWMA) of observed latency.
 *
 * How it works:
 *
 * <ul>
 *   <li>Callers report observations via {@link #feed(String, long)}.</li>
 *   <li>{@link #feed} applies an EWMA with smoothing factor {@code alpha}
 *       so a single slow outlier doesn't immediately flip the pick.</li>
 *   <li>{@link #pick()} returns the edge with the lowest EWMA. Hysteresis
 *       via {@code minMarginMs} keeps the current pick unless a candidate
 *       is meaningfully faster.</li>
 *   <li>Only registered edges that have a usable score are considered;
 *       edges without observations or marked as failed are skipped.</li>
 * </ul>
 *
 * All public methods are {@code synchronized}.
 */
public final class EdgePicker {
    /** Default smoothing factor. */
    private static final double DEFAULT_ALPHA = 0.3;

    /**
     * Minimum improvement (in milliseconds) required for a candidate to
     * take over from the current pick.
     */
    private static final long DEFAULT_MIN_MARGIN_MS = 20;

    private final double alpha;
    private final long minMarginMs;

    /**
     * Scores are keyed by edge name and may exist for names never registered; pick ignores those.
     */
    private final Map<String, Double> ewma = new HashMap<>();
    private final Map<String, EdgeInfo> edges = new LinkedHashMap<>();

    /**
     * The hysteresis anchor; it stays null until the first successful pick.
     */
    private String currentPick;

    public EdgePicker() {
        this(DEFAULT_ALPHA, DEFAULT_MIN_MARGIN_MS);
    }

    public EdgePicker(double alpha, long minMarginMs) {
        this.alpha = alpha;
        this.minMarginMs = minMarginMs;
    }

    /** Registers (or replaces) an edge in the candidate set. */
    public synchronized void registerEdge(EdgeInfo edge) {
        if (edge == null || edge.name == null || edge.name.isEmpty()) return;
        // Replacing an edge keeps its existing score, because scores live in a separate map.
        edges.put(edge.name, edge);
    }

    /**
     * Folds one observation into the EWMA for {@code edgeName}. If there
     * is no previous score, or it is a failure penalty, the observation
     * replaces it.
     */
    public synchronized void feed(String edgeName, long totalMs) {
        if (edgeName == null || edgeName.isEmpty()) return;

        Double prev = ewma.get(edgeName);
        double next;
        if (prev == null || needsReseed(prev)) {
            // The first sample, or the first after a failure, replaces the score outright so the
            // penalty is not averaged in.
            next = totalMs;
        } else {
            // Example with alpha 0.3: prev 100 and sample 200 give 0.3*200 + 0.7*100 = 130 ms.
            next = alpha * totalMs + (1.0 - alpha) * prev;
        }
        ewma.put(edgeName, next);
    }

    /**
     * Penalises {@code edgeName} after a connection failure. The score is
     * set to {@link #FAILURE_PENALTY_MS}, which excludes the edge from
     * picking until a successful {@link #feed(String, long)} replaces it.
     */
    public synchronized void markFailure(String edgeName) {
        if (edgeName == null || edgeName.isEmpty()) return;
        ewma.put(edgeName, FAILURE_PENALTY_MS);
    }

    /** Score assigned by {@link #markFailure(String)}. */
    public static final double FAILURE_PENALTY_MS = 100_000.0;

    /**
     * Treats infinite, NaN and failure-penalty scores as unusable; the
     * next observation replaces them instead of being blended in.
     */
    private static boolean needsReseed(double v) {
        // Any score at or above 100000 ms is unusable, including a genuine observation that large,
        // which is then excluded from picking.
        return Double.isInfinite(v) || Double.isNaN(v) || v >= FAILURE_PENALTY_MS;
    }

    /**
     * Drops EWMA records (and the edge ref) for any name not in
     * {@code liveNames}. The current pick is also reset if it falls
     * outside the live set.
     */
    public synchronized void retainEdges(Set<String> liveNames) {
        if (liveNames == null) return;
        Iterator<String> it = ewma.keySet().iterator();
        while (it.hasNext()) {
            // Removal goes through the iterator so the map is not modified mid-iteration, which
            // would throw ConcurrentModificationException.
            if (!liveNames.contains(it.next())) {
                it.remove();
            }
        }
        Iterator<String> et = edges.keySet().iterator();
        while (et.hasNext()) {
            if (!liveNames.contains(et.next())) {
                et.remove();
            }
        }
        if (currentPick != null && !liveNames.contains(currentPick)) {
            currentPick = null;
        }
    }

    /**
     * Returns the currently-best edge (score-wise) or {@code null} if no
     * registered edge has a usable score. Applies {@link #minMarginMs}
     * hysteresis against the previously picked edge.
     */
    public synchronized EdgeInfo pick() {
        return pick(null);
    }

    /**
     * Same as {@link #pick()} but constrains the candidate set to
     * {@code eligible}.
     *
     * <p>Pass {@code null} (or use {@link #pick()}) to consider every
     * registered edge.
     */
    public synchronized EdgeInfo pick(Set<String> eligible) {
        String bestName = null;
        double bestVal = Double.POSITIVE_INFINITY;

        for (Map.Entry<String, Double> e : ewma.entrySet()) {
            if (!edges.containsKey(e.getKey())) continue;
            if (eligible != null && !eligible.contains(e.getKey())) continue;
            double v = e.getValue();
            if (needsReseed(v)) continue;
            // Strict < means ties go to whichever name HashMap iteration reaches first, and that
            // order is unspecified.
            if (v < bestVal) {
                bestVal = v;
                bestName = e.getKey();
            }
        }

        if (bestName == null) {
            return null;
        }

        // With no previous pick, or one outside the eligible set, the best edge is taken without
        // hysteresis. A constrained pick therefore also moves the anchor.
        if (currentPick == null
                || (eligible != null && !eligible.contains(currentPick))) {
            currentPick = bestName;
            return edges.get(currentPick);
        }

        if (bestName.equals(currentPick)) {
            return edges.get(currentPick);
        }

        Double curEwma = ewma.get(currentPick);
        // If the current pick lost its score, through retainEdges or a failure penalty, switch
        // immediately instead of comparing margins.
        if (curEwma == null || needsReseed(curEwma)) {
            currentPick = bestName;
            return edges.get(currentPick);
        }

        // Example with a 20 ms margin: current 150 and best 135 (15 ms better) keeps the current
        // pick; a best of 125 (25 ms better) switches.
        if (curEwma - bestVal >= minMarginMs) {
            currentPick = bestName;
        }
        return edges.get(currentPick);
    }

    public synchronized String currentPickName() {
        return currentPick;
    }

    /** Returns the EWMA currently associated with {@code edgeName}, or null. */
    public synchronized Double currentEwma(String edgeName) {
        return ewma.get(edgeName);
    }

    /** Resets all scoring state and drops the registered edges. */
    public synchronized void reset() {
        ewma.clear();
        edges.clear();
        currentPick = null;
    }
}
