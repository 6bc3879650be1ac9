// Stand-in for net.minecraft.client.renderer.texture.DynamicTexture, written from the mod's calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
}
