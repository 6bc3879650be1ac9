// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent, written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The chat box: keeps received lines (the player prints them as they come); render draws the last ones (the mod's mixin wraps its drawString). */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    public List<Component> getMessages() { return messages; }

    public void render(GuiGraphics g, int tickCount, int mouseX, int mouseY, boolean focused) {
        Font font = Minecraft.getInstance().font;
        int y = g.guiHeight() - 48;
        for (int i = messages.size() - 1; i >= Math.max(0, messages.size() - 10); i--, y -= font.lineHeight) {
            for (FormattedCharSequence line : font.split(messages.get(i), 320)) g.drawString(font, line, 4, y, 0xFFFFFFFF);
        }
    }
}
