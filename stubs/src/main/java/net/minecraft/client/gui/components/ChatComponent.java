// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent, written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The chat box: keeps received lines (the player prints them as they come); render draws those of the last 200 ticks. */
public class ChatComponent {
    private record Line(Component text, int addedAt) {}

    private final List<Line> messages = new ArrayList<>();
    private int now;

    public void addMessage(Component message) { messages.add(new Line(message, now)); }

    /** Draws the recent lines bottom-up, each wrapped to the chat width (the mod's mixin wraps its drawString). */
    public void render(GuiGraphics g, int tickCount, int mouseX, int mouseY, boolean focused) {
        now = tickCount;
        Font font = Minecraft.getInstance().font;
        int y = g.guiHeight() - 48;
        for (int i = messages.size() - 1; i >= 0 && y > 0; i--) {
            Line line = messages.get(i);
            if (!focused && tickCount - line.addedAt() > 200) break;
            List<FormattedCharSequence> parts = font.split(line.text(), 320);
            for (int j = parts.size() - 1; j >= 0; j--, y -= font.lineHeight) g.drawString(font, parts.get(j), 4, y, 0xFFFFFFFF);
        }
    }
}
