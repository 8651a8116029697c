package ru.alvinex.client.common;

/**
 * Single source of truth for the {@code User-Agent} string the client
 * sends in its HTTP requests. Both the probe HTTP client
 * ({@link EdgeMetaClient}) and the edge directory client
 * ({@link EdgeDirectoryClient}) identify themselves the same way.
 *
 * <p>Until something calls {@link #set(String)} the value is the literal
 * string {@code "dev"}.
 */
public final class ClientVersion {

    /**
     * volatile so a value set on one thread is seen by readers on any other thread without
     * locking.
     */
    private static volatile String version = "dev";

    private ClientVersion() {}

    /** Sets the version string. Ignored if {@code null} or empty. */
    public static void set(String v) {
        if (v != null && !v.isEmpty()) {
            version = v;
        }
    }

    /** Returns the current version string. Never {@code null}. */
    public static String get() {
        return version;
    }

    /** Builds the canonical {@code User-Agent} value used by client HTTP probes. */
    public static String userAgent() {
        // After set("1.2") this yields "filtar-smart-routing/1.2"; before any set it is
        // "filtar-smart-routing/dev".
        return "filtar-smart-routing/" + version;
    }
}
