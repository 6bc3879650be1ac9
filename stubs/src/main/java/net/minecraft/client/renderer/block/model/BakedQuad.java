// Stand-in for net.minecraft.client.renderer.block.model.BakedQuad, written from the mod's calls.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
