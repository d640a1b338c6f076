// Stand-in for Minecraft 1.20.1's world.BlockView (class_1922): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);
}
