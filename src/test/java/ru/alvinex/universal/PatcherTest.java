package ru.alvinex.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

import org.junit.Test;

public class PatcherTest {

    @Test
    public void patchedHostCallsReachTheHooks() throws Exception {
        Class<?> type = PatchingLoader.host("host.Host");
        InetSocketAddress opened = new InetSocketAddress("127.0.0.5", 1000);
        Object host = type.getConstructor(SocketAddress.class).newInstance(opened);
        InetSocketAddress player = new InetSocketAddress("127.0.0.6", 2000);
        InetSocketAddress forHost = new InetSocketAddress("127.0.0.7", 3000);
        InetSocketAddress forChannel = new InetSocketAddress("127.0.0.8", 4000);
        Socket socket = new Socket();
        Hooks.registerAddress(socket, player);
        Hooks.registerAddress(host, forHost);
        Hooks.registerAddress(type.getMethod("getChannel").invoke(host), forChannel);

        assertEquals(Arrays.<Object>asList(player.getAddress(), 2000, player, forHost, forChannel),
                type.getMethod("seen", Socket.class).invoke(host, socket));
        // close() is followed by closed(), which forgets the socket's address.
        type.getMethod("close", Socket.class).invoke(host, socket);
        assertEquals(Arrays.<Object>asList(null, 0, null, forHost, forChannel),
                type.getMethod("seen", Socket.class).invoke(host, socket));

        // Left as they were: the JDK's and the project's classes, and classes with nothing to patch.
        byte[] bytes = new byte[]{1, 2, 3};
        assertNull(new Patcher().transform(null, "java/net/Socket", null, null, bytes));
        assertNull(new Patcher().transform(null, "ru/alvinex/universal/Hooks", null, null, bytes));
        assertNull(new Patcher().transform(null, "org/junit/Test", null, null, PatchingLoader.classBytes("org/junit/Test")));
    }
}
