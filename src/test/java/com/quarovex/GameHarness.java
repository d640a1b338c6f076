/*
 * Boots the game once per JVM and, on every start, puts the public config fields back to the
 * values captured before that first boot, saves them, turns off shader packs and post effects and
 * nulls field_1687 and field_1724, so each test begins from the same state. Reflection helpers
 * call private handlers, set private fields and read statics, while weave uses ASM to define a
 * real subclass of a target carrying a mixin's methods, so handlers that touch this run as woven.
 */
package com.quarovex;

import com.quarovex.config.QuarovexConfig;
import com.quarovex.shader.PostProcessStage;
import com.quarovex.shader.ShaderPackManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The host side of the tests: one hidden GL window on the test thread for the whole run, the client
 * stand-in, default config values, and calls into mixin handlers as the weaver would make them.
 */
public final class GameHarness {
    /**
     * Null until the first start; it is the only guard against booting twice.
     */
    private static class_310 client;
    /**
     * Captured before the window opens and onInitialize runs, so later loads or clamps do not
     * become the defaults.
     */
    private static final Map<Field, Object> DEFAULTS = new HashMap<>();
    /**
     * One generated class per mixin, since the same class name cannot be defined twice in one
     * loader.
     */
    private static final Map<Class<?>, Class<?>> WOVEN = new HashMap<>();

    private GameHarness() {
    }

    /** Starts the host once, then puts every config value back to its default. */
    public static class_310 start() {
        if (client == null) {
            // getFields lists only public fields, and finals are skipped, so constants and private
            // state are never reset.
            for (Field field : QuarovexConfig.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    DEFAULTS.put(field, read(field, null));
                }
            }
            Main.openWindow(64, 64);
            client = new class_310(64, 64);
            new Quarovex().onInitialize();
        }
        DEFAULTS.forEach((field, value) -> {
            try {
                field.set(null, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        // Saving after the reset makes the file on disk match the restored values.
        QuarovexConfig.save();
        ShaderPackManager.disable();
        PostProcessStage.disable();
        client.field_1687 = null;
        client.field_1724 = null;
        return client;
    }

    public static List<class_2561> chat() {
        return client.field_1705.method_1743().getMessages();
    }

    public static String lastChat() {
        List<class_2561> chat = chat();
        return chat.get(chat.size() - 1).toString();
    }

    public static CallbackInfo ci() {
        // Made cancellable, so handlers that call cancel record it rather than throw.
        return new CallbackInfo("test", true);
    }

    /** Calls a (private) handler as the woven target would. */
    public static Object call(Object target, String name, Object... args) {
        // Searches the class and then each superclass, taking the first declared method whose name
        // and parameter count match; parameter types are not compared. A Class target means a
        // static call with a null receiver.
        for (Class<?> type = target instanceof Class<?> c ? c : target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target instanceof Class<?> ? null : target, args);
                    } catch (InvocationTargetException e) {
                        // A RuntimeException from the handler is rethrown unwrapped so tests can
                        // assert on it; other causes are wrapped.
                        throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    /** Sets a field declared in the object's class or a superclass (a mixin's @Shadow field, say). */
    public static void set(Object target, String name, Object value) {
        // Walks up from the runtime class, so a field declared on a parent of a woven class is
        // reached; the first declaration found wins.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** Reads a static field, private ones too. */
    public static Object get(Class<?> owner, String name) {
        try {
            return read(owner.getDeclaredField(name), null);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object read(Field field, Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the weaver makes of a mixin whose code needs {@code this} to be the target: a subclass of the
     * target stand-in holding the mixin's own fields and methods (its @Shadow members resolve to the
     * stand-in's), built with the target constructor that takes {@code args}.
     */
    public static <T> T weave(Class<?> mixin, Class<T> target, Class<?>[] types, Object... args) {
        try {
            // Each call builds a new instance of the cached class with args; the class itself is
            // defined on first use.
            Class<?> woven = WOVEN.computeIfAbsent(mixin, key -> define(key, target, types));
            return target.cast(woven.getConstructor(types).newInstance(args));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> define(Class<?> mixin, Class<?> target, Class<?>[] types) {
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, 0);
            String shadow = "Lorg/spongepowered/asm/mixin/Shadow;";
            // Shadow fields are dropped so references to them resolve to the parent's fields, and
            // abstract methods and the mixin's constructor are dropped so the parent's methods and
            // the new constructor take their place.
            node.fields.removeIf(f -> Stream.of(f.visibleAnnotations, f.invisibleAnnotations).anyMatch(
                    list -> list != null && list.stream().anyMatch(a -> a.desc.equals(shadow))));
            node.methods.removeIf(m -> m.name.equals("<init>") || (m.access & Opcodes.ACC_ABSTRACT) != 0);
            String targetName = Type.getInternalName(target);
            String constructor = Type.getConstructorDescriptor(target.getDeclaredConstructor(types));
            MethodNode init = new MethodNode(Opcodes.ACC_PUBLIC, "<init>", constructor, null, null);
            init.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            // Slot 0 holds this; long and double take two slots and getOpcode picks the load for
            // each type, so arguments (int, long, Object) load from slots 1, 2 and 4.
            int slot = 1;
            for (Type arg : Type.getArgumentTypes(constructor)) {
                init.instructions.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                slot += arg.getSize();
            }
            init.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, targetName, "<init>", constructor));
            init.instructions.add(new InsnNode(Opcodes.RETURN));
            node.methods.add(init);
            // Re-parenting makes the result a subclass of the target, so target.cast succeeds and
            // this is a real target instance.
            node.superName = targetName;
            node.access = Opcodes.ACC_PUBLIC;
            // COMPUTE_MAXS recomputes stack and local sizes but no stack map frames; the added
            // constructor is straight-line code, so it needs none.
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            String mixinName = Type.getInternalName(mixin);
            // Renaming to mixinName$Woven also rewrites the class's references to itself, so calls
            // and field accesses on the mixin type go to the generated class.
            node.accept(new ClassRemapper(writer, new SimpleRemapper(mixinName, mixinName + "$Woven")));
            // Lookup.defineClass puts the class in the lookup class's package and loader, here
            // those of the mixin.
            return MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(writer.toByteArray());
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RGBA of one pixel of the framebuffer's colour attachment. */
    public static int[] pixel(class_276 framebuffer, int x, int y) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer.field_1476);
        ByteBuffer rgba = MemoryUtil.memAlloc(4);
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        // Java bytes are signed, so & 0xFF turns a byte read as -1 back into 255.
        int[] result = {rgba.get(0) & 0xFF, rgba.get(1) & 0xFF, rgba.get(2) & 0xFF, rgba.get(3) & 0xFF};
        MemoryUtil.memFree(rgba);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        return result;
    }

    /** Fills the framebuffer with one colour and clears its depth to 1. */
    public static void clear(class_276 framebuffer, float r, float g, float b) {
        framebuffer.method_1235(true);
        GL11.glClearColor(r, g, b, 1.0f);
        GL11.glClearDepth(1.0);
        // glClear honours the depth write mask, so it is turned on before clearing depth.
        GL11.glDepthMask(true);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    }

    /** Runs the action with System.err (where the log goes) captured, and returns what was written. */
    public static String captureLog(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The finally restores the original stream even when the action throws; then the exception
        // propagates and the captured text is not returned.
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        return out.toString();
    }
}
