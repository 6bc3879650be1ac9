// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;

/** A texture with a (fake) GL id and its filter flags. */
public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public int getId() {
        if (id == -1) id = GlStateManager._genTexture();
        return id;
    }

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public void releaseId() {
        id = -1;
    }

    @Override
    public void close() {
        releaseId();
    }
}
