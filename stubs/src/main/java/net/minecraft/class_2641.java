// Stand-in for Minecraft 1.20.1's network.packet.s2c.play.CommandTreeS2CPacket (class_2641): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_2641 {
}
