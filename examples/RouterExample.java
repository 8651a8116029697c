/*
 * Example of the router's library calls, as a front end such as a command would make them: it
 * configures the router from a client settings file, points it at an edge cache file and loads
 * it, refreshes the directory once, forces a probe of the host given and prints the lines, then
 * the cached address for that host and the diagnostics lines.
 * Usage: RouterExample <client settings file> <edge cache file> <host>
 */
import java.io.File;
import java.net.InetAddress;

import ru.alvinex.client.runtime.FiltarConfig;
import ru.alvinex.client.runtime.FiltarRouter;

public final class RouterExample {

    public static void main(String[] args) {
        FiltarConfig cfg = FiltarConfig.load(new File(args[0]));
        FiltarRouter router = FiltarRouter.get();
        router.configure(cfg.enabled, cfg.apiBaseUrl, cfg.probePort, cfg.minMarginMs, cfg.connectTimeoutMs,
                cfg.readTimeoutMs, cfg.probeSamples, cfg.hostnameAllowlistRegex, cfg.homeCountry);
        router.setCacheFile(new File(args[1]));
        router.loadCachedEdges();
        router.refreshDirectoryOnce();
        for (String line : router.forceProbe(args[2])) {
            System.out.println(line);
        }
        InetAddress cached = FiltarRouter.cachedAddressFor(args[2]);
        System.out.println("cached address: " + (cached == null ? "none" : cached.getHostAddress()));
        for (String line : router.diagnosticsLines()) {
            System.out.println(line);
        }
    }
}
