package ru.alvinex.universal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Parses a connection preface without losing bytes already buffered. */
public final class Preface {
    private static final byte[] SIGNATURE = {13, 10, 13, 10, 0, 13, 10, 81, 85,
            73, 84, 10};
    public static final int LIMIT = 16 * 1024;
    private final ServerConfig config;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    public InetSocketAddress realAddress;
    public byte[] forwarded;
    private int proxyEnd;
    private boolean proxyChecked;

    public Preface(ServerConfig config) { this.config = config; }

    public boolean feed(byte[] bytes) throws IOException {
        if (forwarded != null)
            throw new IOException("FILTAR: preface already completed");
        if (bytes.length > LIMIT - pending.size()) {
            int first = LIMIT - pending.size();
            if (!feed(Arrays.copyOf(bytes, first)))
                throw new IOException("FILTAR: preface too large");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(forwarded);
            out.write(bytes, first, bytes.length - first);
            forwarded = out.toByteArray();
            return true;
        }
        pending.write(bytes);
        byte[] data = pending.toByteArray();
        if (!proxyChecked) {
            int check = Math.min(data.length, SIGNATURE.length);
            boolean proxy = true;
            for (int i = 0; i < check; i++)
                if (data[i] != SIGNATURE[i]) proxy = false;
            if (proxy) {
                if (data.length < 16) return false;
                int length = u16(data, 14);
                if (length > 512 || data[12] != 0x21)
                    throw new IOException("FILTAR: invalid PROXY header");
                if (data.length < 16 + length) return false;
                int family = data[13] & 0xFF;
                int addressLength = family == 0x11 ? 4
                        : family == 0x21 ? 16 : 0;
                if (addressLength == 0 || length < 2 * addressLength + 4)
                    throw new IOException("FILTAR: unsupported PROXY address");
                int port = u16(data, 16 + 2 * addressLength);
                if (port == 0)
                    throw new IOException("FILTAR: invalid source port");
                realAddress = new InetSocketAddress(
                        InetAddress.getByAddress(Arrays.copyOfRange(data,
                                16, 16 + addressLength)), port);
                proxyEnd = 16 + length;
            } else if (data.length == 0) return false;
            proxyChecked = true;
        }
        try {
            Cursor cursor = new Cursor(data, proxyEnd);
            if (cursor.peek() == 2) return legacy(data, cursor);
            if (cursor.peek() == 0xFE) {
                if (data.length - cursor.position < 3) return false;
                if (data[cursor.position + 1] == 1
                        && (data[cursor.position + 2] & 0xFF) == 0xFA)
                    return legacyPing(data, cursor);
            }
            int length = cursor.varInt();
            if (length < 4 || length > 8192)
                throw new IOException("FILTAR: invalid handshake length");
            int start = cursor.position;
            if (data.length - start < length) return false;
            if (cursor.varInt() != 0)
                throw new IOException("FILTAR: expected handshake");
            int protocol = cursor.varInt();
            int hostLength = cursor.varInt();
            if (hostLength < 1 || hostLength > 4096)
                throw new IOException("FILTAR: invalid hostname length");
            String host = decode(cursor.bytes(hostLength), StandardCharsets.UTF_8);
            int hostPort = cursor.unsignedShort();
            int next = cursor.varInt();
            if (cursor.position != start + length || next < 1 || next > 3)
                throw new IOException("FILTAR: invalid handshake state");
            String clean = authenticate(host);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            writeVarInt(payload, 0);
            writeVarInt(payload, protocol);
            byte[] modernHost = clean.getBytes(StandardCharsets.UTF_8);
            writeVarInt(payload, modernHost.length);
            payload.write(modernHost);
            writeShort(payload, hostPort);
            writeVarInt(payload, next);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeVarInt(out, payload.size());
            payload.writeTo(out);
            out.write(data, cursor.position, data.length - cursor.position);
            forwarded = out.toByteArray();
            return true;
        } catch (Incomplete ignored) { return false; }
    }

    private boolean legacy(byte[] data, Cursor cursor) throws IOException,
            Incomplete {
        cursor.byteValue();
        int protocol = cursor.byteValue();
        String username = cursor.legacyString(16);
        String host = cursor.legacyString(2048);
        byte[] port = cursor.bytes(4);
        String clean = authenticate(host);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(protocol); writeLegacyString(out, username);
        writeLegacyString(out, clean); out.write(port);
        out.write(data, cursor.position, data.length - cursor.position);
        forwarded = out.toByteArray();
        return true;
    }

