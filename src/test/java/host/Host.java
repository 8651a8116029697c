/*
 * A fixture in a package outside the skipped prefixes. It has getChannel plus a no-argument
 * getRemoteAddress returning SocketAddress, so Patcher treats it as a connection wrapper. seen()
 * gathers one value from each patched getter, so a test can compare them with what the hooks
 * return.
 */
package host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;

/** A host-like class outside the project's packages, making the calls that the Patcher rewrites. */
public class Host {
    private final Object channel = new Object();
    private final SocketAddress opened;

    public Host(SocketAddress opened) {
        this.opened = opened;
    }

    /**
     * Together with getRemoteAddress's descriptor, this method's presence makes Patcher hook the
     * return of getRemoteAddress.
     */
    public Object getChannel() {
        return channel;
    }

    public SocketAddress getRemoteAddress() {
        return opened;
    }

    /**
     * Returns null here; the call to it in seen() is still routed through the remote hook and cast
     * back.
     */
    public InetSocketAddress remoteAddress() {
        return null;
    }

    public List<Object> seen(Socket socket) {
        return Arrays.<Object>asList(socket.getInetAddress(), socket.getPort(),
                socket.getRemoteSocketAddress(), remoteAddress(), getRemoteAddress());
    }

    public void close(Socket socket) throws IOException {
        socket.close();
    }

    public static void connect(Socket socket, SocketAddress address) throws IOException {
        // The int timeout fills one slot, so this call matches connect's two-argument form and the
        // address is swapped up to Hooks.route.
        socket.connect(address, 2000);
    }
}
