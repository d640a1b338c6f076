// Stand-in for Minecraft 1.20.1's client.gl.GlUniform (a vec3 uniform of a real GL program) (class_284): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import org.lwjgl.opengl.GL20;

public class class_284 {
    private final int location;
    private final float[] values = new float[3];

    public class_284(int program, String name) {
        this.location = GL20.glGetUniformLocation(program, name);
    }

    public void method_1249(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    /** Uploads to the bound program, as the game does while the shader is bound. */
    public void method_1300() {
        GL20.glUniform3f(location, values[0], values[1], values[2]);
    }
}
