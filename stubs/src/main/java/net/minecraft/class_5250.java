// Stand-in for Minecraft 1.20.1's text.MutableText (a literal with one optional colour) (class_5250): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_5250 implements class_2561 {
    private final String content;
    private class_124 formatting;

    class_5250(String content) {
        this.content = content;
    }

    /**
     * Replaces any earlier formatting; the game merges it into the style.
     */
    public class_5250 method_27692(class_124 formatting) {
        this.formatting = formatting;
        return this;
    }

    @Override
    public String getString() {
        return content;
    }

    /** The legacy coded form, colour code first, as the game writes it. */
    @Override
    public String toString() {
        return formatting == null ? content : formatting + content;
    }
}
