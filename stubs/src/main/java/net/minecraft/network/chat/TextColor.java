// Stand-in for Minecraft's TextColor, written from the mod's calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An RGB text colour. */
public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }
    public static TextColor fromLegacyFormat(ChatFormatting f) { return f.isColor() ? new TextColor(f.getColor()) : null; }
    public int getValue() { return value; }
    public String serialize() { return String.format(java.util.Locale.ROOT, "#%06X", value); }
}
