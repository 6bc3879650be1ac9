// Stand-in for net.minecraft.network.chat.MutableComponent, written from the mod's calls.
package net.minecraft.network.chat;

public class MutableComponent {
}
