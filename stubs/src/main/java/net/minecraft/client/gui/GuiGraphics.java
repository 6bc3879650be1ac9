// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics, written from the mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Records every string, fill, blit and tooltip drawn on the GUI; the console prints the records. */
public class GuiGraphics {
    /** One drawn thing: kind is text, fill, gradient, blit, sprite, tooltip, item or entity. */
    public record Draw(String kind, int x, int y, int w, int h, String text, int color) {
        @Override
        public String toString() {
            return switch (kind) {
                case "text" -> "text \"" + text + "\" at " + x + "," + y;
                case "tooltip" -> "tooltip \"" + text + "\" at " + x + "," + y;
                case "fill", "gradient" -> kind + " " + x + "," + y + " " + w + "x" + h + " #" + Integer.toHexString(color);
                default -> kind + " " + text + " at " + x + "," + y + " " + w + "x" + h;
            };
        }
    }

    private final int width, height;
    private final PoseStack pose = new PoseStack();
    private final List<Draw> draws = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private float[] color = {1, 1, 1, 1};

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
    }

    public List<Draw> draws() { return draws; }

    /** Records a draw; position and size are taken through the current pose (translate/scale). */
    public void record(String kind, int x, int y, int w, int h, String text, int color) {
        Matrix4f m = pose.last().pose();
        Vector3f a = m.transformPosition(new Vector3f(x, y, 0)), b = m.transformPosition(new Vector3f(x + w, y + h, 0));
        int sx = Math.round(Math.min(a.x, b.x)), sy = Math.round(Math.min(a.y, b.y));
        int sw = Math.round(Math.abs(b.x - a.x)), sh = Math.round(Math.abs(b.y - a.y));
        int[] clip = scissors.peek();
        // Outside the scissor rectangle nothing is visible, so nothing is recorded.
        if (clip != null && (sx + Math.max(sw, 1) <= clip[0] || sx >= clip[2] || sy + Math.max(sh, 1) <= clip[1] || sy >= clip[3])) return;
        draws.add(new Draw(kind, sx, sy, sw, sh, text, color));
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public PoseStack pose() { return pose; }

    /**
     * Does nothing in this stub, unlike Minecraft, where flush draws the buffered vertices.
     */
    public void flush() {}

    /**
     * The color is only stored here and never applied to records, unlike Minecraft, which sets the
     * shader color for later draws.
     */
    public void setColor(float r, float g, float b, float a) { color = new float[]{r, g, b, a}; }

    /** Limits drawing to the rectangle (nested ones intersect). */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] r = {x1, y1, x2, y2}, outer = scissors.peek();
        if (outer != null) r = new int[]{Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        scissors.push(r);
    }

    /**
     * Popping an empty stack does nothing here, unlike Minecraft, which throws a scissor stack
     * underflow error.
     */
    public void disableScissor() { scissors.poll(); }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), null, color);
    }

    /**
     * The render type and z are ignored in this stub, unlike Minecraft, which fills with the given
     * render type.
     */
    public void fill(RenderType type, int x1, int y1, int x2, int y2, int z, int color) { fill(x1, y1, x2, y2, color); }

    public void fillGradient(int x1, int y1, int x2, int y2, int from, int to) {
        record("gradient", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), null, from);
    }

    private int text(Font font, String s, int x, int y, int color) {
        if (s != null && !s.isEmpty()) record("text", x, y, font.width(s), font.lineHeight, s, color);
        return x + font.width(s);
    }

    public int drawString(Font font, String text, int x, int y, int color) { return text(font, text, x, y, color); }

    /**
     * The shadow flag is ignored in this stub, unlike Minecraft, which draws a drop shadow when it
     * is true.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return text(font, text, x, y, color); }

    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
        return text(font, text, (int) x, (int) y, color);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return text(font, Font.plain(text), x, y, color); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(font, Font.plain(text), x, y, color);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return text(font, Font.plain(text), x, y, color);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(font, Font.plain(text), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, Font.plain(text), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, Font.plain(text), x, y, color);
    }

    /** blit(texture, x, y, z, u, v, width, height, textureWidth, textureHeight). */
    public void blit(ResourceLocation tex, int x, int y, int z, float u, float v, int w, int h, int texW, int texH) {
        record("blit", x, y, w, h, String.valueOf(tex), 0);
    }

    /** blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight). */
    public void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) {
        record("blit", x, y, w, h, String.valueOf(tex), 0);
    }

    /** blit(texture, x, y, u, v, width, height) from a 256x256 texture. */
    public void blit(ResourceLocation tex, int x, int y, int u, int v, int w, int h) {
        record("blit", x, y, w, h, String.valueOf(tex), 0);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int w, int h) {
        record("sprite", x, y, w, h, String.valueOf(sprite), 0);
    }

    /** Records an item icon: its count and name. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) record("item", x, y, 16, 16, stack.getCount() + "x " + stack.getHoverName().getString(), 0);
    }

    /**
     * Empty in this stub, unlike Minecraft, which draws the stack count, durability bar and
     * cooldown overlay.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) record("tooltip", x, y + i * font.lineHeight, 0, 0, Font.plain(lines.get(i)), 0);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        record("tooltip", x, y, 0, 0, Font.plain(text), 0);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) record("tooltip", x, y + i * font.lineHeight, 0, 0, Font.plain(lines.get(i)), 0);
    }
}
