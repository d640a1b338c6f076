// Stand-in for Minecraft 1.20.1's client.gui.Element (class_364): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public interface class_364 {
}
