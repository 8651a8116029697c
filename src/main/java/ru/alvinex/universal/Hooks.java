/*
 * Holds the static entry points that patched networking code calls on both sides of a connection.
 * On the client, initialize configures the router and starts a periodic refresh, and route swaps a
 * discovered endpoint's address for the one the router picks. On the server, accepted (plain
 * sockets) and install (Netty pipelines) read a Preface from connections on protected listeners
 * and record the real peer address in ADDRESSES and any bytes to replay in STREAMS. The remote,
 * remoteIP, remotePort and stream hooks return those recorded values in place of the originals
 * until closed drops them. route, accepted and install pass connections through unchanged until
 * initialize has set client or server.
 */
package ru.alvinex.universal;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import ru.alvinex.client.runtime.FiltarConfig;
import ru.alvinex.client.runtime.FiltarRouter;

/** Static hooks called from patched networking code. */
public final class Hooks {

    /**
     * Set only in server mode; while it is null, accepted and install leave every connection
     * untouched.
     */
    private static volatile ServerConfig server;
    /**
     * True only after client mode has loaded a config with enabled set.
     */
    private static volatile boolean client;
    /**
     * Keys are held weakly, by socket or Netty channel, so entries for abandoned connections can
     * be collected; the synchronized wrapper guards concurrent access from the hooks.
     */
    private static final Map<Object, SocketAddress> ADDRESSES =
            Collections.synchronizedMap(new WeakHashMap<Object, SocketAddress>());
    private static final Map<Socket, InputStream> STREAMS =
            Collections.synchronizedMap(new WeakHashMap<Socket, InputStream>());
    /**
     * Marks a thread that is already inside the router, so connections the router itself opens
     * pass through route unchanged instead of being routed again.
     */
    private static final ThreadLocal<Boolean> ROUTING = new ThreadLocal<Boolean>();

    private Hooks() {}

