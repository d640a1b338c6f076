// Stand-in for Minecraft 1.20.1's client.render.model.BakedModelManager (the block atlas only) (class_1092): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_1092 {
    private final class_1059 blockAtlas = new class_1059();

    public class_1059 method_24153(class_2960 id) {
        return class_1059.field_5275.equals(id) ? blockAtlas : null;
    }
}
