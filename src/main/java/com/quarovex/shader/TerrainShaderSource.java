/*
 * Builds the terrain fragment shader by joining three texts: a fixed header of uniforms, inputs
 * and fog helpers, the pack's source, and a fixed main. The pack sees every header declaration and
 * must define quarovex_fragment, which main calls first, before shadowing, dynamic lights,
 * clamping and fog.
 */
package com.quarovex.shader;

/**
 * Собирает фрагментный шейдер террейна вокруг функции пака {@code vec4 quarovex_fragment()}:
 * альфа-тест, тень от солнца, динамический свет (с проверкой стен по объёму занятости) и туман.
 */
public final class TerrainShaderSource {

    private TerrainShaderSource() {
    }

    /**
     * linear_fog blends toward FogColor by a smoothstep between FogStart and FogEnd, weighted by
     * the fog colour's alpha, and linear_fog_fade goes from 1 at FogStart to 0 at FogEnd. Each
     * dynamic light is one slot of at most 8, with position in xyz and radius in w.
     */
    private static final String HEADER = """
            #version 150

            uniform sampler2D Sampler0;
            uniform sampler2D Sampler2;
            uniform vec4 ColorModulator;
            uniform float FogStart;
            uniform float FogEnd;
            uniform vec4 FogColor;
            uniform float AlphaCutoff;
            uniform float QuarovexTime;

            uniform sampler2D ShadowMap;
            uniform mat4 ShadowViewProj;
            uniform float ShadowEnabled;

            uniform int DynamicLightCount;
            uniform float DynamicLightQuality;
            uniform vec4 DynamicLightPos[8];
            uniform vec3 DynamicLightColor[8];
            uniform sampler3D OccupancyMap;
            uniform vec3 OccupancyOrigin;
            uniform float OccupancySize;

            in float vertexDistance;
            in vec4 vertexColor;
            in vec2 texCoord0;
            in vec4 normal;
            in vec3 quarovex_CameraRelativePos;
            in vec3 quarovex_Normal;
            in vec4 quarovex_TintColor;
            in vec2 quarovex_LightCoord;

            out vec4 fragColor;

            vec4 linear_fog(vec4 inColor, float vertexDistance, float fogStart, float fogEnd, vec4 fogColor) {
                if (vertexDistance <= fogStart) {
                    return inColor;
                }
                float fogValue = vertexDistance < fogEnd ? smoothstep(fogStart, fogEnd, vertexDistance) : 1.0;
                return vec4(mix(inColor.rgb, fogColor.rgb, fogValue * fogColor.a), inColor.a);
            }

            float linear_fog_fade(float vertexDistance, float fogStart, float fogEnd) {
                if (vertexDistance <= fogStart) {
                    return 1.0;
                } else if (vertexDistance >= fogEnd) {
                    return 0.0;
                }
                return smoothstep(fogEnd, fogStart, vertexDistance);
            }

            """;

    /**
     * Main discards fragments under AlphaCutoff, then maps the light-space position from -1..1
     * into 0..1 and keeps 60% of the colour where the depth exceeds the shadow map by over 0.002.
     * Each light within its radius adds its colour times 1 - dist/radius times the cosine toward
     * it, scaled by the tinted texture colour; a light 3 blocks away with radius 12 gives 0.75. At
     * quality above 0.5 the occlusion test samples 15 points, 1/16 to 15/16 of the way, from a
     * start nudged 0.05 off the surface, skipping points outside the occupancy volume.
     */
    private static final String MAIN = """

            // Есть ли непрозрачный блок на отрезке от поверхности до источника.
            bool quarovex_occluded(vec3 from, vec3 to) {
                for (int step = 1; step < 16; step++) {
                    vec3 pos = mix(from, to, float(step) / 16.0);
                    vec3 texel = (pos - OccupancyOrigin) / OccupancySize;
                    if (any(lessThan(texel, vec3(0.0))) || any(greaterThan(texel, vec3(1.0)))) {
                        continue;
                    }
                    if (texture(OccupancyMap, texel).r > 0.5) {
                        return true;
                    }
                }
                return false;
            }

            void main() {
                vec4 color = quarovex_fragment();
                if (color.a < AlphaCutoff) {
                    discard;
                }

                if (ShadowEnabled > 0.5) {
                    vec4 lightClip = ShadowViewProj * vec4(quarovex_CameraRelativePos, 1.0);
                    vec3 lightPos = lightClip.xyz / lightClip.w * 0.5 + 0.5;
                    if (all(greaterThanEqual(lightPos, vec3(0.0))) && all(lessThanEqual(lightPos, vec3(1.0)))
                            && lightPos.z - 0.002 > texture(ShadowMap, lightPos.xy).r) {
                        color.rgb *= 0.6;
                    }
                }

                vec3 albedo = texture(Sampler0, texCoord0).rgb * quarovex_TintColor.rgb;
                vec3 surface = quarovex_CameraRelativePos + quarovex_Normal * 0.05;
                vec3 added = vec3(0.0);
                for (int i = 0; i < DynamicLightCount && i < 8; i++) {
                    vec3 toLight = DynamicLightPos[i].xyz - quarovex_CameraRelativePos;
                    float dist = length(toLight);
                    float radius = DynamicLightPos[i].w;
                    if (dist >= radius) {
                        continue;
                    }
                    if (DynamicLightQuality > 0.5 && quarovex_occluded(surface, DynamicLightPos[i].xyz)) {
                        continue;
                    }
                    float falloff = 1.0 - dist / radius;
                    float facing = dist > 0.001 && dot(quarovex_Normal, quarovex_Normal) > 0.0
                            ? max(dot(normalize(quarovex_Normal), toLight / dist), 0.0) : 1.0;
                    added += DynamicLightColor[i] * falloff * facing;
                }
                color.rgb = min(color.rgb + albedo * added, vec3(1.0));

                fragColor = linear_fog(color, vertexDistance, FogStart, FogEnd, FogColor);
            }
            """;

    /**
     * The pack text goes between the two parts as given; HEADER ends and MAIN starts with a
     * newline, so the pack needs none of its own, and a pack that redeclares a header name or
     * lacks quarovex_fragment fails to compile.
     */
    public static String buildFragment(String pack) {
        return HEADER + pack + MAIN;
    }
}
