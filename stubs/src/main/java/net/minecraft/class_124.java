// Stand-in for Minecraft 1.20.1's util.Formatting (only the colours that Quarovex names) (class_124): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public enum class_124 {
    field_1063('8'),
    field_1080('7'),
    field_1060('a'),
    field_1075('b'),
    field_1061('c'),
    field_1054('e');

    private final char code;

    class_124(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
