// Stand-in for Minecraft 1.20.1's client.gl.ShaderProgram (a linked GL program made by the host, with its ChunkOffset uniform) (class_5944): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

public class class_5944 {
    public final int programId;
    public final class_284 field_29482;

    public class_5944(int programId) {
        this.programId = programId;
        this.field_29482 = new class_284(programId, "ChunkOffset");
    }
}
