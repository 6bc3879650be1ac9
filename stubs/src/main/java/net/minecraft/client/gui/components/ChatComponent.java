// Stand-in for net.minecraft.client.gui.components.ChatComponent, written from the mod's calls.
package net.minecraft.client.gui.components;

public class ChatComponent {
}
