/*
 * Builds the client settings from a line-based key=value file, and falls back to the field
 * defaults for anything missing, unreadable or out of range. load reads the file once through
 * readProperties, then passes each known key through a typed parser that clamps numbers and
 * ignores bad values. writeDefaults creates a starter file with the same keys only when none
 * exists, so calling it before load, as Hooks does, never overwrites edits already made.
 */
package ru.alvinex.client.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

import ru.alvinex.client.common.EdgeProber;

/**
 * Minimal dependency-free config parser for FILTAR client settings.
 *
 * Format:
 *   key=value
 *
 * Unknown keys ignored. Missing keys keep defaults.
 */
public final class FiltarConfig {
    // Master switch; when false the client routing stays off.
    public boolean enabled = true;

    // Control-plane base URL.
    public String apiBaseUrl = "https://api.directory.example";

    // Port used for probes.
    public int probePort = EdgeProber.DEFAULT_PROBE_PORT;

    // Refresh cadence for server directory + probes (seconds).
    public int probeIntervalSec = 60;

    // Number of probe samples per refresh.
    public int probeSamples = EdgeProber.DEFAULT_SAMPLES;

    // Minimum latency margin (ms).
    public long minMarginMs = 20L;

    // Connect timeout (ms).
    public int connectTimeoutMs = 800;

    // Read timeout (ms).
    public int readTimeoutMs = 1500;

    // Hostname allowlist regex; empty by default.
    public String hostnameAllowlistRegex = "";

    // Home country code; empty by default.
    public String homeCountry = "";


    /**
     * Set only when the file was found and read; stays false when load falls back entirely to
     * defaults.
     */
    public boolean loadedFromFile;

    private FiltarConfig() {}

    /**
     * Never returns null or throws for a bad file: a missing, unreadable or non-file path yields
     * an all-default instance. Each key is parsed on its own, so one bad value does not discard
     * the others.
     */
    public static FiltarConfig load(File cfgFile) {
        FiltarConfig out = new FiltarConfig();

        Properties p = readProperties(cfgFile);
        if (p == null) return out;

        out.loadedFromFile = true;

        out.enabled = parseBoolean(p, "enabled", out.enabled);
        out.apiBaseUrl = trimNonEmpty(p.getProperty("apiBaseUrl"), out.apiBaseUrl);
        // Numbers outside the range are clamped, not rejected: probeIntervalSec=2 becomes 5 and
        // 9999 becomes 3600, while non-numeric text keeps the default.
        out.probePort = parseInt(p, "probePort", out.probePort, 1, 65535);
        out.probeIntervalSec = parseInt(p, "probeIntervalSec", out.probeIntervalSec, 5, 3600);
        out.probeSamples = parseInt(p, "probeSamples", out.probeSamples, 1, 9);

        // Parsed as int and widened back to long; the 0..5000 range keeps the value well inside
        // int limits.
        out.minMarginMs = parseInt(p, "minMarginMs", (int) out.minMarginMs, 0, 5000);

        out.connectTimeoutMs = parseInt(p, "connectTimeoutMs", out.connectTimeoutMs, 50, 10000);
        out.readTimeoutMs = parseInt(p, "readTimeoutMs", out.readTimeoutMs, 100, 15000);
        // Unlike apiBaseUrl, an explicitly empty value is kept, so "hostnameAllowlistRegex="
        // clears the setting instead of restoring the default.
        out.hostnameAllowlistRegex = trimNullable(p.getProperty("hostnameAllowlistRegex"), out.hostnameAllowlistRegex);

        out.homeCountry = trimNullable(p.getProperty("homeCountry"), out.homeCountry);

        return out;
    }

