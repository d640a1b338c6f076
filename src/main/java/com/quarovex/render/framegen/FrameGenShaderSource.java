/*
 * Holds the GLSL 150 sources of a reprojection pass. The vertex shader treats each Position as
 * both a texture coordinate and a grid point, rebuilds the point from its depth through
 * InvPrevViewProj, adds CameraShift and projects the result with ViewProj. The fragment shader
 * samples ColorTexture at the unmoved coordinate and discards sky and stretched triangles.
 */
package com.quarovex.render.framegen;

// GLSL-код прохода репроекции кадра.
final class FrameGenShaderSource {

    private FrameGenShaderSource() {}

    /**
     * Position becomes NDC by multiplying by 2 and subtracting 1, so (0.5, 0.5) lands at the
     * screen centre. Depth is mapped the same way before the inverse matrix is applied, and the
     * divide by w undoes the perspective.
     */
    static final String VERTEX = """
        #version 150

        in vec2 Position;

        uniform sampler2D DepthTexture;
        uniform mat4 InvPrevViewProj;
        uniform mat4 ViewProj;
        uniform vec3 CameraShift;

        out vec2 sourceUv;
        out float hasGeometry;
        out float viewDistance;

        void main() {
            sourceUv = Position;

            float depth = texture(DepthTexture, Position).r;

            if (depth >= 1.0) {
                // Небо репроецировать нельзя: оно бесконечно далеко, и любая попытка
                // сдвинуть его даст мусор. Помечаем вершину как пустую, фрагментный
                // шейдер такие пиксели отбросит и оставит небо, нарисованное заново.
                hasGeometry = 0.0;
                viewDistance = 0.0;
                gl_Position = vec4(Position * 2.0 - 1.0, 1.0, 1.0);
                return;
            }

            hasGeometry = 1.0;

            vec4 clip = vec4(Position * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
            vec4 restored = InvPrevViewProj * clip;
            vec3 relative = restored.xyz / restored.w;

            viewDistance = length(relative);

            // Мир рисуется относительно камеры, поэтому её перемещение вносим отдельно.
            gl_Position = ViewProj * vec4(relative + CameraShift, 1.0);
        }
        """;

    /**
     * With StretchLimit 0.1 and viewDistance 20 the limit is 2, so a change of more than 2 across
     * one pixel is discarded. The max with 1 stops fragments near the camera from getting a limit
     * close to zero.
     */
    static final String FRAGMENT = """
        #version 150

        uniform sampler2D ColorTexture;
        uniform float StretchLimit;

        in vec2 sourceUv;
        in float hasGeometry;
        in float viewDistance;

        out vec4 fragColor;

        void main() {
            // Треугольник, у которого хоть одна вершина пришлась на небо, репроекции
            // не поддаётся — там нет данных о глубине.
            if (hasGeometry < 0.99) {
                discard;
            }

            // Ячейка, растянутая на большой перепад глубины, — это дыра, открывшаяся
            // за силуэтом. Натянутый треугольник дал бы смазанную кашу; лучше отбросить
            // и оставить то, что лежит под ним.
            if (fwidth(viewDistance) > StretchLimit * max(viewDistance, 1.0)) {
                discard;
            }

            fragColor = texture(ColorTexture, sourceUv);
        }
        """;
}
