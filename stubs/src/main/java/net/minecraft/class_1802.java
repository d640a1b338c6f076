// Stand-in for Minecraft 1.20.1's item.Items (the light-emitting ones Quarovex names, with the game's light levels) (class_1802): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public final class class_1802 {
    private class_1802() {
    }

    public static final class_1792 field_8187 = new class_1792();
    public static final class_1792 field_8894 = new class_1792();
    public static final class_1792 field_28410 = new class_1792();
    public static final class_1792 field_8810 = new class_1747(new class_2248(14, false));
    public static final class_1792 field_16539 = new class_1747(new class_2248(15, false));
    public static final class_1792 field_17346 = new class_1747(new class_2248(15, false));
    public static final class_1792 field_8693 = new class_1747(new class_2248(15, true));
    public static final class_1792 field_22001 = new class_1747(new class_2248(10, false));
    public static final class_1792 field_22016 = new class_1747(new class_2248(10, false));
    public static final class_1792 field_23842 = new class_1747(new class_2248(10, false));
}