    /**
     * Returns false for a null path or an existing file, so a file already on disk is never
     * replaced, and also for any failure while writing; true means the file was created.
     */
    public static boolean writeDefaults(File cfgFile) {
        if (cfgFile == null) return false;
        if (cfgFile.exists()) return false;

        FiltarConfig d = new FiltarConfig();
        StringBuilder sb = new StringBuilder(512);
        sb.append("enabled=").append(d.enabled).append('\n');
        sb.append("apiBaseUrl=").append(d.apiBaseUrl).append('\n');
        sb.append("probePort=").append(d.probePort).append('\n');
        sb.append("probeIntervalSec=").append(d.probeIntervalSec).append('\n');
        sb.append("probeSamples=").append(d.probeSamples).append('\n');
        sb.append("minMarginMs=").append(d.minMarginMs).append('\n');
        sb.append("connectTimeoutMs=").append(d.connectTimeoutMs).append('\n');
        sb.append("readTimeoutMs=").append(d.readTimeoutMs).append('\n');
        // The two string settings are written with empty values, which load keeps as empty because
        // they go through trimNullable.
        sb.append("hostnameAllowlistRegex=").append('\n');
        sb.append("homeCountry=").append('\n');

        OutputStream os = null;
        try {
            // Create parent directories if needed.
            File parent = cfgFile.getParentFile();
            // The mkdirs result is not checked; if it fails, opening the stream throws and the
            // method returns false.
            if (parent != null && !parent.exists()) parent.mkdirs();

            os = new FileOutputStream(cfgFile);
            os.write(sb.toString().getBytes("UTF-8"));
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (os != null) {
                try { os.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Values are taken as written after trimming, with no escape or line-continuation handling.
     * Returns null on any read error so load falls back to defaults, and a later duplicate key
     * overwrites an earlier one.
     */
    private static Properties readProperties(File cfgFile) {
        BufferedReader r = null;
        try {
            if (cfgFile == null || !cfgFile.isFile()) return null;

            r = new BufferedReader(new InputStreamReader(new FileInputStream(cfgFile), "UTF-8"));
            Properties p = new Properties();

            String line;
            while ((line = r.readLine()) != null) {
                String s = line.trim();
                if (s.isEmpty()) continue;
                // Comment lines and lone braces are skipped, so simple sectioned or braced layouts
                // can be read line by line.
                if (s.startsWith("#") || s.startsWith("//")) continue;
                if (s.equals("{") || s.equals("}")) continue;

                int eq = s.indexOf('=');
                // Skips lines with no '=' and lines whose key would be empty, such as "=5".
                if (eq <= 0) continue;

                String key = s.substring(0, eq).trim();
                String value = s.substring(eq + 1).trim();

                int colon = key.indexOf(':');
                // A one-character prefix followed by a colon is dropped, so "B:enabled" is read as
                // "enabled".
                if (colon == 1) key = key.substring(2).trim();

                int dot = key.lastIndexOf('.');
                // Only the part after the last dot is kept, so "client.routing.probePort" matches
                // "probePort"; two sections holding the same short key therefore overwrite each
                // other.
                if (dot >= 0) key = key.substring(dot + 1).trim();

                if (key.isEmpty()) continue;
                p.setProperty(key, value);
            }

            return p;
        } catch (Throwable t) {
            return null;
        } finally {
            if (r != null) {
                try { r.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Accepts true/1/yes/on and false/0/no/off in any case; any other text keeps the default
     * instead of counting as false.
     */
    private static boolean parseBoolean(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        if (v == null) return def;
        String s = v.trim().toLowerCase();
        if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) return true;
        if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off")) return false;
        return def;
    }

    private static int parseInt(Properties p, String key, int def, int min, int max) {
        String v = p.getProperty(key);
        if (v == null) return def;
        try {
            int n = Integer.parseInt(v.trim());
            if (n < min) return min;
            if (n > max) return max;
            return n;
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Blank or whitespace-only values keep the default.
     */
    private static String trimNonEmpty(String v, String def) {
        if (v == null) return def;
        String s = v.trim();
        return s.isEmpty() ? def : s;
    }

    private static String trimNullable(String v, String def) {
        if (v == null) return def;
        return v.trim();
    }
}
