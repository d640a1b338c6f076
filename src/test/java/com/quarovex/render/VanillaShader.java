/*
 * Links a minimal program shaped like the host terrain shader: the vertex stage adds the vec3
 * ChunkOffset uniform to Position and divides by 64, and the fragment stage writes white.
 */
package com.quarovex.render;

import org.lwjgl.opengl.GL20;

/** The host's own terrain shader: a linked program whose vertex stage uses ChunkOffset. */
final class VanillaShader {
    private VanillaShader() {
    }

    static int link() {
        int program = GL20.glCreateProgram();
        attach(program, GL20.GL_VERTEX_SHADER, "#version 150\nin vec3 Position;\nuniform vec3 ChunkOffset;\n"
                + "void main() {\n    gl_Position = vec4((Position + ChunkOffset) / 64.0, 1.0);\n}\n");
        attach(program, GL20.GL_FRAGMENT_SHADER, "#version 150\nout vec4 fragColor;\n"
                + "void main() {\n    fragColor = vec4(1.0);\n}\n");
        // Attribute bindings take effect only when the program is linked, so Position has to be
        // bound to 0 before glLinkProgram.
        GL20.glBindAttribLocation(program, 0, "Position");
        GL20.glLinkProgram(program);
        return program;
    }

    private static void attach(int program, int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        GL20.glAttachShader(program, shader);
        GL20.glDeleteShader(shader);
    }
}
