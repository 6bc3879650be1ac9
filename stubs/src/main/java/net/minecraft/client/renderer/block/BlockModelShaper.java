// Stand-in for net.minecraft.client.renderer.block.BlockModelShaper, written from the mod's calls.
package net.minecraft.client.renderer.block;

public class BlockModelShaper {
}
