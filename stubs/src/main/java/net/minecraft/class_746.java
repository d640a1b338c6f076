// Stand-in for Minecraft 1.20.1's client.network.ClientPlayerEntity (messages go to the chat HUD, as in the game) (class_746): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_746 extends class_1657 {
    public class_746(double x, double y, double z) {
        super(x, y, z);
    }

    /**
     * Overlay messages are dropped; the game shows them above the hotbar.
     */
    public void method_7353(class_2561 message, boolean overlay) {
        if (!overlay) {
            class_310.method_1551().field_1705.method_1743().method_1812(message);
        }
    }
}
