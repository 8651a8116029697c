/*
 * Stand-in for the game's server (the host), not the server itself: it only listens, reads the
 * first packet and answers one line with what it saw, as older (socket) and current (Netty)
 * servers read it. It uses no project class: the agent, attached in server mode, patches it.
 * Usage: GameServer <socket|netty> <address> <port>
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

/**
 * Parses the first bytes a client sends and reports them, either through a blocking ServerSocket
 * that serves one connection at a time or through a Netty pipeline. Both paths hand the stream to
 * firstPacket, which reads a VarInt length, then the handshake's packet id, a skipped VarInt, the
 * host string, an unsigned-short port and the next state. The Netty handler keeps every byte
 * received so far and re-parses from the start on each read, taking EOFException to mean the
 * packet is still incomplete. It also prints the address that Connection captured when the channel
 * was initialised.
 */
public final class GameServer {

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args[1]);
        int port = Integer.parseInt(args[2]);
        if ("netty".equals(args[0])) {
            netty(address, port);
        } else {
            socket(address, port);
        }
    }

    private static void socket(InetAddress address, int port) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, address);
        System.out.println("socket server on " + address.getHostAddress() + ":" + port);
        while (true) {
            Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException ex) {
                System.out.println("accept failed: " + ex.getMessage());
                continue;
            }
            try {
                String line = firstPacket(new DataInputStream(socket.getInputStream()))
                        + " from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
                answer(socket.getOutputStream(), line);
            } catch (IOException ex) {
                System.out.println("read failed: " + ex.getMessage());
            } finally {
                socket.close();
            }
        }
    }

    private static void netty(InetAddress address, int port) throws InterruptedException {
        Channel server = new ServerBootstrap()
                .group(new NioEventLoopGroup(1), new NioEventLoopGroup(1))
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        final Connection connection = new Connection(channel);
                        channel.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                            private final ByteArrayOutputStream received = new ByteArrayOutputStream();

                            @Override
                            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                ByteBuf buffer = (ByteBuf) msg;
                                byte[] bytes = new byte[buffer.readableBytes()];
                                buffer.readBytes(bytes);
                                buffer.release();
                                received.write(bytes, 0, bytes.length);
                                String line;
                                try {
                                    line = firstPacket(new DataInputStream(
                                            new ByteArrayInputStream(received.toByteArray())));
                                } catch (EOFException more) {
                                    return;
                                } catch (IOException ex) {
                                    line = "bad packet: " + ex.getMessage();
                                }
                                line += " from " + ctx.channel().remoteAddress()
                                        + " wrapper " + connection.getRemoteAddress();
                                System.out.println(line);
                                ctx.writeAndFlush(Unpooled.copiedBuffer(line + "\n", StandardCharsets.UTF_8))
                                        .addListener(ChannelFutureListener.CLOSE);
                            }
                        });
                    }
                })
                .bind(address, port).sync().channel();
        System.out.println("netty server on " + address.getHostAddress() + ":" + port);
        server.closeFuture().sync();
    }

    /** What a server's connection object keeps: the channel and the address read when it opened. */
    public static final class Connection {
        private final Channel channel;
        private final SocketAddress address;

        Connection(Channel channel) {
            this.channel = channel;
            this.address = channel.remoteAddress();
        }

        public Channel getChannel() {
            return channel;
        }

        public SocketAddress getRemoteAddress() {
            return address;
        }
    }

    /** Describes the first packet: the game's handshake, or a legacy first byte. */
    static String firstPacket(DataInputStream in) throws IOException {
        int first = in.readUnsignedByte();
        if (first == 0x02 || first == 0xFE) return "legacy";
        int length = first < 0x80 ? first : (first & 0x7F) | (readVarInt(in) << 7);
        byte[] packet = new byte[length];
        in.readFully(packet);
        String[] handshake = readHandshake(new DataInputStream(new ByteArrayInputStream(packet)));
        return "handshake " + handshake[0] + ":" + handshake[1] + " state=" + handshake[2];
    }

    /** Reads the handshake's body: host, port and next state; the length is read already. */
    public static String[] readHandshake(DataInputStream in) throws IOException {
        if (readVarInt(in) != 0) throw new IOException("not a handshake");
        readVarInt(in);
        byte[] host = new byte[readVarInt(in)];
        in.readFully(host);
        int port = in.readUnsignedShort();
        return new String[]{new String(host, StandardCharsets.UTF_8), String.valueOf(port),
                String.valueOf(readVarInt(in))};
    }

    /** The game's handshake packet, length first, as the client sends it. */
    public static byte[] handshake(String host, int port, int state) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeVarInt(body, 0);
        writeVarInt(body, 763);
        byte[] name = host.getBytes(StandardCharsets.UTF_8);
        writeVarInt(body, name.length);
        body.write(name);
        body.write(port >>> 8);
        body.write(port);
        writeVarInt(body, state);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        writeVarInt(packet, body.size());
        body.writeTo(packet);
        return packet.toByteArray();
    }

    public static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    private static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static void answer(OutputStream out, String line) throws IOException {
        System.out.println(line);
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
