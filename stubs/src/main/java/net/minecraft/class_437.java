// Stand-in for Minecraft 1.20.1's client.gui.screen.Screen (children kept in order; nothing is drawn) (class_437): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
    public final class_2561 field_22785;
    public class_310 field_22787;
    public class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        // A new text renderer is made on each init rather than taking the client's own, as the
        // game's Screen does.
        this.field_22793 = new class_327();
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_41843() {
        children.clear();
        method_25426();
    }

    public List<class_364> method_25396() {
        return children;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    /**
     * This draws nothing, while the game's Screen fills in its background here.
     */
    public void method_25420(class_332 context) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : children) {
            if (child instanceof class_4068 drawable) {
                drawable.method_25394(context, mouseX, mouseY, delta);
            }
        }
    }
}
