/*
 * Reads a UTF-8 properties file into a fixed policy: a 32-byte HMAC secret, a network id, the
 * protected listen ports, the trusted proxy subnets, a handshake timeout and a maximum token age.
 * The constructor checks every field and turns parse or range failures into one IOException.
 * protects matches a socket's port against the listen ports, and trusts matches its IP against the
 * subnets.
 */
package ru.alvinex.universal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/** Loads and validates the server-side FILTAR trust policy. */
public final class ServerConfig {
    final byte[] secret;
    final String network;
    final Set<Integer> ports = new HashSet<>();
    final List<Subnet> proxies = new ArrayList<>();
    final int timeoutMillis;
    final long maxAgeMillis;

    private ServerConfig(Properties p) throws IOException {
        network = p.getProperty("network_id", "").trim();
        try {
            // URL-safe Base64 is accepted by mapping '-' and '_' to '+' and '/'. Malformed text
            // throws IllegalArgumentException, which is caught below.
            secret = Base64.getDecoder().decode(
                    p.getProperty("hmac_secret_b64", "").trim()
                            .replace('-', '+').replace('_', '/'));
            if (secret.length != 32 || network.isEmpty())
                throw new IllegalArgumentException();
            // Defaults to 25565, and duplicate ports collapse in the set.
            for (String port : p.getProperty("listen_ports", "25565").split(",")) {
                int value = Integer.parseInt(port.trim());
                if (value < 1 || value > 65535) throw new IllegalArgumentException();
                ports.add(value);
            }
            for (String value : p.getProperty("trusted_proxies", "").split(","))
                if (!value.trim().isEmpty()) proxies.add(new Subnet(value.trim()));
            timeoutMillis = Integer.parseInt(
                    p.getProperty("handshake_timeout_ms", "5000"));
            // The skew is in seconds, from 1 to 300; the default of 60 gives a maxAgeMillis of
            // 60000.
            long skew = Long.parseLong(
                    p.getProperty("max_clock_skew_seconds", "60"));
            if (timeoutMillis < 100 || timeoutMillis > 30000 || skew < 1L
                    || skew > 300L || proxies.isEmpty() || ports.isEmpty())
                throw new IllegalArgumentException();
            maxAgeMillis = skew * 1000L;
        } catch (IllegalArgumentException ignored) {
            throw new IOException("FILTAR: invalid server configuration"
                    + " (secret/network/listen_ports/trusted_proxies/timeouts)");
        }
    }

    public static ServerConfig load(File file) throws IOException {
        Properties p = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8)) { p.load(reader); }
        return new ServerConfig(p);
    }

    boolean protects(SocketAddress address) {
        return address instanceof InetSocketAddress
                && ports.contains(((InetSocketAddress) address).getPort());
    }

    boolean trusts(SocketAddress address) {
        if (!(address instanceof InetSocketAddress)) return false;
        InetAddress ip = ((InetSocketAddress) address).getAddress();
        // An unresolved socket address has no InetAddress and is never trusted.
        if (ip == null) return false;
        for (Subnet subnet : proxies)
            if (subnet.contains(ip.getAddress())) return true;
        return false;
    }

    /**
     * Only digits, hex letters, colons and dots pass. Without a colon, the value must be a dotted
     * quad, so "1.2.3" or a hostname is rejected before getByName.
     */
    static InetAddress literal(String value) throws IOException {
        if (!value.matches("[0-9a-fA-F:.]+")
                || (value.indexOf(':') < 0
                && !value.matches("[0-9]+(?:\\.[0-9]+){3}")))
            throw new IOException("FILTAR: address must be an IP literal");
        return InetAddress.getByName(value);
    }

    private static final class Subnet {
        final byte[] address; final int bits;
        Subnet(String value) throws IOException {
            String[] parts = value.split("/", -1);
            if (parts.length > 2)
                throw new IOException("FILTAR: invalid trusted proxy CIDR");
            address = ServerConfig.literal(parts[0]).getAddress();
            // Without a prefix, the subnet is a single host: 32 bits for IPv4, 128 for IPv6. A
            // prefix of /0 is rejected.
            bits = parts.length == 1 ? address.length * 8
                    : Integer.parseInt(parts[1]);
            if (bits < 1 || bits > address.length * 8)
                throw new IOException("FILTAR: invalid trusted proxy prefix");
        }
        boolean contains(byte[] candidate) {
            // An IPv4 candidate (4 bytes) never matches an IPv6 subnet (16 bytes), and the reverse
            // also holds.
            if (candidate.length != address.length) return false;
            // Bits are compared most-significant first. For /20, bytes 0 and 1 are compared whole,
            // then masks 0x80 through 0x10 of byte 2.
            for (int i = 0; i < bits; i++) {
                int mask = 1 << (7 - i % 8);
                if ((candidate[i / 8] & mask) != (address[i / 8] & mask))
                    return false;
            }
            return true;
        }
    }
}
