/*
 * Runs a chain of full-screen post effects over the frame already drawn into the main framebuffer.
 * add and select read a pack file, wrap it into a fragment shader and keep the compiled programs
 * in the static EFFECTS list. render copies the frame's color and depth once per frame, then draws
 * each effect as one full-screen triangle. Effects alternate between two intermediate textures,
 * and the last effect writes straight back to the main framebuffer. A pack whose source mentions
 * quarovex_ao gets two passes: an occlusion pass into an R8 texture, then a depth-aware blur that
 * multiplies the result into color. GL targets live in static fields sized to the frame and are
 * rebuilt on a size change or after onResourceReload; disable, add, remove and render assert the
 * render thread.
 */
package com.quarovex.shader;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.quarovex.Quarovex;
import com.quarovex.config.QuarovexConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * Полноэкранные пост-эффекты: читает сцену (цвет + глубину), выдаёт результат на экран.
 *
 * <p>Цепочка — это список до {@link #MAX_EFFECTS} эффектов, выполняемых по очереди.
 * Весь список сбрасывает {@link #disable()}.</p>
 *
 * <p>Промежуточные цели — ping-pong из двух текстур. Каждый эффект пишет в одну и читает цвет
 * из другой; глубина всегда берётся из копии сцены.</p>
 *
 * <p>FBO, текстуры и VAO принадлежат этому классу.</p>
 */
public final class PostProcessStage {
    /**
     * add checks this bound before reading any file. With four effects the ping slots written are
     * 0, 1 and 0, and the fourth effect goes to the main framebuffer.
     */
    public static final int MAX_EFFECTS = 4;

    private PostProcessStage() {
    }

    /**
     * Эффект цепочки. С {@code aoBlur} это пара проходов: пак считает только затенение,
     * второй проход размывает его и накладывает на цвет.
     */
    private record Effect(String name, TerrainShaderProgram program, @Nullable TerrainShaderProgram aoBlur) {
        /**
         * Frees both programs of the effect; disable and remove call it when an effect leaves the
         * chain.
         */
        void close() {
            program.close();
            if (aoBlur != null) {
                aoBlur.close();
            }
        }
    }

    /**
     * Index order is execution order. Names are unique here because add rejects duplicates, and
     * isActive and render test only whether the list is empty.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();

    /**
     * Holds the frame color copied by copyFrame and is the color input of the first effect. A
     * value of 0 also tells ensureTextures that no targets exist yet.
     */
    private static int colorCopy;
    /**
     * Bound to unit 1 for every pass, so every effect sees the scene depth even after earlier
     * effects have replaced the color.
     */
    private static int depthCopy;
    /**
     * Blit target in copyFrame, with colorCopy and depthCopy attached.
     */
    private static int copyFbo;
    /** Затенение от пака в R8. */
    private static int aoTexture;
    /**
     * Target of the occlusion pass; it has a color attachment only.
     */
    private static int aoFbo;
    /**
     * Effect i writes slot i % 2 and the next effect reads that slot, so no effect reads the
     * texture it is writing.
     */
    private static final int[] pingTexture = new int[2];
    private static final int[] pingFbo = new int[2];
    /**
     * Has no attributes. The vertex shader builds positions from gl_VertexID, but a vertex array
     * must still be bound for the draw call.
     */
    private static int emptyVao;
    /**
     * Size the targets were created with; ensureTextures compares against it and copyFrame uses it
     * as the blit rectangle.
     */
    private static int width;
    private static int height;
    /**
     * Set after the first GL error is logged and never cleared, so later errors are not logged.
     */
    private static boolean errorReported;

    public static boolean isActive() {
        return !EFFECTS.isEmpty();
    }

    /**
     * Returns a new list in chain order; changing it does not touch EFFECTS.
     */
    public static List<String> getActiveNames() {
        List<String> names = new ArrayList<>(EFFECTS.size());
        for (Effect effect : EFFECTS) {
            names.add(effect.name());
        }
        return names;
    }

    /**
     * Вся цепочка одной строкой через {@code " + "}, или {@code null}, если она пуста.
     */
    @Nullable
    public static String getActiveName() {
        // For a chain of "a" then "b" this gives "a + b".
        return EFFECTS.isEmpty() ? null : String.join(" + ", getActiveNames());
    }

    /**
     * Only the programs are closed here. Textures and FBOs stay allocated for the next effect.
     */
    public static void disable() {
        RenderSystem.assertOnRenderThread();
        for (Effect effect : EFFECTS) {
            effect.close();
        }
        EFFECTS.clear();
    }

    /**
     * Заменяет всю цепочку одним эффектом.
     * @return {@code null} при успехе, иначе текст ошибки
     */
    @Nullable
    public static String select(Path file, String name) {
        // The old effects are closed first, so a failed add leaves the chain empty rather than
        // restoring it.
        disable();
        return add(file, name);
    }

    /**
     * Добавляет эффект в конец цепочки.
     * @return {@code null} при успехе, иначе текст ошибки
     */
    @Nullable
    public static String add(Path file, String name) {
        RenderSystem.assertOnRenderThread();

        // This runs before the duplicate check and before reading, so a full chain reports the
        // size error even for a name already present.
        if (EFFECTS.size() >= MAX_EFFECTS) {
            return "В цепочке уже " + MAX_EFFECTS + " эффектов";
        }
        // Names are compared exactly, so the same file can be added again under a different name.
        for (Effect effect : EFFECTS) {
            if (effect.name().equals(name)) {
                return "Эффект уже включён: " + name;
            }
        }

        String source;
        try {
            // Files.readString decodes UTF-8. Malformed bytes raise an IOException subclass and
            // end up in this same error text.
            source = Files.readString(file);
        } catch (IOException e) {
            return "Не удалось прочитать " + file.getFileName() + ": " + e.getMessage();
        }

        // quarovex_ao включает режим затенения с размытием; иначе нужен quarovex_post.
        boolean aoMode = source.contains("quarovex_ao");
        // Both checks are plain substring searches, so a mention inside a comment also counts.
        // When both names appear, quarovex_ao wins.
        if (!aoMode && !source.contains("quarovex_post")) {
            return "В паке нет ни quarovex_post(), ни quarovex_ao()";
        }

        // Stays null for single-pass effects; Effect and render treat a null aoBlur as a single
        // pass.
        TerrainShaderProgram blur = null;
        TerrainShaderProgram program;
        try {
            // Vertex IDs 0, 1 and 2 give corners (0,0), (2,0) and (0,2), which become clip
            // positions (-1,-1), (3,-1) and (-1,3). That one triangle covers the screen, with
            // texCoord running from 0 to 1 across it.
            program = TerrainShaderProgram.compile(
                    "#version 150\n\nout vec2 texCoord;\n\nvoid main() {\n    vec2 corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);\n    texCoord = corner;\n    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);\n}\n",
                    aoMode ? PostShaderSource.buildAoFragment(source) : PostShaderSource.buildFragment(source));
            if (aoMode) {
                // The blur shader leaves pixels at depth 1.0 unchanged. Otherwise it averages
                // occlusion over a (2·BlurRadius+1)² square, for example 25 taps at radius 2. It
                // skips taps off screen or whose view-space depth differs from the center by more
                // than DepthTolerance, and multiplies color.rgb by the average.
                blur = TerrainShaderProgram.compile(
                        "#version 150\n\nout vec2 texCoord;\n\nvoid main() {\n    vec2 corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);\n    texCoord = corner;\n    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);\n}\n",
                        "#version 150\n\nuniform sampler2D ColorTexture;\nuniform sampler2D DepthTexture;\nuniform sampler2D AoTexture;\nuniform mat4 InvProjMat;\nuniform vec2 ScreenSize;\nuniform int BlurRadius;\nuniform float DepthTolerance;\n\nin vec2 texCoord;\nout vec4 fragColor;\n\nfloat viewDepth(vec2 uv) {\n    float depth = texture(DepthTexture, uv).r;\n    vec4 clip = vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);\n    vec4 view = InvProjMat * clip;\n    return view.z / view.w;\n}\n\nvoid main() {\n    vec4 color = texture(ColorTexture, texCoord);\n    float depth = texture(DepthTexture, texCoord).r;\n\n    if (depth >= 1.0) {\n        fragColor = color;\n        return;\n    }\n\n    float center = viewDepth(texCoord);\n    vec2 texel = 1.0 / ScreenSize;\n\n    float sum = 0.0;\n    float weight = 0.0;\n\n    for (int x = -BlurRadius; x <= BlurRadius; x++) {\n        for (int y = -BlurRadius; y <= BlurRadius; y++) {\n            vec2 uv = texCoord + vec2(x, y) * texel;\n\n            if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) {\n                continue;\n            }\n\n            // \u0421\u043e\u0441\u0435\u0434 \u043d\u0430 \u0434\u0440\u0443\u0433\u043e\u0439 \u043f\u043e\u0432\u0435\u0440\u0445\u043d\u043e\u0441\u0442\u0438 \u2014 \u043d\u0435 \u0443\u0441\u0440\u0435\u0434\u043d\u044f\u0435\u043c, \u0438\u043d\u0430\u0447\u0435 \u0442\u0435\u043d\u044c \u043f\u0435\u0440\u0435\u043b\u044c\u0451\u0442\u0441\u044f\n            // \u0447\u0435\u0440\u0435\u0437 \u043a\u0440\u0430\u0439 \u043e\u0431\u044a\u0435\u043a\u0442\u0430.\n            if (abs(viewDepth(uv) - center) > DepthTolerance) {\n                continue;\n            }\n\n            sum += texture(AoTexture, uv).r;\n            weight += 1.0;\n        }\n    }\n\n    float ao = weight > 0.0 ? sum / weight : texture(AoTexture, texCoord).r;\n\n    fragColor = vec4(color.rgb * ao, color.a);\n}\n");
            }
        } catch (TerrainShaderProgram.ShaderCompileException e) {
            // The compiler's message becomes the error text, and nothing is added to the chain.
            return e.getMessage();
        }

        // Reached only when every compile above succeeded.
        EFFECTS.add(new Effect(name, program, blur));
        Quarovex.LOGGER.info("Пост-эффект добавлен: {}{}", name, aoMode ? " (затенение с размытием)" : "");
        return null;
    }

    /**
     * Убирает один эффект из цепочки, не трогая остальные. {@code true}, если он там был.
     */
    public static boolean remove(String name) {
        RenderSystem.assertOnRenderThread();

        // An index loop lets the match be removed and closed in one step. At most one entry can
        // match because add rejects duplicates.
        for (int i = 0; i < EFFECTS.size(); i++) {
            if (EFFECTS.get(i).name().equals(name)) {
                EFFECTS.remove(i).close();
                return true;
            }
        }
        return false;
    }

    /**
     * Пустая цепочка ничего не делает — ни FBO, ни проходов.
     */
    public static void render() {
        RenderSystem.assertOnRenderThread();

        if (EFFECTS.isEmpty()) {
            return;
        }
        // Без основного framebuffer с глубиной рисовать нечего.
        class_310 client = class_310.method_1551();
        class_276 framebuffer = client.method_1522();
        // The fields passed to ensureTextures below serve as the frame's width and height.
        if (framebuffer == null || !framebuffer.field_1478) {
            return;
        }

        // Must come before copyFrame, because it may recreate copyFbo and the copy textures at a
        // new size.
        ensureTextures(framebuffer.field_1482, framebuffer.field_1481);
        copyFrame(framebuffer);

        // Copied so the invert below does not change the shared projection matrix.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f inverse = new Matrix4f(projection).invert();

        // With depth test and depth writes off, every pixel of the triangle is shaded and the main
        // depth buffer keeps the scene's values. Blending off makes each pass replace its target.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();

        // Последний эффект пишет сразу в основной framebuffer, остальные — в ping-pong текстуры.
        int source = colorCopy;
        // With three effects: effect 0 reads colorCopy and writes ping 0, effect 1 reads ping 0
        // and writes ping 1, and effect 2 reads ping 1 and writes to the main framebuffer.
        for (int i = 0; i < EFFECTS.size(); i++) {
            Effect effect = EFFECTS.get(i);
            boolean last = i == EFFECTS.size() - 1;
            int slot = i % 2;

            if (effect.aoBlur() != null) {
                // Первый проход пишет затенение в aoTexture, второй размывает его и накладывает на цвет.
                bindTarget(framebuffer, aoFbo, false);
                // The occlusion pass gets the same inputs as a normal pass but writes only into
                // aoTexture.
                runPass(effect.program(), source, projection, inverse, framebuffer);

                bindTarget(framebuffer, pingFbo[slot], last);
                // The blur reads the same source color as the occlusion pass, so the occlusion
                // darkens the previous effect's output.
                runBlur(effect.aoBlur(), source, inverse, framebuffer);
            } else {
                bindTarget(framebuffer, pingFbo[slot], last);
                runPass(effect.program(), source, projection, inverse, framebuffer);
            }

            // After the last effect, source is not advanced because that output is not in a ping
            // texture.
            if (!last) {
                source = pingTexture[slot];
            }
        }

        TerrainShaderProgram.unbind();

        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        // Leaves the main framebuffer bound for whatever draws next.
        framebuffer.method_1235(false);
    }

    /**
     * When toScreen is true, ownFbo is ignored and output goes to the main framebuffer via
     * method_1235(false).
     */
    private static void bindTarget(class_276 framebuffer, int ownFbo, boolean toScreen) {
        if (toScreen) {
            framebuffer.method_1235(false);
        } else {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, ownFbo);
        }
    }

    /**
     * Sets what a pack fragment can read: color on unit 0, depth on unit 1, both projection
     * matrices, the pixel size and the game time.
     */
    private static void runPass(TerrainShaderProgram program, int sourceTexture,
                                Matrix4f projection, Matrix4f inverse, class_276 framebuffer) {
        program.bind();
        program.setInt("ColorTexture", 0);
        program.setInt("DepthTexture", 1);
        program.setMatrix("ProjMat", projection);
        program.setMatrix("InvProjMat", inverse);
        program.setVec2("ScreenSize", framebuffer.field_1482, framebuffer.field_1481);
        program.setFloat("QuarovexTime", RenderSystem.getShaderGameTime());

        bindSources(sourceTexture);
        draw();
    }

    /**
     * Размывает {@link #aoTexture} из unit 2 с учётом глубины, чтобы тень не переходила через
     * края объектов, и накладывает результат на цвет.
     */
    private static void runBlur(TerrainShaderProgram blur, int sourceTexture,
                                Matrix4f inverse, class_276 framebuffer) {
        blur.bind();
        blur.setInt("ColorTexture", 0);
        blur.setInt("DepthTexture", 1);
        blur.setInt("AoTexture", 2);
        blur.setMatrix("InvProjMat", inverse);
        blur.setVec2("ScreenSize", framebuffer.field_1482, framebuffer.field_1481);
        // Read from the config on every frame, so changes apply without recompiling.
        blur.setInt("BlurRadius", QuarovexConfig.aoBlurRadius);
        blur.setFloat("DepthTolerance", QuarovexConfig.aoBlurDepthTolerance);

        bindSources(sourceTexture);
        // Unit 0 is made active again, matching the state bindSources leaves.
        RenderSystem.activeTexture(GL13.GL_TEXTURE2);
        RenderSystem.bindTexture(aoTexture);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);

        draw();
    }

    /**
     * Leaves unit 0 active, so later texture binds that do not select a unit land on the color
     * unit.
     */
    private static void bindSources(int sourceTexture) {
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(sourceTexture);
        RenderSystem.activeTexture(GL13.GL_TEXTURE1);
        RenderSystem.bindTexture(depthCopy);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
    }

    private static void draw() {
        GlStateManager._glBindVertexArray(emptyVao);
        // Three vertices and no buffers; positions come from gl_VertexID.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GlStateManager._glBindVertexArray(0);
    }

    /**
     * A size change, for example 1920x1080 to 1280x720, frees and rebuilds every target. colorCopy
     * equal to 0 forces a rebuild even at the same size.
     */
    private static void ensureTextures(int newWidth, int newHeight) {
        if (colorCopy != 0 && newWidth == width && newHeight == height) {
            return;
        }
        release();

        // Must be set before createTexture, which allocates storage at width × height.
        width = newWidth;
        height = newHeight;

        colorCopy = createTexture(GL30.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        // Float depth format, so the blit can copy depth into this texture.
        depthCopy = createTexture(GL11.GL_DEPTH_COMPONENT, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
        aoTexture = createTexture(GL30.GL_R8, GL30.GL_RED, GL11.GL_UNSIGNED_BYTE);
        copyFbo = attach(colorCopy, depthCopy);
        // The occlusion target gets no depth attachment; passes read depth from depthCopy instead.
        aoFbo = attach(aoTexture, 0);

        for (int i = 0; i < 2; i++) {
            pingTexture[i] = createTexture(GL30.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
            pingFbo[i] = attach(pingTexture[i], 0);
        }

        // Created only once, since release keeps it across rebuilds.
        if (emptyVao == 0) {
            emptyVao = GlStateManager._glGenVertexArrays();
        }
    }

    /**
     * A depthAttachment of 0 means color only. The FBO binding is reset to 0 before returning.
     */
    private static int attach(int colorAttachment, int depthAttachment) {
        int fbo = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorAttachment, 0);
        if (depthAttachment != 0) {
            GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthAttachment, 0);
        }
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        return fbo;
    }

    /**
     * Nearest filtering and edge clamping make each sample return a single pixel's value. Storage
     * is allocated without data, and the new texture stays bound on the active unit.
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

    private static void copyFrame(class_276 framebuffer) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer.field_1476);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copyFbo);
        // The rectangles are equal, so nothing is scaled. Nearest filtering is required when the
        // depth bit is part of the blit.
        GL30.glBlitFramebuffer(
                0, 0, width, height,
                0, 0, width, height,
                GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT,
                GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);

        // Rebinds the main framebuffer, because the read and draw bindings were just reset to 0.
        framebuffer.method_1235(false);

        reportGlError();
    }

    private static void reportGlError() {
        if (errorReported) {
            return;
        }

        // glGetError returns whatever error flag is pending, which may come from any earlier GL
        // call, not only the blit. It is logged in hex.
        int error = GL11.glGetError();
        if (error != GL11.GL_NO_ERROR) {
            errorReported = true;
            Quarovex.LOGGER.error("Пост-обработка: ошибка GL 0x{} при подготовке кадра",
                    Integer.toHexString(error));
        }
    }

    private static void release() {
        // Only non-zero handles are deleted. Every field is then zeroed, so a second call deletes
        // nothing.
        for (int fbo : new int[] {copyFbo, aoFbo, pingFbo[0], pingFbo[1]}) {
            if (fbo != 0) {
                GlStateManager._glDeleteFramebuffers(fbo);
            }
        }
        for (int texture : new int[] {colorCopy, depthCopy, aoTexture, pingTexture[0], pingTexture[1]}) {
            if (texture != 0) {
                GlStateManager._deleteTexture(texture);
            }
        }
        // VAO не удаляется: он переживает пересоздание текстур.

        copyFbo = 0;
        aoFbo = 0;
        colorCopy = 0;
        depthCopy = 0;
        aoTexture = 0;
        pingFbo[0] = pingFbo[1] = 0;
        pingTexture[0] = pingTexture[1] = 0;
    }

    /**
     * Сбрасывает текстуры и FBO; они пересоздаются в следующем кадре.
     */
    public static void onResourceReload() {
        // Effects in the chain are kept; only GL targets are dropped. With colorCopy zeroed by
        // release, ensureTextures rebuilds everything on the next render.
        release();
        width = 0;
        height = 0;
    }
}