    /**
     * Any mode other than server or client, including null, throws IOException.
     */
    public static void initialize(String mode, String path) throws IOException {
        if ("server".equals(mode)) {
            server = ServerConfig.load(new File(path));
        } else if ("client".equals(mode)) {
            File file = new File(path);
            // Creates the file only if it is absent, and load then reads it back, so a first run
            // uses exactly the written defaults.
            FiltarConfig.writeDefaults(file);
            FiltarConfig cfg = FiltarConfig.load(file);
            final FiltarRouter router = FiltarRouter.get();
            router.setModVersion("0.4.0");
            router.configure(
                    cfg.enabled,
                    cfg.apiBaseUrl,
                    cfg.probePort,
                    cfg.minMarginMs,
                    cfg.connectTimeoutMs,
                    cfg.readTimeoutMs,
                    cfg.probeSamples,
                    cfg.hostnameAllowlistRegex,
                    cfg.homeCountry
            );
            // When routing is disabled, client stays false and no refresh thread starts, so route
            // returns every address unchanged.
            if (cfg.enabled) {
                client = true;
                ScheduledExecutorService worker =
                        Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                            @Override
                            public Thread newThread(Runnable task) {
                                Thread thread = new Thread(task, "filtar-routing-refresh");
                                // Daemon, so the refresh thread does not keep the JVM alive.
                                thread.setDaemon(true);
                                return thread;
                            }
                        });
                // The first run starts at once, and each later run waits at least 5 seconds after
                // the previous one ends.
                worker.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        // Flagged for the same reason as in route: lookups and probes made here
                        // must not be rerouted.
                        ROUTING.set(Boolean.TRUE);
                        // A RuntimeException is caught and logged because an exception escaping a
                        // scheduleWithFixedDelay task would suppress every later run.
                        try {
                            router.refreshDirectoryOnce();
                            router.rerunProbesForCachedHosts();
                        } catch (RuntimeException ex) {
                            System.err.println("[FILTAR] routing refresh failed");
                        } finally {
                            ROUTING.remove();
                        }
                    }
                }, 0L, Math.max(5, cfg.probeIntervalSec), TimeUnit.SECONDS);
            }
        } else {
            throw new IOException("FILTAR: mode must be server or client");
        }
    }

    /** Routes discovered endpoints to the address picked by the router, keeping the host name. */
    public static SocketAddress route(SocketAddress original) {
        // Only client mode, a thread that is not already routing and an InetSocketAddress can be
        // routed; anything else is returned as given.
        if (!client || Boolean.TRUE.equals(ROUTING.get()) || !(original instanceof InetSocketAddress)) {
            return original;
        }
        InetSocketAddress endpoint = (InetSocketAddress) original;
        if (!FiltarRouter.get().isDiscoveredEndpoint(endpoint.getHostString(), endpoint.getPort())) {
            return original;
        }
        ROUTING.set(Boolean.TRUE);
        // A null pick or any exception falls back to the original address, so a routing error does
        // not stop the connection attempt.
        try {
            InetAddress picked = FiltarRouter.get().resolveEndpoint(
                    endpoint.getHostString(), endpoint.getPort());
            if (picked == null) return original;
            // Joins the original host name with the picked IP bytes, so the connection goes to the
            // picked address while getHostString still reports the name.
            InetAddress named = InetAddress.getByAddress(endpoint.getHostString(), picked.getAddress());
            return new InetSocketAddress(named, endpoint.getPort());
        } catch (Exception ex) {
            System.err.println("[FILTAR] routing unavailable; using original endpoint");
            return original;
        } finally {
            ROUTING.remove();
        }
    }

    public static SocketAddress remote(Object connection, SocketAddress original) {
        SocketAddress real = ADDRESSES.get(connection);
        return real == null ? original : real;
    }

    /**
     * For connection objects with a public getChannel method; the address is looked up under that
     * channel, which is the key the Netty handler registers. A reflection failure throws instead
     * of returning the original.
     */
    public static SocketAddress proxyRemote(Object connection, SocketAddress original) {
        try {
            Object channel = connection.getClass().getMethod("getChannel").invoke(connection);
            return remote(channel, original);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("FILTAR: proxy channel unavailable", ex);
        }
    }

    public static InetAddress remoteIP(Socket socket, InetAddress original) {
        SocketAddress address = ADDRESSES.get(socket);
        return address instanceof InetSocketAddress ? ((InetSocketAddress) address).getAddress() : original;
    }

    public static int remotePort(Socket socket, int original) {
        SocketAddress address = ADDRESSES.get(socket);
        return address instanceof InetSocketAddress ? ((InetSocketAddress) address).getPort() : original;
    }

    /**
     * Returns the replay stream that accepted built, which yields preface.forwarded before the
     * rest of the socket's data.
     */
    public static InputStream stream(Socket socket, InputStream original) {
        InputStream stream = STREAMS.get(socket);
        return stream == null ? original : stream;
    }

    /** Reads and checks the preface on sockets accepted by a protected listener. */
    public static Socket accepted(Socket socket) throws IOException {
        ServerConfig config = server;
        // Sockets from unprotected listeners, and every socket when not in server mode, are
        // returned untouched.
        if (config == null || !config.protects(socket.getLocalSocketAddress())) return socket;
        // The caller's timeout is saved and restored after the handshake, since the loop below
        // overwrites it.
        int timeout = socket.getSoTimeout();
        try {
            if (!config.trusts(socket.getRemoteSocketAddress())) {
                throw new IOException("FILTAR: untrusted proxy");
            }
            socket.setSoTimeout(config.timeoutMillis);
            InputStream raw = socket.getInputStream();
            Preface preface = new Preface(config);
            long deadline = System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(config.timeoutMillis);
            byte[] chunk = new byte[1024];
            while (true) {
                // The whole handshake shares one deadline: with timeoutMillis 3000 and 2000 ms
                // already spent, the next read may block for only about 1000 ms.
                long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (remaining <= 0) throw new SocketTimeoutException("FILTAR: handshake timeout");
                // At least 1 ms, because a socket timeout of 0 would make the read wait forever.
                socket.setSoTimeout((int) Math.max(1L, remaining));
                int count = raw.read(chunk);
                if (count < 0) throw new EOFException("FILTAR: incomplete handshake");
                // Copies only the bytes actually read, so feed never sees stale data left from an
                // earlier, longer chunk.
                if (preface.feed(Arrays.copyOf(chunk, count))) break;
            }
            // preface.forwarded is replayed ahead of the raw stream, so bytes taken in while
            // reading the handshake still reach the application through stream().
            STREAMS.put(socket, new SequenceInputStream(
                    new ByteArrayInputStream(preface.forwarded), raw));
            ADDRESSES.put(socket, preface.realAddress);
            socket.setSoTimeout(timeout);
            return socket;
        } catch (IOException ex) {
            // An untrusted peer, a timeout, an early EOF or any other IOException closes the
            // socket before rethrowing, so a half-read connection is not handed on.
            socket.close();
            throw ex;
        }
    }

    /**
     * Drops both recorded values for a socket or channel; the Netty handler also calls it when a
     * channel goes inactive or is unregistered.
     */
    public static void closed(Object socket) {
        ADDRESSES.remove(socket);
        STREAMS.remove(socket);
    }

    public static void registerAddress(Object channel, InetSocketAddress address) {
        ADDRESSES.put(channel, address);
    }

    /** Installs the preface handler on protected Netty channels. */
    public static void install(Object pipeline) {
        // Does nothing outside server mode; reflection or Netty failures reach the caller as
        // IllegalStateException.
        ServerConfig config = server;
        if (config == null) return;
        try {
            NettySupport.install(pipeline, config);
        } catch (Exception ex) {
            throw new IllegalStateException("FILTAR: cannot install protected channel handler", ex);
        }
    }
}
