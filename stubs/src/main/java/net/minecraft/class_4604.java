// Stand-in for Minecraft 1.20.1's client.render.Frustum (class_4604): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_4604 {
}
