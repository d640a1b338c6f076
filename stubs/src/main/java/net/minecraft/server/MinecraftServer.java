// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer: worlds, player manager and the
// average tick time the host sets. The game's server is not rebuilt. Not shipped.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3218;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final List<class_3218> worlds = new ArrayList<>();
    private final class_3324 playerManager;
    private float tickTime;

    public MinecraftServer(class_3324 playerManager) {
        this.playerManager = playerManager;
    }

    public List<class_3218> getWorldList() {
        return worlds;
    }

    public void setTickTime(float tickTime) {
        this.tickTime = tickTime;
    }

    public Iterable<class_3218> method_3738() {
        return worlds;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    /**
     * Stored setTickTime value; the real server measures tick time.
     */
    public float method_3830() {
        return tickTime;
    }
}
