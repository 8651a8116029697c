/*
 * Stand-in for the game's client (the host), not the client itself: for each "host port" line on
 * standard input it connects as the game client does, with Netty's Bootstrap.connect(InetAddress,
 * int), prints the address it is connected to, sends the handshake and prints the server's answer.
 * It uses no project class: the agent, attached in client mode, patches it and Netty.
 * Usage: GameClient, then lines such as "localhost 25565"
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Promise;

public final class GameClient {

    public static void main(String[] args) throws Exception {
        EventLoopGroup group = new NioEventLoopGroup(1);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            String[] target = line.trim().split("\\s+");
            if (target.length != 2) continue;
            final Promise<String> answer = group.next().newPromise();
            try {
                Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                        .handler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel channel) {
                                channel.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                                    private final StringBuilder received = new StringBuilder();

                                    @Override
                                    public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                        ByteBuf buffer = (ByteBuf) msg;
                                        received.append(buffer.toString(StandardCharsets.UTF_8));
                                        buffer.release();
                                    }

                                    @Override
                                    public void channelInactive(ChannelHandlerContext ctx) {
                                        answer.trySuccess(received.length() == 0
                                                ? "closed by the server" : received.toString().trim());
                                    }
                                });
                            }
                        })
                        .connect(InetAddress.getByName(target[0]), Integer.parseInt(target[1]))
                        .sync().channel();
                System.out.println("connected to " + channel.remoteAddress());
                channel.writeAndFlush(Unpooled.wrappedBuffer(
                        GameServer.handshake(target[0], Integer.parseInt(target[1]), 1)));
                System.out.println("answer: " + answer.get(10, TimeUnit.SECONDS));
                channel.close();
            } catch (Exception ex) {
                System.out.println("connect failed: " + ex);
            }
        }
        group.shutdownGracefully();
    }
}
