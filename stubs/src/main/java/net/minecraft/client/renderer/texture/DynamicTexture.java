// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture backed by an in-memory image; upload() counts uploads instead of sending pixels. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage image) {
        this.pixels = image;
        upload();
    }

    public DynamicTexture(int width, int height, boolean zero) {
        this.pixels = new NativeImage(width, height, zero);
    }

    public void upload() {
        if (pixels != null) uploads++;
    }

    public int uploads() { return uploads; }

    public NativeImage getPixels() { return pixels; }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
