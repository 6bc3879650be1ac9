// Stand-in for Minecraft's net.minecraft.client.main.Main, written from the mod's calls.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The console start: makes the client, then reads one command per line from standard input until `quit`. */
public class Main {
    public static void main(String[] args) throws IOException {
        File runDir = new File(args.length > 0 ? args[0] : "run");
        runDir.mkdirs();
        System.out.println("=== Wanderers stand-in console (type `quit` to leave) ===");
        Minecraft mc = new Minecraft(runDir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                if (!clientVerb(mc, line)) System.out.println("[console] unknown command: " + line);
            } catch (RuntimeException e) {
                System.out.println("[console] " + line + " failed: " + e);
                e.printStackTrace(System.out);
            }
        }
        System.out.println("[console] bye");
    }

    /** The client's verbs: /command (client commands first), key, screen [all], hud, click, clickat, scroll, type, esc, clipboard. False when the line is not one of them. */
    public static boolean clientVerb(Minecraft mc, String line) {
        if (line.startsWith("/")) {
            if (mc.getSingleplayerServer() == null) System.out.println("[console] no server running for " + line);
            else mc.sendCommand(line);
            return true;
        }
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].strip() : "";
        switch (w[0]) {
            case "key" -> {
                KeyMapping key = KeyMapping.byName(rest);
                if (key == null) {
                    System.out.println("[key] no key binding named " + rest);
                    return true;
                }
                // As the keyboard does: the key event fires; an open screen takes the key, else the binding is pressed.
                System.out.println("[key] press " + key.getName());
                NeoForge.EVENT_BUS.post(new InputEvent.Key(key.getKey(), 0, 1, 0));
                if (mc.screen != null) mc.screen.keyPressed(key.getKey(), 0, 0);
                else key.press();
                mc.tick();
            }
            case "screen" -> printScreen(mc, rest.equals("all"));
            case "hud" -> {
                for (GuiGraphics.Draw d : mc.lastHud.draws()) System.out.println("  " + d);
                for (String t : net.minecraft.client.gui.Font.WORLD_TEXT) System.out.println("  world text \"" + t + "\"");
            }
            case "click" -> click(mc, rest);
            case "clipboard" -> mc.keyboardHandler.setClipboard(rest);
            case "clickat" -> {
                String[] xy = rest.split("\\s+");
                clickAt(mc, Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            }
            case "scroll" -> { // scroll <lines> [x y]: the wheel over the point (the screen's middle by default); negative scrolls down
                String[] v = rest.isEmpty() ? new String[]{"-1"} : rest.split("\\s+");
                if (mc.screen == null) System.out.println("[scroll] no screen open");
                else {
                    double x = v.length > 2 ? Double.parseDouble(v[1]) : mc.screen.width / 2.0, y = v.length > 2 ? Double.parseDouble(v[2]) : mc.screen.height / 2.0;
                    mc.screen.mouseMoved(x, y);
                    System.out.println("[scroll] " + v[0] + " at " + (int) x + "," + (int) y + ": " + (mc.screen.mouseScrolled(x, y, 0, Double.parseDouble(v[0])) ? "taken" : "not taken"));
                }
                mc.runTasks();
            }
            case "type" -> {
                if (mc.screen == null) System.out.println("[type] no screen open");
                else for (char c : rest.toCharArray()) mc.screen.charTyped(c, 0);
                mc.runTasks();
            }
            case "esc" -> {
                NeoForge.EVENT_BUS.post(new InputEvent.Key(256, 1, 1, 0));
                if (mc.screen == null) System.out.println("[esc] no screen open");
                else mc.screen.keyPressed(256, 1, 0);
                mc.runTasks();
            }
            default -> { return false; }
        }
        return true;
    }

    /** Prints the open screen: its class and title, then what it drew in one frame (fills only with `all`). */
    public static void printScreen(Minecraft mc, boolean all) {
        if (mc.screen == null) {
            System.out.println("[screen] none");
            return;
        }
        var screen = mc.screen;
        GuiGraphics g = mc.renderScreen(-1, -1);
        mc.runTasks();
        System.out.println("[screen] " + Minecraft.screenName(screen) + " \"" + net.minecraft.client.gui.Font.plain(screen.getTitle()) + "\""
                + (mc.screen != screen ? " (closed itself while drawing)" : ""));
        for (GuiGraphics.Draw d : g.draws()) {
            if (all || !d.kind().equals("fill") && !d.kind().equals("gradient")) System.out.println("  " + d);
        }
    }

    /** Presses the widget (or failing that, the drawn text) whose label holds the text. */
    public static void click(Minecraft mc, String text) {
        if (mc.screen == null) {
            System.out.println("[click] no screen open");
            return;
        }
        GuiGraphics g = mc.renderScreen(-1, -1);
        if (mc.screen == null) {
            System.out.println("[click] the screen closed while drawing");
            return;
        }
        // Best match first: a button labelled exactly so, text reading exactly so, then a button, then text holding it.
        GuiGraphics.Draw hit = null;
        int best = Integer.MAX_VALUE;
        String want = text.strip().toLowerCase();
        for (GuiGraphics.Draw d : g.draws()) {
            if (d.text() == null || !(d.kind().equals("button") || d.kind().equals("text"))) continue;
            String label = d.text().strip().toLowerCase();
            boolean button = d.kind().equals("button");
            int rank = label.equals(want) ? (button ? 0 : 1) : label.contains(want) ? (button ? 2 : 3) : -1;
            if (rank >= 0 && rank < best) {
                best = rank;
                hit = d;
            }
        }
        if (hit == null) {
            System.out.println("[click] nothing labelled \"" + text + "\"");
            return;
        }
        double x = hit.x() + Math.max(1, hit.w()) / 2.0, y = hit.y() + Math.max(1, hit.h()) / 2.0;
        System.out.printf("[click] \"%s\" at %.0f,%.0f%n", hit.text(), x, y);
        press(mc, x, y);
    }

    /** A left click (press, then release) at GUI coordinates; the screen is drawn first with the mouse there. */
    public static void clickAt(Minecraft mc, double x, double y) {
        if (mc.screen == null) {
            System.out.println("[click] no screen open");
            return;
        }
        System.out.printf("[click] at %.0f,%.0f%n", x, y);
        press(mc, x, y);
    }

    /** The mouse moves to the point, a frame is drawn with it there (hover states), then the left button is pressed and released. */
    private static void press(Minecraft mc, double x, double y) {
        var screen = mc.screen;
        screen.mouseMoved(x, y);
        mc.renderScreen((int) x, (int) y);
        if (mc.screen != screen) {
            System.out.println("[click] the screen closed while drawing");
            return;
        }
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        mc.runTasks();
    }
}
