package com.quarovex.render.shadow;

/**
 * GLSL depth-only прохода теней: vertex-стадия переводит позицию со смещением
 * региона в пространство света, fragment-стадия нужна только для alpha
 * cutout, чтобы отбрасывать прозрачные пиксели текстур.
 */
final class ShadowShaderSource {

    /**
     * ChunkOffset is the region origin minus the camera, so the position becomes camera-relative,
     * matching a light view that looks at the origin.
     */
    static final String VERTEX = "#version 150\n"
            + "\n"
            + "in vec3 Position;\n"
            + "in vec2 UV0;\n"
            + "\n"
            + "uniform mat4 ShadowViewProj;\n"
            + "uniform vec3 ChunkOffset;\n"
            + "\n"
            + "out vec2 texCoord0;\n"
            + "\n"
            + "void main() {\n"
            + "    texCoord0 = UV0;\n"
            + "    gl_Position = ShadowViewProj * vec4(Position + ChunkOffset, 1.0);\n"
            + "}\n";

    /**
     * The fragment stage writes no color, which matches the framebuffer having only a depth
     * attachment. Only discard affects the result.
     */
    static final String FRAGMENT = "#version 150\n"
            + "\n"
            + "uniform sampler2D Sampler0;\n"
            + "uniform float AlphaCutoff;\n"
            + "\n"
            + "in vec2 texCoord0;\n"
            + "\n"
            + "void main() {\n"
            + "    if (texture(Sampler0, texCoord0).a < AlphaCutoff) {\n"
            + "        discard;\n"
            + "    }\n"
            + "}\n";

    private ShadowShaderSource() {
    }
}
