// Stand-in for Minecraft 1.20.1's item.ItemStack (an item, or empty) (class_1799): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_1799 {
    public static final class_1799 EMPTY = new class_1799(null);

    private final class_1792 item;

    public class_1799(class_1792 item) {
        this.item = item;
    }

    public boolean method_7960() {
        return item == null;
    }

    public class_1792 method_7909() {
        return item;
    }

    public boolean method_31574(class_1792 item) {
        return this.item == item;
    }
}
