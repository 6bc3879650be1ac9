// Stand-in for net.minecraft.client.renderer.LightTexture, written from the mod's calls.
package net.minecraft.client.renderer;

public class LightTexture {
}
