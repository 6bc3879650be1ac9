package com.lanvetix.wanderers.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Paints the {@link TerrainMap} tiles into a texture sized to a panel, at any
 * scale.
 *
 * <p>It re-renders only when its inputs actually change: dimension, view
 * origin, scale, size or the map's {@link TerrainMap#version() version}.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class MapCanvas {

    private DynamicTexture texture;
    private ResourceLocation id;

    /** Identity of the last render: view origin x 8, scale x 1000, size and
     * map {@code version}. */
    private String key;

    private int width, height;

    /**
     * <p>{@code worldX0}/{@code worldZ0} is the world coordinate of the texture's
     * top-left texel and {@code scale} is pixels per block.</p>
     *
     * @return the texture to sample, or {@code null} for an empty size or
     *         when the texture has no pixels
     */
    public ResourceLocation build(String dimension, double worldX0, double worldZ0,
                                  double scale, int w, int h) {
        if (w <= 0 || h <= 0) {
            return null;
        }
        // The origin is rounded to 1/8 block and the scale to 1/1000, so smaller moves reuse the
        // last picture; for example x 100.04 and 100.06 both give 800.
        String wanted = dimension + "|" + Math.round(worldX0 * 8) + "|" + Math.round(worldZ0 * 8)
                + "|" + Math.round(scale * 1000) + "|" + w + "x" + h + "|" + TerrainMap.version();
        // A null id means nothing is registered to return, so the cache is only trusted while the
        // texture exists.
        if (wanted.equals(key) && id != null) {
            return id; // nothing changed since the last render
        }
        // The texture is reallocated only when its size changes; a pan or zoom repaints the
        // existing one in place.
        if (texture == null || width != w || height != h) {
            if (texture != null) {
                // The old id is released before the new texture is registered, so a resize leaves
                // no stale registration.
                Minecraft.getInstance().getTextureManager().release(id);
                texture.close();
            }
            texture = new DynamicTexture(w, h, false);
            id = Minecraft.getInstance().getTextureManager().register("wanderers_map", texture);
            width = w;
            height = h;
        }
        NativeImage pixels = texture.getPixels();
        // The key stays as it was, so the next call tries a full repaint again.
        if (pixels == null) {
            return null;
        }
        // One map sample per texel, over the whole panel rectangle.
        for (int py = 0; py < h; py++) {
            // Dividing by scale maps texels to blocks; at scale 2.0 two neighbouring texels share
            // one block, and floor keeps negative coordinates on the correct block.
            int blockZ = (int) Math.floor(worldZ0 + py / scale);
            for (int px = 0; px < w; px++) {
                int blockX = (int) Math.floor(worldX0 + px / scale);
                pixels.setPixelRGBA(px, py, TerrainMap.colourAt(dimension, blockX, blockZ));
            }
        }
        // The pixels go to the GPU only after the whole rectangle is painted, so no half-drawn
        // frame is sampled.
        texture.upload();
        // The key is stored only after a full upload, so a render that returned early is redone.
        key = wanted;
        return id;
    }

    /** Free the texture. */
    public void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(id);
            texture.close();
            texture = null;
            id = null;
            key = null;
        }
    }
}
