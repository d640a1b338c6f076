// Stand-in for the game's launcher and Fabric Loader's start-up (the example): opens a hidden GLFW window with
// a 3.2 core context, builds the client stand-in, calls each "main" entrypoint of fabric.mod.json, then reads
// lines from standard input: "/..." goes to the chat-command path, ":screen" opens the Quarovex settings screen,
// ":press N" presses its widget N. No mixin weaver runs here. Not shipped.
package net.minecraft.client.main;

import com.mojang.blaze3d.systems.RenderSystem;
import com.quarovex.client.gui.QuarovexSettingsScreen;
import com.quarovex.command.QuarovexCommand;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4264;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class Main {
    private Main() {
    }

    /**
     * The command-line args are ignored, unlike the game's Main, which parses its launch options;
     * standard input drives this loop instead.
     */
    public static void main(String[] args) throws Exception {
        long window = openWindow(854, 480);
        class_310 client = new class_310(854, 480);

        for (String entrypoint : mainEntrypoints()) {
            ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
        }

        List<class_2561> chat = client.field_1705.method_1743().getMessages();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            int seen = chat.size();
            if (line.startsWith("/")) {
                if (!QuarovexCommand.handle(line.substring(1))) {
                    System.out.println("(not a Quarovex command: it would go to the server)");
                }
            } else if (line.equals(":screen")) {
                client.method_1507(new QuarovexSettingsScreen(null));
                printWidgets(client);
            } else if (line.startsWith(":press ") && client.field_1755 != null) {
                List<class_364> widgets = client.field_1755.method_25396();
                int index = Integer.parseInt(line.substring(7).strip()) - 1;
                if (index >= 0 && index < widgets.size() && widgets.get(index) instanceof class_4264 button) {
                    button.method_25306();
                    printWidgets(client);
                } else {
                    System.out.println("(no widget " + (index + 1) + ")");
                }
            } else if (!line.isEmpty()) {
                System.out.println("(unknown input: /command, :screen or :press N)");
            }
            RenderSystem.replayQueue();
            for (class_2561 message : chat.subList(seen, chat.size())) {
                System.out.println("[chat] " + message.getString());
            }
        }
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    /** A hidden GLFW window with a current 3.2 core forward-compatible context; this thread renders. */
    public static long openWindow(int width, int height) {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (is there a display? try xvfb-run)");
        }
        // The window stays hidden, unlike the game's, which is shown.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(width, height, "Minecraft 1.20.1", 0L, 0L);
        if (window == 0L) {
            throw new IllegalStateException("No OpenGL 3.2 core context");
        }
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        RenderSystem.initRenderThread();
        return window;
    }

    private static void printWidgets(class_310 client) {
        if (client.field_1755 == null) {
            System.out.println("(screen closed)");
            return;
        }
        System.out.println("== " + client.field_1755.field_22785.getString() + " ==");
        List<class_364> widgets = client.field_1755.method_25396();
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.get(i) instanceof class_339 widget) {
                System.out.println((i + 1) + ". " + widget.method_25369().getString());
            }
        }
    }

    /**
     * Fabric Loader parses fabric.mod.json as JSON; this finds only the first "main" array by
     * regular expression and takes its quoted strings as class names.
     */
    private static List<String> mainEntrypoints() throws Exception {
        try (InputStream json = Main.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            String text = new String(json.readAllBytes(), StandardCharsets.UTF_8);
            Matcher main = Pattern.compile("\"main\"\\s*:\\s*\\[([^\\]]*)]").matcher(text);
            if (!main.find()) {
                return List.of();
            }
            return Pattern.compile("\"([^\"]+)\"").matcher(main.group(1)).results().map(m -> m.group(1)).toList();
        }
    }
}
