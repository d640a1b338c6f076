package com.quarovex.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.quarovex.GameHarness;
import com.quarovex.mixin.client.BuiltChunkMixin;
import com.quarovex.mixin.client.ChunkDataAccessor;
import com.quarovex.mixin.client.ChunkInfoAccessor;
import com.quarovex.mixin.client.VertexBufferMixin;
import com.quarovex.mixin.client.WorldRendererMixin;
import com.quarovex.render.region.RegionManager;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_846;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Terrain as the game hands it to the mod: built chunks with one (woven) vertex buffer per layer, the
 * world renderer's chunk-info list, and the camera at (16, 8, 20) looking down -Z through an orthographic
 * projection that maps x -16..16 and y -16..16 onto the 64×64 framebuffer.
 */
public final class TestTerrain {
    public static final class_1921 SOLID = class_1921.method_22720().get(0);
    public static final class_243 CAMERA = new class_243(16.0, 8.0, 20.0);

    public final WorldRendererMixin renderer = new WorldRendererMixin() {};
    public final ObjectArrayList<Object> infos = new ObjectArrayList<>();
    public final class_4587 matrices = new class_4587();
    /**
     * 32 units across 64 pixels, so one block is two pixels.
     */
    public final Matrix4f projection = new Matrix4f().ortho(-16, 16, -16, 16, -100, 100);
    public final class_4184 camera = new class_4184();

    /** What the weaver makes of ChunkInfo and ChunkData: the stand-ins with their accessors. */
    public static final class Info extends class_761.class_762 implements ChunkInfoAccessor {
        Info(class_846.class_851 chunk) {
            super(chunk);
        }

        @Override
        public class_846.class_851 quarovex$getChunk() {
            return field_4124;
        }
    }

    public static final class Data extends class_846.class_849 implements ChunkDataAccessor {
        @Override
        public Set<class_1921> quarovex$getNonEmptyLayers() {
            return field_4450;
        }
    }

    /** A fresh world: no regions yet. */
    public TestTerrain() {
        // Regions are static; clearing them gives each instance a fresh world.
        RegionManager.clear();
        // The renderer shares this list, so sections added here are what the hooks iterate.
        GameHarness.set(renderer, "field_34807", infos);
        camera.setPos(CAMERA);
        // The client's camera is set to the same position as this one.
        class_310.method_1551().field_1773.method_19418().setPos(CAMERA);
    }

    /** A visible built chunk at the section, with the layers it holds geometry for. */
    public class_846.class_851 section(int sx, int sy, int sz, class_1921... layers) {
        class_846.class_851 chunk = GameHarness.weave(BuiltChunkMixin.class, class_846.class_851.class, new Class<?>[0]);
        Data data = new Data();
        for (class_1921 layer : class_1921.method_22720()) {
            // upload() fetches the buffer for whichever layer it is given, so every layer gets
            // one. Only the listed layers count as non-empty.
            chunk.field_4462.put(layer, GameHarness.weave(VertexBufferMixin.class, class_291.class, new Class<?>[0]));
        }
        data.field_4450.addAll(Set.of(layers));
        chunk.setData(data);
        // Section coordinates times 16; for example, section (1,0,0) starts at block x 16.
        setOrigin(chunk, sx << 4, sy << 4, sz << 4);
        infos.add(new Info(chunk));
        return chunk;
    }

    /** BuiltChunk.setOrigin as woven: the head handler, the game's body, the tail handler. */
    public static void setOrigin(class_846.class_851 chunk, int x, int y, int z) {
        // Same order as the woven method: the head handler sees the new origin before the body
        // moves the chunk, and the tail tags the buffers afterwards.
        GameHarness.call(chunk, "quarovex$freeOldSection", x, y, z, GameHarness.ci());
        chunk.method_3653(x, y, z);
        GameHarness.call(chunk, "quarovex$tagBuffers", x, y, z, GameHarness.ci());
    }

