// Stand-in for Minecraft 1.20.1's client.gui.widget.PressableWidget (class_4264): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    protected class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public abstract void method_25306();
}
