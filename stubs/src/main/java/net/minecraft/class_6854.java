// Stand-in for Minecraft 1.20.1's client.render.FogShape (class_6854): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public enum class_6854 {
    field_36350(0),
    field_36351(1);

    private final int id;

    class_6854(int id) {
        this.id = id;
    }

    public int method_40036() {
        return id;
    }
}