    private boolean legacyPing(byte[] data, Cursor cursor) throws IOException,
            Incomplete {
        if (cursor.byteValue() != 0xFE || cursor.byteValue() != 1
                || cursor.byteValue() != 0xFA
                || !cursor.legacyString(16).equals("MC|PingHost"))
            throw new IOException("FILTAR: invalid legacy ping");
        int length = cursor.unsignedShort();
        int start = cursor.position;
        if (length < 7 || length > 4103)
            throw new IOException("FILTAR: invalid legacy ping length");
        if (data.length - start < length) return false;
        int protocol = cursor.byteValue();
        String host = cursor.legacyString(2048);
        byte[] port = cursor.bytes(4);
        if (cursor.position != start + length)
            throw new IOException("FILTAR: invalid legacy ping payload");
        String clean = authenticate(host);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(protocol); writeLegacyString(body, clean); body.write(port);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFE); out.write(1); out.write(0xFA);
        writeLegacyString(out, "MC|PingHost"); writeShort(out, body.size());
        body.writeTo(out);
        out.write(data, cursor.position, data.length - cursor.position);
        forwarded = out.toByteArray();
        return true;
    }

    private String authenticate(String wire) throws IOException {
        String[] parts = wire.split("\u0000", -1);
        String host, network, token;
        String suffix;
        if (parts.length >= 4 && "filtar1".equals(parts[1])) {
            host = parts[0];
            network = parts[2];
            token = parts[3];
            int suffixStart = wire.indexOf(0, wire.indexOf(0,
                    wire.indexOf(0) + 1) + 1) + 1;
            int nul = wire.indexOf(0, suffixStart);
            suffix = nul < 0 ? "" : wire.substring(nul);
            if (realAddress == null)
                throw new IOException("FILTAR: PROXY address required");
        } else {
            int nul = wire.indexOf('\u0000');
            suffix = nul < 0 ? "" : wire.substring(nul);
            String encoded = nul < 0 ? wire : wire.substring(0, nul);
            parts = encoded.split("///", -1);
            if (parts.length != 4)
                throw new IOException("FILTAR: authenticated forwarding required");
            host = parts[0];
            network = parts[2];
            token = parts[3];
            int colon = parts[1].lastIndexOf(':');
            if (colon < 1)
                throw new IOException("FILTAR: invalid forwarded endpoint");
            try {
                int port = Integer.parseInt(parts[1].substring(colon + 1));
                if (port < 1 || port > 65535) throw new NumberFormatException();
                InetSocketAddress address = new InetSocketAddress(
                        ServerConfig.literal(parts[1].substring(0, colon)), port);
                if (realAddress != null && !realAddress.equals(address))
                    throw new IOException("FILTAR: forwarding address mismatch");
                realAddress = address;
            } catch (IllegalArgumentException ignored) {
                throw new IOException("FILTAR: invalid forwarded port");
            }
        }
        if (host.isEmpty() || host.length() > 255
                || !config.network.equals(network))
            throw new IOException("FILTAR: wrong network");
        verifyToken(token, network);
        return host + suffix;
    }

    private void verifyToken(String value, String network) throws IOException {
        try {
            byte[] token = Base64.getUrlDecoder().decode(value);
            if (token.length != 32) throw new IOException("FILTAR: invalid authentication");
            long timestamp = ByteBuffer.wrap(token, 8, 8).getLong();
            long now = System.currentTimeMillis();
            if (timestamp < now - config.maxAgeMillis
                    || timestamp > now + 60_000L)
                throw new IOException("FILTAR: expired authentication");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(config.secret, "HmacSHA256"));
            mac.update(token, 0, 16);
            mac.update(network.getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(Arrays.copyOf(mac.doFinal(), 16),
                    Arrays.copyOfRange(token, 16, 32)))
                throw new IOException("FILTAR: invalid authentication");
        } catch (IllegalArgumentException ignored) {
            throw new IOException("FILTAR: invalid authentication");
        } catch (GeneralSecurityException ignored) {
            throw new IOException("FILTAR: authentication unavailable");
        }
    }

    static void writeVarInt(OutputStream out, int value) throws IOException {
        do { int b = value & 0x7F; value >>>= 7;
            out.write(value == 0 ? b : b | 0x80); } while (value != 0);
    }

    static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value >>> 8); out.write(value);
    }

    static void writeLegacyString(OutputStream out, String text)
            throws IOException {
        writeShort(out, text.length());
        out.write(text.getBytes(StandardCharsets.UTF_16BE));
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private static String decode(byte[] bytes, Charset charset)
            throws IOException {
        try { return charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString(); }
        catch (CharacterCodingException ignored) {
            throw new IOException("FILTAR: invalid text encoding");
        }
    }

    private static final class Incomplete extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private static final class Cursor {
        final byte[] data; int position;
        Cursor(byte[] data, int position) { this.data = data; this.position = position; }
        int peek() throws Incomplete {
            if (position >= data.length) throw new Incomplete();
            return data[position] & 0xFF;
        }
        int byteValue() throws Incomplete { int v = peek(); position++; return v; }
        int unsignedShort() throws Incomplete {
            return (byteValue() << 8) | byteValue();
        }
        int varInt() throws Incomplete, IOException {
            int result = 0;
            for (int i = 0; i < 5; i++) {
                int b = byteValue();
                if (i == 4 && (b & 0xF0) != 0)
                    throw new IOException("FILTAR: oversized VarInt");
                result |= (b & 0x7F) << (7 * i);
                if ((b & 0x80) == 0) return result;
            }
            throw new IOException("FILTAR: oversized VarInt");
        }
        byte[] bytes(int count) throws Incomplete {
            if (data.length - position < count) throw new Incomplete();
            byte[] out = Arrays.copyOfRange(data, position, position + count);
            position += count;
            return out;
        }
        String legacyString(int maximumCharacters) throws Incomplete, IOException {
            int length = unsignedShort();
            if (length > maximumCharacters)
                throw new IOException("FILTAR: oversized legacy string");
            return decode(bytes(length * 2), StandardCharsets.UTF_16BE);
        }
    }
}
