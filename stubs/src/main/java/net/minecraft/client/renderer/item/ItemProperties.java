// Stand-in for net.minecraft.client.renderer.item.ItemProperties, written from the mod's calls.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
