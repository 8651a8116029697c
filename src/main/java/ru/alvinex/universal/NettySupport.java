/*
 * Adds a Netty inbound handler to accepted connections on protected listeners. It holds the
 * connection back until a Preface has been read, then records the real peer address and passes the
 * rest of the data on. Netty is reached only by reflection through Access, using the pipeline's
 * class loader, and the handler is a dynamic proxy whose invoke dispatches on the method name.
 * channelActive is withheld and reads feed the Preface. Once the Preface completes, the handler
 * fires the withheld activation, replays the forwarded bytes and removes itself, while other
 * events are forwarded unchanged.
 */
package ru.alvinex.universal;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class NettySupport implements InvocationHandler {

    private final Access api;
    private final ServerConfig config;
    private final Preface preface;
    /**
     * Set once the preface is accepted; from then on reads are no longer intercepted.
     */
    private boolean complete;
    /**
     * Records that channelActive was withheld, so it can be fired once the preface completes.
     */
    private boolean active;
    /**
     * Pending close that ends the connection if the preface does not finish within timeoutMillis.
     */
    private ScheduledFuture<?> timeout;

    private NettySupport(Access api, ServerConfig config) {
        this.api = api;
        this.config = config;
        this.preface = new Preface(config);
    }

    static void install(Object pipeline, ServerConfig config) throws Exception {
        Access api = new Access(pipeline.getClass().getClassLoader());
        Object channel = api.call(api.pipeline, pipeline, "channel");
        // Channels without a parent are listening server channels, not accepted connections, so
        // they get no handler.
        if (api.call(api.channel, channel, "parent") == null) return;
        SocketAddress local = (SocketAddress) api.call(api.channel, channel, "localAddress");
        // The lookup by name keeps a pipeline from getting a second handler, and addFirst places
        // it ahead of every other handler so it sees the raw bytes first.
        if (config.protects(local)
                && api.call(api.pipeline, pipeline, "get",
                new Class<?>[]{String.class}, "filtar-universal") == null) {
            Object handler = Proxy.newProxyInstance(api.handler.getClassLoader(),
                    new Class<?>[]{api.inbound}, new NettySupport(api, config));
            api.call(api.pipeline, pipeline, "addFirst",
                    new Class<?>[]{String.class, api.handler}, "filtar-universal", handler);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, final Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("toString")) return "FILTAR authenticated preface";
        if (name.equals("hashCode")) return System.identityHashCode(proxy);
        // Object methods are answered here instead of being forwarded as Netty events.
        if (name.equals("equals")) return proxy == args[0];
        if (name.equals("handlerAdded") || name.equals("handlerRemoved")) return null;

        final Object ctx = args[0];
        Object channel = api.call(api.context, ctx, "channel");
        // The activation event is not passed on here; later handlers first see it after a valid
        // preface.
        if (name.equals("channelActive")) {
            if (!config.trusts((SocketAddress) api.call(api.channel, channel, "remoteAddress"))) {
                api.call(api.context, ctx, "close");
                return null;
            }
            Object executor = api.call(api.context, ctx, "executor");
            // The scheduled close runs on the channel's own executor and is cancelled on success,
            // on failure, or when the channel goes inactive.
            timeout = (ScheduledFuture<?>) api.call(api.executor, executor, "schedule",
                    new Class<?>[]{Runnable.class, long.class, TimeUnit.class},
                    new Runnable() {
                        public void run() {
                            try { api.call(api.context, ctx, "close"); } catch (Exception ignored) {}
                        }
                    }, Long.valueOf(config.timeoutMillis), TimeUnit.MILLISECONDS);
            active = true;
            return null;
        }
        if (name.equals("channelRead") && !complete) {
            Object msg = args[1];
            try {
                if (!api.buffer.isInstance(msg)) throw new IOException("FILTAR: expected raw bytes");
                // Reads at most Preface.LIMIT bytes from this buffer; anything beyond that stays
                // readable in msg.
                int size = Math.min(Preface.LIMIT, ((Integer) api.call(api.buffer, msg, "readableBytes")).intValue());
                byte[] bytes = new byte[size];
                api.call(api.buffer, msg, "readBytes", new Class<?>[]{byte[].class}, bytes);
                if (preface.feed(bytes)) {
                    complete = true;
                    if (timeout != null) timeout.cancel(false);
                    Hooks.registerAddress(channel, preface.realAddress);
                    // Fired before any data, so later handlers see activation, then the forwarded
                    // bytes, then whatever is left in msg.
                    if (active) api.call(api.context, ctx, "fireChannelActive");
                    Object allocator = api.call(api.context, ctx, "alloc");
                    Object output = api.call(api.allocator, allocator, "buffer",
                            new Class<?>[]{int.class}, Integer.valueOf(preface.forwarded.length));
                    api.call(api.buffer, output, "writeBytes",
                            new Class<?>[]{byte[].class}, preface.forwarded);
                    api.call(api.context, ctx, "fireChannelRead", new Class<?>[]{Object.class}, output);
                    if (((Integer) api.call(api.buffer, msg, "readableBytes")).intValue() > 0) {
                        // Retained because the finally block releases msg once; the extra
                        // reference keeps it alive for the handler downstream.
                        api.call(api.buffer, msg, "retain");
                        api.call(api.context, ctx, "fireChannelRead", new Class<?>[]{Object.class}, msg);
                    }
                    Object pipeline = api.call(api.context, ctx, "pipeline");
                    // Once the handler is removed, later events go straight to the next handler.
                    api.call(api.pipeline, pipeline, "remove",
                            new Class<?>[]{api.handler}, proxy);
                }
            } catch (Exception ex) {
                if (timeout != null) timeout.cancel(false);
                api.call(api.context, ctx, "close");
            } finally {
                // The inbound buffer is released in every case, because this handler consumes it.
                if (api.buffer.isInstance(msg)) api.call(api.buffer, msg, "release");
            }
            return null;
        }
        if (name.equals("channelInactive") || name.equals("channelUnregistered")) {
            if (timeout != null) timeout.cancel(false);
            // Clears the recorded address; the event then falls through and is still forwarded.
            Hooks.closed(channel);
        }
        // Read-complete events are swallowed while the preface is unfinished, matching the reads
        // held back above.
        if (name.equals("channelReadComplete") && !complete) return null;
        if (name.equals("exceptionCaught")) {
            if (timeout != null) timeout.cancel(false);
            api.call(api.context, ctx, "close");
            return null;
        }
        // Forwards any other event by name: channelWritabilityChanged(ctx) becomes
        // ctx.fireChannelWritabilityChanged(), and userEventTriggered(ctx, evt) becomes
        // fireUserEventTriggered(evt), with the context dropped from both the types and the
        // arguments.
        String event = "fire" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Class<?>[] types = method.getParameterTypes();
        api.call(api.context, ctx, event, Arrays.copyOfRange(types, 1, types.length),
                Arrays.copyOfRange(args, 1, args.length));
        return null;
    }

    /**
     * Resolves the Netty types from the given loader without initializing them, so this class
     * needs no Netty imports.
     */
    private static final class Access {
        final Class<?> pipeline, channel, handler, inbound, context, buffer, allocator, executor;

        Access(ClassLoader loader) throws ClassNotFoundException {
            pipeline = Class.forName("io.netty.channel.ChannelPipeline", false, loader);
            channel = Class.forName("io.netty.channel.Channel", false, loader);
            handler = Class.forName("io.netty.channel.ChannelHandler", false, loader);
            inbound = Class.forName("io.netty.channel.ChannelInboundHandler", false, loader);
            context = Class.forName("io.netty.channel.ChannelHandlerContext", false, loader);
            buffer = Class.forName("io.netty.buffer.ByteBuf", false, loader);
            allocator = Class.forName("io.netty.buffer.ByteBufAllocator", false, loader);
            executor = Class.forName("io.netty.util.concurrent.EventExecutorGroup", false, loader);
        }

        Object call(Class<?> type, Object object, String name) throws Exception {
            return call(type, object, name, new Class<?>[0]);
        }

        Object call(Class<?> type, Object object, String name,
                    Class<?>[] types, Object... args) throws Exception {
            try {
                Method method = type.getMethod(name, types);
                // Makes a method declared in a non-public class invocable through reflection.
                if (!Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                    method.setAccessible(true);
                }
                return method.invoke(object, args);
            } catch (InvocationTargetException ex) {
                // Unwraps the target's own exception so callers see Netty's error directly;
                // throwables that are not Exceptions stay wrapped.
                Throwable cause = ex.getCause();
                if (cause instanceof Exception) throw (Exception) cause;
                throw ex;
            }
        }
    }
}
