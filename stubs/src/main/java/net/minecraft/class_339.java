// Stand-in for Minecraft 1.20.1's client.gui.widget.ClickableWidget (class_339): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068 {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }
}
