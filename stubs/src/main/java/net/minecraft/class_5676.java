// Stand-in for Minecraft 1.20.1's client.gui.widget.CyclingButtonWidget (on/off only: a press cycles the value and calls back) (class_5676): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_5676<T> extends class_4264 {
    private final class_2561 label;
    private final T[] values;
    private final class_5678<T> callback;
    private int index;

    private class_5676(int x, int y, int width, int height, class_2561 label, T[] values, int index, class_5678<T> callback) {
        super(x, y, width, height, label);
        this.label = label;
        this.values = values;
        this.index = index;
        this.callback = callback;
        method_25355(message());
    }

    public static class_5677<Boolean> method_32613(boolean initial) {
        return new class_5677<>(new Boolean[]{true, false}, initial ? 0 : 1);
    }

    private class_2561 message() {
        T value = values[index];
        String text = value instanceof Boolean on ? (on ? "ON" : "OFF") : String.valueOf(value);
        return class_2561.method_43470(label.getString() + ": " + text);
    }

    /**
     * A press always steps forward and wraps, while the game's widget steps back when Shift is
     * held. The label is updated before the callback gets the new value.
     */
    @Override
    public void method_25306() {
        index = (index + 1) % values.length;
        method_25355(message());
        callback.onValueChange(this, values[index]);
    }

    /** CyclingButtonWidget.Builder. */
    public static class class_5677<T> {
        private final T[] values;
        private final int initial;

        class_5677(T[] values, int initial) {
            this.values = values;
            this.initial = initial;
        }

        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 label, class_5678<T> callback) {
            return new class_5676<>(x, y, width, height, label, values, initial, callback);
        }
    }

    /** CyclingButtonWidget.UpdateCallback. */
    public interface class_5678<T> {
        void onValueChange(class_5676<T> button, T value);
    }
}
