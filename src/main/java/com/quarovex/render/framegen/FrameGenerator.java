/*
 * Keeps a copy of one rendered frame's color and depth, together with the view-projection matrix
 * and camera position it was drawn with, and on chosen frames draws that copy back into the target
 * framebuffer instead of a fresh render. beginFrame advances a counter that shouldGenerate tests
 * against the configured interval. capture blits the framebuffer into private textures and records
 * the camera; warp blits them back and, if the camera moved, redraws them through a reprojection
 * shader over a screen-covering grid. GL objects are built lazily by ensureResources and dropped
 * by release, and all state is static and touched only on the render thread.
 */
package com.quarovex.render.framegen;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quarovex.Quarovex;
import com.quarovex.config.QuarovexConfig;
import com.quarovex.shader.TerrainShaderProgram;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraft.class_243;
import net.minecraft.class_276;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Пропускает часть кадров, подменяя их перепроецированием прошлого.
 */
public final class FrameGenerator {

    /**
     * Null until ensureResources compiles the shader, and again after release or a failed compile;
     * warp returns false while it is null.
     */
    @Nullable
    private static TerrainShaderProgram program;

    /**
     * The two textures are attachments of copyFbo; zero means not allocated, which release relies
     * on.
     */
    private static int colorCopy;
    private static int depthCopy;
    private static int copyFbo;

    /**
     * Grid vertex array and buffer built by buildGrid; gridVertices is the draw count passed to
     * glDrawArrays.
     */
    private static int gridVao;
    private static int gridVbo;
    private static int gridVertices;

    /**
     * Size and grid step the resources were last built for; warp refuses any framebuffer of a
     * different size.
     */
    private static int width;
    private static int height;
    private static int gridStep;

    private FrameGenerator() {
    }

    /**
     * Filled by capture; the inverse is computed once there so each warp can reuse it as
     * InvPrevViewProj.
     */
    private static final Matrix4f PREVIOUS_VIEW_PROJECTION = new Matrix4f();
    private static final Matrix4f INVERSE_PREVIOUS = new Matrix4f();
    private static class_243 previousCamera = class_243.field_1353;
    private static boolean hasPreviousFrame;
    private static long frameCounter;

    /**
     * Пора ли генерировать этот кадр. Первый кадр всегда настоящий — перепроецировать пока нечего,
     * а интервал {@code 1} оставляет функцию выключенной, не выключая её.
     */
    public static boolean shouldGenerate() {
        // With interval 3, counter values 1 and 2 generate and 3 renders for real; with interval 1
        // every remainder is 0, so nothing is generated.
        return QuarovexConfig.frameGenerationActive() && hasPreviousFrame
                && frameCounter % QuarovexConfig.frameGenerationInterval != 0;
    }

    public static void beginFrame() {
        frameCounter++;
    }

    public static void invalidate() {
        // GL objects stay allocated; warp fails until the next capture sets the flag again.
        hasPreviousFrame = false;
    }

