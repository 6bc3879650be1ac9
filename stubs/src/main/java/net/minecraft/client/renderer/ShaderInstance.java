// Stand-in for net.minecraft.client.renderer.ShaderInstance, written from the mod's calls.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
