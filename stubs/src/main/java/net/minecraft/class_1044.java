// Stand-in for Minecraft 1.20.1's client.texture.AbstractTexture (a real GL texture name) (class_1044): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;

public abstract class class_1044 {
    protected int glId = -1;

    public int method_4624() {
        if (glId == -1) {
            glId = GlStateManager._genTexture();
        }
        return glId;
    }
}
