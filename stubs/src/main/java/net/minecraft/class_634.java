// Stand-in for Minecraft 1.20.1's client.network.ClientPlayNetworkHandler (class_634): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_634 {
}
