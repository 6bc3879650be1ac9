// Stand-in for net.minecraft.client.renderer.PostChain, written from the mod's calls.
package net.minecraft.client.renderer;

public class PostChain {
}
