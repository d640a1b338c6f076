// Stand-in for Minecraft 1.20.1's client.gui.screen.option.VideoOptionsScreen (class_446): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_446 extends class_437 {
    public class_446() {
        // A literal title with no parent or options; the game's screen takes both and uses a
        // translated title.
        super(class_2561.method_43470("Video Settings"));
    }
}
