/*
 * Renders a depth-only sun shadow map from the region batches. The render method checks the config
 * and has ensureResources build the shader, depth texture and framebuffer, rebuilding them when
 * the resolution changes. It then builds an orthographic light matrix from the game time and, for
 * each managed layer, issues one multi-draw per touched region. Those draws read the lists that
 * TerrainRegion.addVisible filled, so this pass must run after they are built for the frame. All
 * state is static; ready is true only after a full pass has completed.
 */
package com.quarovex.render.shadow;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quarovex.Quarovex;
import com.quarovex.config.QuarovexConfig;
import com.quarovex.render.region.RegionArena;
import com.quarovex.render.region.RegionManager;
import com.quarovex.render.region.TerrainRegion;
import com.quarovex.shader.TerrainShaderProgram;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_293;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryUtil;

/**
 * Солнечная shadow map по региональной инфраструктуре.
 *
 * <p>Каждый регион рисуется в depth-only FBO через тот же multi-draw путь,
 * что и мир. Ортографическая матрица строится относительно камеры по
 * направлению солнца; за один multi-draw слоя региона рисуется не более
 * {@code MAX_DRAWS} секций.
 */
public final class ShadowMap {
    /** Максимум секций за один multi-draw слоя региона. */
    private static final int MAX_DRAWS = 64;
    /**
     * Native buffers are allocated once and reused by each drawRegion call, which fills at most
     * MAX_DRAWS entries.
     */
    private static final IntBuffer COUNTS = MemoryUtil.memAllocInt(MAX_DRAWS);
    private static final IntBuffer BASE_VERTICES = MemoryUtil.memAllocInt(MAX_DRAWS);
    /**
     * Every offset stays 0, so each draw starts at the beginning of the shared sequential index
     * buffer and its base vertex selects the section's vertices.
     */
    private static final PointerBuffer INDEX_OFFSETS = MemoryUtil.memAllocPointer(MAX_DRAWS);

    static {
        // Единый квадратный индексный буфер для всех регионов: смещения 0.
        for (int i = 0; i < MAX_DRAWS; i++) {
            INDEX_OFFSETS.put(i, 0L);
        }
    }

    private static TerrainShaderProgram program;
    private static int fbo;
    private static int depthTexture;
    /**
     * The resolution the current resources were built for; onResourceReload sets it to 0.
     */
    private static int resolution;
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static boolean ready;

    private ShadowMap() {
    }

    public static boolean isReady() {
        return ready;
    }

    public static int getDepthTexture() {
        return depthTexture;
    }

    public static Matrix4f getViewProjection() {
        return VIEW_PROJECTION;
    }

    /** Направление к солнцу для текущего игрового времени. */
    private static Vector3f sunDirection() {
        class_310 client = class_310.method_1551();
        // With no world the fraction is 0.25; a time of 18000 gives 0.75.
        float dayFraction = client.field_1687 == null ? 0.25f
                : ((client.field_1687.method_8532() % 24000L) / 24000.0f);
        // При доле суток 0.25 солнце в зените (+Y).
        float sunAngle = (dayFraction - 0.25f) * ((float) Math.PI * 2.0f);
        // A fraction of 0.25 gives angle 0 and direction (0, 1, 0.3) normalized; 0.75 gives angle
        // pi, so y is -1; the constant z of 0.3 tilts the light off the X-Y plane.
        return new Vector3f((float) Math.sin(sunAngle), (float) Math.cos(sunAngle), 0.3f).normalize();
    }

    /** Построение depth-pass тени; вызывать в рендер-потоке. */
    public static void render(class_243 cameraPosition) {
        RenderSystem.assertOnRenderThread();
        // Cleared first, so every early return leaves the map marked not ready.
        ready = false;
        if (!QuarovexConfig.shadowsActive() || !QuarovexConfig.regionBatchingActive()) {
            return;
        }
        if (!ensureResources()) {
            return;
        }
        ObjectArrayList<TerrainRegion> regions = RegionManager.getTouchedRegions();
        if (regions.isEmpty()) {
            return;
        }
        buildMatrix();

        class_310 client = class_310.method_1551();
        // Captured so the main framebuffer can be rebound once the pass ends.
        class_276 main = client.method_1522();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GlStateManager._viewport(0, 0, resolution, resolution);
        GlStateManager._clearDepth(1.0);
        GlStateManager._clear(GL11.GL_DEPTH_BUFFER_BIT, class_310.field_1703);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();

        program.bind();
        program.setInt("Sampler0", 0);
        program.setMatrix("ShadowViewProj", VIEW_PROJECTION);

        // A single sequential index buffer serves every region; drawRegion grows it to the largest
        // count it submits.
        RenderSystem.class_5590 indexBuffer = RenderSystem.getSequentialBuffer(class_293.class_5596.field_27382);
        int glMode = class_293.class_5596.field_27382.field_27383;

        for (int layer = 0; layer < RegionManager.LAYER_COUNT; layer++) {
            if (!RegionManager.isManaged(layer)) {
                continue;
            }
            // Layer 0 uses a cutoff of 0, which discards nothing; other layers discard texels
            // whose alpha is below 0.1.
            program.setFloat("AlphaCutoff", layer == 0 ? 0.0f : 0.1f);
            for (int r = 0; r < regions.size(); r++) {
                drawRegion(regions.get(r), layer, cameraPosition, indexBuffer, glMode);
            }
        }

        TerrainShaderProgram.unbind();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        // Restores the main framebuffer as the target, and the boolean argument asks it to set its
        // viewport too.
        main.method_1235(true);
        ready = true;
    }

