// Stand-in for Minecraft 1.20.1's util.Util (the worker pool and the OS handle) (class_156): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

public final class class_156 {
    private class_156() {
    }

    private static final ExecutorService MAIN_WORKER = new ForkJoinPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));

    public static ExecutorService method_18349() {
        return MAIN_WORKER;
    }

    /**
     * Always LINUX here; the game detects the host OS.
     */
    public static class_158 method_668() {
        return class_158.LINUX;
    }

    /** Util.OperatingSystem: the stand-in names what the game would hand to the desktop. */
    public enum class_158 {
        LINUX;

        public void method_673(URI uri) {
            System.out.println("open " + uri);
        }
    }
}
