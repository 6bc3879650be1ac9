// Stand-in for net.minecraft.client.renderer.entity.layers.RenderLayer, written from the mod's calls.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer {
}