    /** Block-format vertices of one quad of the given colour, facing +Z, in section coordinates. */
    public static ByteBuffer quad(float x0, float y0, float x1, float y1, float z, int rgb) {
        // Four vertices of the block format's size.
        ByteBuffer vertices = ByteBuffer.allocateDirect(4 * class_290.field_1590.method_1362()).order(ByteOrder.nativeOrder());
        float[][] corners = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
        for (float[] corner : corners) {
            vertices.putFloat(corner[0]).putFloat(corner[1]).putFloat(z);
            // Colour is written as R, G, B, then alpha 255.
            vertices.put((byte) (rgb >> 16)).put((byte) (rgb >> 8)).put((byte) rgb).put((byte) 0xFF);
            vertices.putFloat(0.5f).putFloat(0.5f);
            vertices.putShort((short) 240).putShort((short) 240);
            // 127 on Z is the packed +Z normal; the fourth byte pads.
            vertices.put((byte) 0).put((byte) 0).put((byte) 127).put((byte) 0);
        }
        return vertices.flip();
    }

    /** Uploads one quad of the given colour through the layer's vertex buffer; true when the mod took it. */
    public static boolean upload(class_846.class_851 chunk, class_1921 layer, float x0, float y0, float x1, float y1,
                                 float z, int rgb) {
        return upload(chunk, layer, quad(x0, y0, x1, y1, z, rgb), ByteBuffer.allocateDirect(0),
                class_293.class_5595.field_27373, true);
    }

    /** Uploads built vertices (and, unless sequential, their own indices) through the layer's vertex buffer. */
    public static boolean upload(class_846.class_851 chunk, class_1921 layer, ByteBuffer vertices, ByteBuffer indices,
                                 class_293.class_5595 indexType, boolean sequential) {
        // Whole vertices only. Every 4 vertices need 6 indices, so one quad gives 6.
        int vertexCount = vertices.remaining() / class_290.field_1590.method_1362();
        class_287.class_7433 built = new class_287.class_7433(vertices, indices,
                new class_287.class_4574(class_290.field_1590, vertexCount, vertexCount / 4 * 6,
                        class_293.class_5596.field_27382, indexType, false, sequential));
        CallbackInfo ci = GameHarness.ci();
        GameHarness.call(chunk.field_4462.get(layer), "quarovex$uploadToRegion", built, ci);
        // Cancelled means the mod took the upload instead of the vertex buffer.
        return ci.isCancelled();
    }

    /** setupTerrain's tail: the visible pass over the chunk-info list. */
    public void visiblePass() {
        // The frustum hook runs before collection, in the order setupTerrain calls them.
        GameHarness.call(renderer, "quarovex$onFrustumApplied", new class_4604(), GameHarness.ci());
        GameHarness.call(renderer, "quarovex$collectVisibleSections", camera, new class_4604(), false, false, GameHarness.ci());
    }

    /** The render hook that runs before the first layer (shadow map, lights, frame generation). */
    public void beforeLayers() {
        GameHarness.call(renderer, "quarovex$renderShadowMap", matrices, 0.0f, 0L, false, camera, new class_757(),
                new class_765(), projection, GameHarness.ci());
    }

    /** After the third layer: the frame generator keeps real frames. */
    public void afterLayers() {
        GameHarness.call(renderer, "quarovex$captureFrame", matrices, 0.0f, 0L, false, camera, new class_757(),
                new class_765(), projection, GameHarness.ci());
    }

    /** A frame of one layer on a black screen. */
    public class_276 frame(class_1921 layer) {
        GameHarness.clear(class_310.method_1551().method_1522(), 0, 0, 0);
        return drawLayer(layer);
    }

    /** renderLayer for one layer, as the game runs it: the host's state, then the mod's region draw. */
    public class_276 drawLayer(class_1921 layer) {
        class_276 framebuffer = class_310.method_1551().method_1522();
        framebuffer.method_1235(true);
        int atlas = class_310.method_1551().method_1554().method_24153(class_1059.field_5275).method_4624();
        // The atlas is bound on units 2 and 0 and unit 0 is left active, matching the state the
        // region draw expects from the host.
        RenderSystem.activeTexture(GL13.GL_TEXTURE2);
        RenderSystem.bindTexture(atlas);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(atlas);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        // Depth uses LEQUAL and culling is off, so quads draw whatever their winding.
        RenderSystem.disableCull();
        GameHarness.call(renderer, "quarovex$drawRegions", layer, matrices, CAMERA.field_1352, CAMERA.field_1351,
                CAMERA.field_1350, projection, GameHarness.ci());
        return framebuffer;
    }
}
