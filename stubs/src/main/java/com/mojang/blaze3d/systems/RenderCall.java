// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderCall. Not shipped.
package com.mojang.blaze3d.systems;

public interface RenderCall {
    void execute();
}
