package ru.alvinex.universal;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

/**
 * The start, attached as {@code -javaagent:universal.jar=<mode>:<path>}: sets up the mode and
 * registers the {@link Patcher}, which makes the host's networking call sites reach {@link Hooks}.
 */
public final class Agent {

    private Agent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        // Host classes may load under any class loader; from the bootstrap search they all reach
        // the same Hooks.
        File jar = new File(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        inst.appendToBootstrapClassLoaderSearch(new JarFile(jar));
        String value = args == null ? "" : args;
        int colon = value.indexOf(':');
        // A wrong mode or an invalid server file throws here and stops the JVM with its message.
        Hooks.initialize(colon < 0 ? value : value.substring(0, colon),
                colon < 0 ? "" : value.substring(colon + 1));
        // Loaded from the bootstrap search by name: had this class named it, the verifier would
        // already have loaded it and ASM under the system class loader, a second copy of ASM.
        inst.addTransformer((ClassFileTransformer) Class.forName(
                "ru.alvinex.universal.Patcher", true, null).newInstance());
    }
}
