// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler, written from the mod's calls.
package net.minecraft.client;

/** Holds the clipboard as a plain string (no system clipboard). */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
        System.out.println("[clipboard] " + clipboard);
    }
}