    private static void drawRegion(TerrainRegion region, int layer, class_243 cameraPosition,
                                   RenderSystem.class_5590 indexBuffer, int glMode) {
        IntArrayList counts = region.getBatchCounts(layer);
        if (counts.isEmpty()) {
            return;
        }
        RegionArena arena = region.getArena(layer);
        if (arena == null) {
            return;
        }
        IntArrayList baseVertices = region.getBatchBaseVertex(layer);
        // Only the first MAX_DRAWS entries are submitted, so 70 visible sections give 64 draws.
        int draws = Math.min(counts.size(), MAX_DRAWS);
        int maxIndexCount = 0;
        for (int i = 0; i < draws; i++) {
            int count = counts.getInt(i);
            COUNTS.put(i, count);
            BASE_VERTICES.put(i, baseVertices.getInt(i));
            if (count > maxIndexCount) {
                maxIndexCount = count;
            }
        }
        // The limits set the draw count LWJGL passes to GL, so all three buffers must share the
        // same limit.
        COUNTS.limit(draws).position(0);
        BASE_VERTICES.limit(draws).position(0);
        INDEX_OFFSETS.limit(draws).position(0);

        arena.bindForDraw();
        // The index buffer must hold at least the largest per-draw count before the draw.
        indexBuffer.method_43410(maxIndexCount);

        // Region origin relative to the camera, matching a light matrix centred on the camera at
        // the origin.
        program.setVec3("ChunkOffset",
                (float) (region.getOriginX() - cameraPosition.field_1352),
                (float) (region.getOriginY() - cameraPosition.field_1351),
                (float) (region.getOriginZ() - cameraPosition.field_1350));

        GL32.glMultiDrawElementsBaseVertex(glMode, COUNTS, indexBuffer.method_31924().field_27374,
                INDEX_OFFSETS, BASE_VERTICES);

        // Clearing restores the limits to full capacity for the next region.
        COUNTS.clear();
        BASE_VERTICES.clear();
        INDEX_OFFSETS.clear();
    }

    /**
     * The eye sits 2 times extent along the sun direction and looks at the origin, and the ortho
     * box spans plus or minus extent with far at 4 times extent; extent 128 puts the eye 256 away
     * with far 512, reaching 256 beyond the camera.
     */
    private static void buildMatrix() {
        float extent = QuarovexConfig.shadowDistance;
        Vector3f direction = sunDirection();
        Vector3f eye = new Vector3f(direction).mul(extent * 2f);
        // При почти вертикальном направлении берём другой вектор up,
        // иначе lookAt вырождается.
        Vector3f up = Math.abs(direction.y) > 0.99f ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
        VIEW_PROJECTION.identity()
                .ortho(-extent, extent, -extent, extent, 0.1f, extent * 4f)
                .lookAt(eye, new Vector3f(0, 0, 0), up);
    }

    private static boolean ensureResources() {
        int wanted = QuarovexConfig.shadowResolution;
        // The resources are rebuilt only when there is no program yet or the configured resolution
        // has changed.
        if (program != null && resolution == wanted) {
            return true;
        }
        // Old GL objects are freed before new ones are created.
        release();
        resolution = wanted;
        try {
            program = TerrainShaderProgram.compile(ShadowShaderSource.VERTEX, ShadowShaderSource.FRAGMENT);
        } catch (TerrainShaderProgram.ShaderCompileException e) {
            Quarovex.LOGGER.error("Шейдер теней не собрался, тени отключены:\n{}", e.getMessage());
            // Turning shadows off in the config makes later render calls return early instead of
            // retrying the compile.
            QuarovexConfig.shadows = false;
            return false;
        }

        depthTexture = GlStateManager._genTexture();
        RenderSystem.bindTexture(depthTexture);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL13.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL13.GL_CLAMP_TO_EDGE);
        // Allocates 24-bit depth storage at resolution squared with no initial data.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT24, resolution, resolution,
                0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);

        fbo = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D, depthTexture, 0);
        // The framebuffer has no color attachment, so both the draw and read buffers are set to
        // none.
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL11.glReadBuffer(GL11.GL_NONE);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        return true;
    }

    private static void release() {
        if (program != null) {
            program.close();
            program = null;
        }
        if (fbo != 0) {
            GlStateManager._glDeleteFramebuffers(fbo);
            fbo = 0;
        }
        if (depthTexture != 0) {
            GlStateManager._deleteTexture(depthTexture);
            depthTexture = 0;
        }
        ready = false;
    }

    /** Освобождает ресурсы при перезагрузке ресурсов; они пересоздаются при следующем рендере. */
    public static void onResourceReload() {
        release();
        // A resolution of 0 cannot match the configured value, so the next ensureResources
        // rebuilds everything.
        resolution = 0;
    }
}
