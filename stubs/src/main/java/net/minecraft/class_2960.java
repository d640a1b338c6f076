// Stand-in for Minecraft 1.20.1's util.Identifier (class_2960): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

/**
 * Has no namespace and no character check here; the game's Identifier has both and throws on
 * invalid characters.
 */
public record class_2960(String path) {
}
