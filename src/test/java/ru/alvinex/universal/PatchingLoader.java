package ru.alvinex.universal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Loads the host's classes (the stand-ins, Netty and the test host) from the test class path
 * through the Patcher, as the agent does in a host; the rest, Hooks included, come from the
 * parent, so the patched code and the tests share the hooks.
 */
public final class PatchingLoader extends ClassLoader {

    private static final PatchingLoader INSTANCE = new PatchingLoader();

    private PatchingLoader() {
        super(PatchingLoader.class.getClassLoader());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("io.netty.") && !name.startsWith("standin.") && !name.startsWith("host.")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            String path = name.replace('.', '/');
            try {
                byte[] original = classBytes(path);
                if (original == null) throw new ClassNotFoundException(name);
                byte[] patched = new Patcher().transform(this, path, null, null, original);
                byte[] code = patched == null ? original : patched;
                return defineClass(name, code, 0, code.length);
            } catch (IOException ex) {
                throw new ClassNotFoundException(name, ex);
            }
        }
    }

    /** A class's bytes as they lie on the test class path, or null when it has none. */
    static byte[] classBytes(String path) throws IOException {
        try (InputStream in = PatchingLoader.class.getClassLoader().getResourceAsStream(path + ".class")) {
            if (in == null) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) bytes.write(chunk, 0, n);
            return bytes.toByteArray();
        }
    }

    /** A host class, patched. */
    public static Class<?> host(String name) throws ClassNotFoundException {
        return INSTANCE.loadClass(name);
    }

    /** Runs a patched stand-in's main on a daemon thread, as its command line would. */
    public static void start(String name, final String... args) throws Exception {
        final Class<?> main = host(name);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    main.getMethod("main", String[].class).invoke(null, (Object) args);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Waits until something listens on the address. */
    public static void awaitPort(String address, int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket(address, port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on " + address + ":" + port);
    }

    public static int freePort() throws IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static File file(String... lines) throws IOException {
        File file = File.createTempFile("filtar", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }
}
