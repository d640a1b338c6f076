// Stand-in for Minecraft 1.20.1's client.gui.hud.ChatHud (keeps the lines it is given) (class_338): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    private final List<class_2561> messages = new ArrayList<>();

    public void method_1812(class_2561 message) {
        // Keeps every line; the game's chat drops the oldest lines past 100.
        messages.add(message);
    }

    public List<class_2561> getMessages() {
        return messages;
    }
}
