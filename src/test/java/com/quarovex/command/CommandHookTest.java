/*
 * Tests the mod's chat-command hook by calling the handler mixin's injected methods through
 * GameHarness with a CallbackInfo from GameHarness.ci(), and treats a cancelled callback as the
 * mod having consumed the command. Before each test a harness client is started and
 * QuarovexConfig.enabled is forced true. Each test then checks config fields, the last chat line,
 * or the atlas texture's LOD bias as GL reports it. The tests cover off and on, a repeated on,
 * leading spaces, pass-through of other commands, the GL change deferred from a non-render thread,
 * the suggestion tree and reloading an edited properties file.
 */
package com.quarovex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.quarovex.GameHarness;
import com.quarovex.config.QuarovexConfig;
import com.quarovex.mixin.client.ClientPlayNetworkHandlerMixin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.class_1059;
import net.minecraft.class_2172;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class CommandHookTest {
    private class_310 client;
    /**
     * The anonymous subclass supplies an instance of the mixin class so its hook methods can be
     * invoked reflectively; every test in the class shares it.
     */
    private final ClientPlayNetworkHandlerMixin handler = new ClientPlayNetworkHandlerMixin() {};

    @BeforeEach
    void host() {
        client = GameHarness.start();
        // Config fields are static and one test switches the mod off, so each test resets enabled
        // to start from a known state.
        QuarovexConfig.enabled = true;
    }

    /**
     * True means the hook cancelled the callback, so the command was handled by the mod and not
     * passed on.
     */
    private boolean send(String command) {
        CallbackInfo ci = GameHarness.ci();
        GameHarness.call(handler, "quarovex$handleCommand", command, ci);
        return ci.isCancelled();
    }

    /**
     * Binds the atlas texture through RenderSystem and reads GL_TEXTURE_LOD_BIAS, so the check
     * sees the GL state rather than the config field; it leaves that texture bound.
     */
    private float atlasLodBias() {
        RenderSystem.bindTexture(client.method_1554().method_24153(class_1059.field_5275).method_4624());
        return GL11.glGetTexParameterf(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_LOD_BIAS);
    }

    @Test
    void offAndOnThroughTheChatHook() {
        assertTrue(send("quarovex off"));
        assertFalse(QuarovexConfig.enabled);
        assertEquals("\u00a7e[Quarovex] Quarovex выключен (ванильное поведение)", GameHarness.lastChat());
        // Off must restore a bias of 0.0, and on must apply 0.5, the textureLodBias value the
        // reload test expects to find in the config file.
        assertEquals(0.0f, atlasLodBias());

        assertTrue(send("quarovex on"));
        assertTrue(QuarovexConfig.enabled);
        assertEquals(0.5f, atlasLodBias());

        // A repeated on is still consumed and adds exactly one chat line, which starts with the
        // status prefix.
        int lines = GameHarness.chat().size();
        assertTrue(send("quarovex on"));
        assertEquals(lines + 1, GameHarness.chat().size());
        assertTrue(GameHarness.lastChat().startsWith("\u00a77[Quarovex] Quarovex включён. entityCulling="));

        // Leading spaces must still match, while an unrelated command must not be cancelled.
        assertTrue(send("  quarovex status"));
        assertFalse(send("gamemode creative"));
    }

    @Test
    void offTheRenderThreadTheLodBiasWaitsForTheQueue() throws Exception {
        // Reload on this thread applies the config's 0.5 bias, giving a known starting value.
        QuarovexCommand.handle("quarovex reload");
        // The async task runs on a pool thread and get() waits for it. Because the GL change is
        // queued there, the bias stays 0.5 until replayQueue runs the queued call here.
        CompletableFuture.runAsync(() -> QuarovexCommand.handle("quarovex off")).get();
        assertEquals(0.5f, atlasLodBias());
        RenderSystem.replayQueue();
        assertEquals(0.0f, atlasLodBias());
    }

    @Test
    void commandTreeGetsTheQuarovexSuggestions() {
        CommandDispatcher<class_2172> dispatcher = new CommandDispatcher<>();
        // The hook registers into whatever dispatcher is in field_3696, so a fresh one is set
        // first to start from an empty tree.
        GameHarness.set(handler, "field_3696", dispatcher);
        GameHarness.call(handler, "quarovex$registerSuggestions", GameHarness.ci());

        CommandNode<class_2172> root = dispatcher.getRoot().getChild("quarovex");
        assertNotNull(root);
        // The expected strings fix both the child names and their iteration order.
        assertEquals("on off status reload shader post", names(root));
        assertEquals("list off", names(root.getChild("shader")));
        assertEquals("list off add remove", names(root.getChild("post")));
    }

    private static String names(CommandNode<class_2172> node) {
        return node.getChildren().stream().map(CommandNode::getName).collect(Collectors.joining(" "));
    }

    @Test
    void reloadReadsTheEditedConfigBack() throws Exception {
        Path config = Path.of("config", "quarovex.properties");
        // The replace only takes effect if the file holds exactly textureLodBias=0.5; otherwise
        // the file is unchanged and the 2.5 assertions fail.
        Files.writeString(config, Files.readString(config).replace("textureLodBias=0.5", "textureLodBias=2.5"));
        assertTrue(send("quarovex reload"));
        assertEquals(2.5f, QuarovexConfig.textureLodBias);
        assertEquals(2.5f, atlasLodBias());
        // The reply must confirm the reread and report the new value.
        assertTrue(GameHarness.lastChat().contains("Конфиг перечитан. Quarovex включён."));
        assertTrue(GameHarness.lastChat().contains("textureLodBias=2.5"));
    }
}
