/*
 * A ClassFileTransformer that reads each class outside the skipped prefixes into an ASM tree. It
 * scans every method's instructions and rewrites matching call sites in place. A class is
 * re-emitted only when something changed; otherwise null keeps the loaded bytes. Each inserted
 * code is a static call on Hooks that takes the original value and returns its replacement, so the
 * stack ends up with the same shape it had. The rewrites are: after ServerSocket.accept, around
 * Socket getters and close, after any remoteAddress(), before connect, before initChannel, and at
 * the returns of a wrapper's getRemoteAddress.
 */
package ru.alvinex.universal;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Patches the host's networking call sites, with ASM, so that they reach {@link Hooks}; every
 * class but the JDK's and the project's own.
 */
public final class Patcher implements ClassFileTransformer {

    private static final String HOOKS = "ru/alvinex/universal/Hooks";
    private static final String SOCKET = "java/net/Socket";
    private static final String ADDRESS = "Ljava/net/SocketAddress;";
    private static final String INET_ADDRESS = "Ljava/net/InetSocketAddress;";
    /**
     * The hook receives the receiver as Object plus the address, and returns an address. Both
     * remote and proxyRemote use this shape.
     */
    private static final String REMOTE = "(Ljava/lang/Object;Ljava/net/SocketAddress;)Ljava/net/SocketAddress;";
    /** The JDK's classes and the project's own are never patched. */
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "ru/alvinex/"};

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes) {
        // A class with no name is left as loaded.
        if (className == null) return null;
        for (String prefix : SKIPPED) {
            // Prefixes are matched against internal names, which use slashes, such as
            // java/net/Socket.
            if (className.startsWith(prefix)) return null;
        }
        try {
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, 0);
            // Null tells the JVM to keep the original bytes, so an unmatched class costs only the
            // parse.
            if (!patch(node)) return null;
            // No patch adds a branch or changes the stack at one, so the frames stay valid.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            node.accept(writer);
            return writer.toByteArray();
        } catch (RuntimeException ex) {
            System.err.println("[FILTAR] cannot patch " + className + ": " + ex);
            return null;
        }
    }

    private static boolean patch(ClassNode node) {
        // A host's connection wrapper keeps the channel and the address it read when the
        // connection opened, before the preface named the player.
        boolean wrapper = find(node, "getChannel") != null && isAddress(find(node, "getRemoteAddress"));
        boolean changed = false;
        for (MethodNode method : node.methods) {
            // Only instance getRemoteAddress methods in a wrapper class are hooked, and only those
            // returning SocketAddress or InetSocketAddress.
            boolean proxied = wrapper && method.name.equals("getRemoteAddress") && isAddress(method.desc)
                    && (method.access & Opcodes.ACC_STATIC) == 0;
            // Iterates over a snapshot array, so instructions inserted during the loop are never
            // visited again.
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof MethodInsnNode) {
                    changed |= patchCall(method.instructions, (MethodInsnNode) insn);
                } else if (proxied && insn.getOpcode() == Opcodes.ARETURN) {
                    // The stack goes [addr] → ALOAD 0 → [addr, this] → SWAP → [this, addr] →
                    // proxyRemote → [SocketAddress]. The cast then restores the declared return
                    // type so the verifier accepts the ARETURN. Every return point in the method
                    // gets this hook.
                    InsnList hook = new InsnList();
                    hook.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    hook.add(new InsnNode(Opcodes.SWAP));
                    hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "proxyRemote", REMOTE, false));
                    hook.add(new TypeInsnNode(Opcodes.CHECKCAST, Type.getReturnType(method.desc).getInternalName()));
                    method.instructions.insertBefore(insn, hook);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static boolean patchCall(InsnList code, MethodInsnNode call) {
        String name = call.name;
        String desc = call.desc;
        // Virtual, interface and special calls all count as instance calls here.
        boolean instance = call.getOpcode() != Opcodes.INVOKESTATIC;
        // Only calls whose owner is exactly ServerSocket match; a call compiled against a subclass
        // is not patched.
        if (call.owner.equals("java/net/ServerSocket") && name.equals("accept")
                && desc.equals("()Ljava/net/Socket;")) {
            // Inserted after the call, so the accepted socket on the stack passes through
            // Hooks.accepted, and whatever that returns is what the host sees.
            code.insert(call, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "accepted",
                    "(Ljava/net/Socket;)Ljava/net/Socket;", false));
            return true;
        }
        // Only calls compiled against java/net/Socket itself match here.
        if (call.owner.equals(SOCKET) && instance) {
            if (name.equals("getInputStream") && desc.equals("()Ljava/io/InputStream;")) {
                // For example: [socket] → DUP → [socket, socket] → getInputStream → [socket, in] →
                // stream(socket, in) → [in].
                return wrap(code, call, "stream", "(Ljava/net/Socket;Ljava/io/InputStream;)Ljava/io/InputStream;");
            }
            if (name.equals("getInetAddress") && desc.equals("()Ljava/net/InetAddress;")) {
                return wrap(code, call, "remoteIP", "(Ljava/net/Socket;Ljava/net/InetAddress;)Ljava/net/InetAddress;");
            }
            if (name.equals("getPort") && desc.equals("()I")) {
                return wrap(code, call, "remotePort", "(Ljava/net/Socket;I)I");
            }
            if (name.equals("getRemoteSocketAddress") && desc.equals("()" + ADDRESS)) {
                return wrap(code, call, "remote", REMOTE);
            }
            if (name.equals("close") && desc.equals("()V")) {
                // close returns nothing, so the hook consumes only the duplicated receiver.
                return wrap(code, call, "closed", "(Ljava/lang/Object;)V");
            }
        }
        // This matches any owner: every no-argument instance remoteAddress() that returns an
        // address, e.g. a channel's.
        if (instance && name.equals("remoteAddress") && isAddress(desc)) {
            wrap(code, call, "remote", REMOTE);
            // call.getNext() is the hook just inserted. Because the hook returns a SocketAddress,
            // the cast narrows the result back for the caller.
            if (desc.endsWith(INET_ADDRESS)) {
                code.insert(call.getNext(), new TypeInsnNode(Opcodes.CHECKCAST, "java/net/InetSocketAddress"));
            }
            return true;
        }
        Type[] parameters = Type.getArgumentTypes(desc);
        // The address must be the first argument. An optional second argument must take one slot,
        // like Socket.connect's int timeout, because SWAP cannot move a long or double.
        if (name.equals("connect") && parameters.length >= 1 && parameters.length <= 2
                && parameters[0].getDescriptor().equals(ADDRESS)
                && (parameters.length == 1 || parameters[1].getSize() == 1)) {
            InsnList hook = new InsnList();
            // The address lies under the second parameter, if any: swapped up, routed, swapped back.
            if (parameters.length == 2) hook.add(new InsnNode(Opcodes.SWAP));
            hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "route",
                    "(" + ADDRESS + ")" + ADDRESS, false));
            if (parameters.length == 2) hook.add(new InsnNode(Opcodes.SWAP));
            // Inserted before the call, so connect receives whatever Hooks.route returns. A static
            // connect with the same arguments matches too.
            code.insertBefore(call, hook);
            return true;
        }
        // Only at the initializer's call, not at every pipeline(): later calls come after the
        // preface handler has left, and a second one would close the connection.
        if (instance && name.equals("initChannel") && desc.equals("(Lio/netty/channel/Channel;)V")) {
            InsnList hook = new InsnList();
            // [initializer, channel] → DUP → pipeline() → install(pipeline) leaves [initializer,
            // channel] for the original call.
            hook.add(new InsnNode(Opcodes.DUP));
            hook.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "io/netty/channel/Channel", "pipeline",
                    "()Lio/netty/channel/ChannelPipeline;", true));
            hook.add(new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, "install", "(Ljava/lang/Object;)V", false));
            code.insertBefore(call, hook);
            return true;
        }
        return false;
    }

    /** Keeps the receiver under the call and hands it, with the call's result, to the hook. */
    private static boolean wrap(InsnList code, MethodInsnNode call, String hook, String desc) {
        // Always reports a change, so patchCall can return its result directly.
        code.insertBefore(call, new InsnNode(Opcodes.DUP));
        code.insert(call, new MethodInsnNode(Opcodes.INVOKESTATIC, HOOKS, hook, desc, false));
        return true;
    }

    /**
     * Looks only at methods declared in this class. It returns the descriptor of the first
     * no-argument method with this name, or null.
     */
    private static String find(ClassNode node, String name) {
        for (MethodNode method : node.methods) {
            if (method.name.equals(name) && method.desc.startsWith("()")) return method.desc;
        }
        return null;
    }

    private static boolean isAddress(String desc) {
        // Accepts null, so find's miss counts as "not an address getter".
        return desc != null && (desc.equals("()" + ADDRESS) || desc.equals("()" + INET_ADDRESS));
    }
}
