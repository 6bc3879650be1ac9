// Stand-in for net.minecraft.client.renderer.RenderStateShard, written from the mod's calls.
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static class ShaderStateShard {
    }
    public static class TextureStateShard {
    }
    public static class TexturingStateShard {
    }
}
