// Stand-in for net.minecraft.network.chat.Style, written from the mod's calls.
package net.minecraft.network.chat;

public class Style {
}
