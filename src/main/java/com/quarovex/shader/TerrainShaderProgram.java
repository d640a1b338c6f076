/*
 * Compiles a vertex and a fragment source into one linked program on the render thread; the shader
 * objects are deleted right after linking, so the instance owns only the program handle, which
 * close frees once and then zeroes. Uniform locations are fetched lazily and cached per name for
 * the life of the instance.
 */
package com.quarovex.shader;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/**
 * Слинкованная GL-программа паков, теней, генерации кадров и пост-эффектов.
 * Атрибуты привязаны в порядке формата блоков: Position 0, Color 1, UV0 2, UV2 3, Normal 4.
 * Сеттеры uniform работают на привязанной программе; неизвестное имя ничего не делает.
 */
public final class TerrainShaderProgram implements AutoCloseable {
    /**
     * Array position is the attribute location, so reordering it changes which input each name
     * reads.
     */
    private static final String[] ATTRIBUTES = {"Position", "Color", "UV0", "UV2", "Normal"};

    private int program;
    private final Object2IntMap<String> locations = new Object2IntOpenHashMap<>();

    private TerrainShaderProgram(int program) {
        this.program = program;
    }

    /** Ошибка компиляции или линковки; текст — лог GL, первая строка — первая ошибка. */
    public static class ShaderCompileException extends Exception {
        public ShaderCompileException(String message) {
            super(message);
        }
    }

    public static TerrainShaderProgram compile(String vertex, String fragment) throws ShaderCompileException {
        RenderSystem.assertOnRenderThread();
        int vertexShader = compileStage(GL20.GL_VERTEX_SHADER, vertex);
        int fragmentShader;
        // If the fragment stage fails, the vertex shader that already compiled is deleted before
        // rethrowing, so a failed compile leaves no shader behind.
        try {
            fragmentShader = compileStage(GL20.GL_FRAGMENT_SHADER, fragment);
        } catch (ShaderCompileException e) {
            GL20.glDeleteShader(vertexShader);
            throw e;
        }
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertexShader);
        GL20.glAttachShader(program, fragmentShader);
        // Bindings take effect only at link time, which is why they come before glLinkProgram.
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            GL20.glBindAttribLocation(program, i, ATTRIBUTES[i]);
        }
        GL20.glLinkProgram(program);
        // Shaders are detached and deleted before the status check, so both the success and
        // failure paths release them; a linked program keeps working without them.
        GL20.glDetachShader(program, vertexShader);
        GL20.glDetachShader(program, fragmentShader);
        GL20.glDeleteShader(vertexShader);
        GL20.glDeleteShader(fragmentShader);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(program).strip();
            GL20.glDeleteProgram(program);
            throw new ShaderCompileException("Линковка не удалась: " + log);
        }
        return new TerrainShaderProgram(program);
    }

    private static int compileStage(int type, String source) throws ShaderCompileException {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        // A failed stage is deleted here, so callers only ever hold shaders that compiled.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader).strip();
            GL20.glDeleteShader(shader);
            throw new ShaderCompileException(log);
        }
        return shader;
    }

    public void bind() {
        GL20.glUseProgram(program);
    }

    public static void unbind() {
        GL20.glUseProgram(0);
    }

    private int location(String name) {
        // The cache stores whatever GL returns, including -1 for a name the program does not use;
        // GL ignores glUniform calls at location -1, which is how unknown names do nothing.
        return locations.computeIfAbsent(name, (String key) -> GL20.glGetUniformLocation(program, key));
    }

    public void setInt(String name, int value) {
        GL20.glUniform1i(location(name), value);
    }

    public void setFloat(String name, float value) {
        GL20.glUniform1f(location(name), value);
    }

    public void setVec2(String name, float x, float y) {
        GL20.glUniform2f(location(name), x, y);
    }

    public void setVec3(String name, float x, float y, float z) {
        GL20.glUniform3f(location(name), x, y, z);
    }

    public void setVec4(String name, float x, float y, float z, float w) {
        GL20.glUniform4f(location(name), x, y, z, w);
    }

    /**
     * The 16 floats live on the thread's MemoryStack and are released when the block exits; false
     * means no transpose, so JOML's column-major order is sent as is.
     */
    public void setMatrix(String name, Matrix4f matrix) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buffer = matrix.get(stack.mallocFloat(16));
            GL20.glUniformMatrix4fv(location(name), false, buffer);
        }
    }

    @Override
    public void close() {
        if (program != 0) {
            GL20.glDeleteProgram(program);
            program = 0;
        }
    }
}
