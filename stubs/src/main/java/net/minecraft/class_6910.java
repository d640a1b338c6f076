// Stand-in for Minecraft 1.20.1's world.gen.densityfunction.DensityFunction (class_6910): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public interface class_6910 {
}
