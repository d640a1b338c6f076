package com.quarovex.shader;

/**
 * Фрагментные шейдеры пост-эффектов вокруг функции пака: {@code vec4 quarovex_post()} даёт цвет,
 * {@code float quarovex_ao()} — затенение (1 = без тени), которое пишется в красный канал.
 */
public final class PostShaderSource {

    private PostShaderSource() {
    }

    private static final String HEADER = """
            #version 150

            uniform sampler2D ColorTexture;
            uniform sampler2D DepthTexture;
            uniform mat4 ProjMat;
            uniform mat4 InvProjMat;
            uniform vec2 ScreenSize;
            uniform float QuarovexTime;

            in vec2 texCoord;
            out vec4 fragColor;

            """;

    public static String buildFragment(String pack) {
        // The pack text sits between the header and main. It may use the header's uniforms and
        // inputs, and must define quarovex_post().
        return HEADER + pack + "\n\nvoid main() {\n    fragColor = quarovex_post();\n}\n";
    }

    public static String buildAoFragment(String pack) {
        // Only red carries the shading, with green and blue 0 and alpha 1. For example, an ao of
        // 0.7 writes (0.7, 0, 0, 1).
        return HEADER + pack + "\n\nvoid main() {\n    fragColor = vec4(quarovex_ao(), 0.0, 0.0, 1.0);\n}\n";
    }
}
