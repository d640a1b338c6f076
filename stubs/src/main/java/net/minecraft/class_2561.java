// Stand-in for Minecraft 1.20.1's text.Text (class_2561): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    String getString();
}