    /**
     * Запоминает кадр и камеру, под которую он снят.
     */
    public static void capture(class_276 framebuffer, Matrix4f viewProjection, class_243 cameraPosition) {
        RenderSystem.assertOnRenderThread();

        if (!QuarovexConfig.frameGenerationActive() || framebuffer == null || !framebuffer.field_1478) {
            return;
        }

        // A size or grid-step change rebuilds everything through release, which clears
        // hasPreviousFrame; if the shader fails to compile, nothing is captured.
        if (!ensureResources(framebuffer.field_1482, framebuffer.field_1481)) {
            return;
        }

        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer.field_1476);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copyFbo);
        // Color and depth go in one blit, and GL only allows GL_NEAREST when depth is included.
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        // Both targets are reset to 0 so later draws cannot land in copyFbo.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        framebuffer.method_1235(false);

        PREVIOUS_VIEW_PROJECTION.set(viewProjection);
        INVERSE_PREVIOUS.set(viewProjection).invert();
        // The camera is stored by reference alongside the matrix, so the pair always describes the
        // same captured frame.
        previousCamera = cameraPosition;
        hasPreviousFrame = true;
    }

    /**
     * Подставляет перепроецированный прошлый кадр.
     *
     * @return удалось ли подставить кадр
     */
    public static boolean warp(class_276 framebuffer, Matrix4f viewProjection, class_243 cameraPosition) {
        RenderSystem.assertOnRenderThread();

        // The caller has to render normally on false; nothing is resized here, only capture
        // rebuilds resources.
        if (program == null || !hasPreviousFrame || framebuffer == null
                || framebuffer.field_1482 != width || framebuffer.field_1481 != height) {
            return false;
        }

        // Цвет и глубина — в одном блите.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, copyFbo);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer.field_1476);
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        framebuffer.method_1235(false);

        // С места не двигались — расплывать нечего, это просто перелив buffer'а.
        if (previousCamera.method_1025(cameraPosition) < 1.0e-8
                && PREVIOUS_VIEW_PROJECTION.equals(viewProjection, 1.0E-6f)) {
            return true;
        }

        // Камера едет — генерировать. Сдвиг считаем в double и лишь потом сужаем до float,
        // чтобы большие мировые координаты не теряли точность:
        float shiftX = (float) (previousCamera.field_1352 - cameraPosition.field_1352);
        float shiftY = (float) (previousCamera.field_1351 - cameraPosition.field_1351);
        float shiftZ = (float) (previousCamera.field_1350 - cameraPosition.field_1350);

        // Depth test ALWAYS with writes on makes every grid fragment overwrite the blitted depth,
        // blending off overwrites color, and culling off keeps triangles whatever winding the
        // shader outputs.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_ALWAYS);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();

        program.bind();
        // Sampler units 0 and 1 must match the texture bindings made below.
        program.setInt("ColorTexture", 0);
        program.setInt("DepthTexture", 1);
        program.setMatrix("InvPrevViewProj", INVERSE_PREVIOUS);
        program.setMatrix("ViewProj", viewProjection);
        program.setVec3("CameraShift", shiftX, shiftY, shiftZ);
        program.setFloat("StretchLimit", QuarovexConfig.frameGenerationStretchLimit);

        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(colorCopy);
        RenderSystem.activeTexture(GL13.GL_TEXTURE1);
        RenderSystem.bindTexture(depthCopy);
        // Unit 0 is left active for later code.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);

        GlStateManager._glBindVertexArray(gridVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, gridVertices);
        GlStateManager._glBindVertexArray(0);

        TerrainShaderProgram.unbind();
        // Возвращаем обычное состояние: отсечение граней и глубина с LEQUAL.
        RenderSystem.enableCull();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        // True means the framebuffer now holds the warped frame.
        return true;
    }

    private static boolean ensureResources(int newWidth, int newHeight) {
        // Step is at least 2; a configured 0 or 1 becomes 2.
        int step = Math.max(2, QuarovexConfig.frameGenerationGridStep);
        // Rebuilt only when the program is missing or size or step changed.
        if (program != null && newWidth == width && newHeight == height && step == gridStep) {
            return true;
        }
        release();
        // width and height must be set before createTexture and buildGrid, which read them.
        width = newWidth;
        height = newHeight;
        gridStep = step;

        try {
            program = TerrainShaderProgram.compile(FrameGenShaderSource.VERTEX, FrameGenShaderSource.FRAGMENT);
        } catch (TerrainShaderProgram.ShaderCompileException exception) {
            Quarovex.LOGGER.error("Шейдер генерации кадров не собрался, функция отключена:\n{}", exception.getMessage());
            // Иначе сборка повторялась бы на каждом кадре. Отключаем в памяти, не на диске.
            QuarovexConfig.frameGeneration = false;
            return false;
        }

        colorCopy = createTexture(GL30.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        depthCopy = createTexture(GL11.GL_DEPTH_COMPONENT, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);

        // copyFbo gets both copy textures attached, so one blit fills or reads color and depth
        // together.
        copyFbo = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, copyFbo);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D, colorCopy, 0);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D, depthCopy, 0);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

        buildGrid();
        return true;
    }

    /**
     * Leaves the new texture bound on the active unit; passing a null buffer allocates storage
     * without uploading pixels.
     */
    private static int createTexture(int internalFormat, int format, int type) {
        int id = GlStateManager._genTexture();
        RenderSystem.bindTexture(id);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        return id;
    }

    private static void buildGrid() {
        // For 1920x1080 with step 16: 120 by 67 cells (1080/16 truncates), 48240 vertices and
        // 96480 floats; a screen narrower than the step still gets one cell.
        int cellsX = Math.max(1, width / gridStep);
        int cellsY = Math.max(1, height / gridStep);
        // Six vertices per cell: two triangles sharing the x0,y0 to x1,y1 diagonal, in 0..1
        // coordinates.
        gridVertices = cellsX * cellsY * 6;

        // Off-heap buffer, freed once glBufferData has copied it.
        FloatBuffer data = MemoryUtil.memAllocFloat(gridVertices * 2);
        float stepX = 1.0f / cellsX;
        float stepY = 1.0f / cellsY;

        for (int y = 0; y < cellsY; y++) {
            for (int x = 0; x < cellsX; x++) {
                float x0 = x * stepX;
                float y0 = y * stepY;
                float x1 = x0 + stepX;
                float y1 = y0 + stepY;
                data.put(x0).put(y0).put(x1).put(y0).put(x1).put(y1);
                data.put(x0).put(y0).put(x1).put(y1).put(x0).put(y1);
            }
        }
        // flip limits the upload to the floats actually written.
        data.flip();

        gridVao = GlStateManager._glGenVertexArrays();
        gridVbo = GlStateManager._glGenBuffers();
        GlStateManager._glBindVertexArray(gridVao);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, gridVbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        // Attribute 0 holds two floats per vertex with an 8-byte stride; the pointer captures
        // gridVbo, so unbinding the array buffer afterwards does not detach it.
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 2 * Float.BYTES, 0L);
        GlStateManager._glBindVertexArray(0);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        MemoryUtil.memFree(data);
    }

    /**
     * Each handle is checked against 0 and then zeroed, so repeated calls delete nothing twice.
     */
    private static void release() {
        if (program != null) {
            program.close();
            program = null;
        }
        if (copyFbo != 0) {
            GlStateManager._glDeleteFramebuffers(copyFbo);
            copyFbo = 0;
        }
        if (colorCopy != 0) {
            GlStateManager._deleteTexture(colorCopy);
            colorCopy = 0;
        }
        if (depthCopy != 0) {
            GlStateManager._deleteTexture(depthCopy);
            depthCopy = 0;
        }
        if (gridVbo != 0) {
            GlStateManager._glDeleteBuffers(gridVbo);
            gridVbo = 0;
        }
        if (gridVao != 0) {
            GlStateManager._glDeleteVertexArrays(gridVao);
            gridVao = 0;
        }
        hasPreviousFrame = false;
    }

    /**
     * With program null the next capture rebuilds everything, and warp returns false until then.
     */
    public static void onResourceReload() {
        release();
        width = 0;
        height = 0;
    }
}
