// Stand-in for net.minecraft.network.chat.TextColor, written from the mod's calls.
package net.minecraft.network.chat;

public class TextColor {
}
