// Stand-in for Minecraft 1.20.1's client.render.Camera (holds a position only) (class_4184): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_4184 {
    private class_243 pos = class_243.field_1353;

    public class_243 method_19326() {
        return pos;
    }

    public void setPos(class_243 pos) {
        this.pos = pos;
    }
}
