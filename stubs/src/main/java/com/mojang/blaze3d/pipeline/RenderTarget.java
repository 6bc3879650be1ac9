// Stand-in for Mojang's com.mojang.blaze3d.pipeline.RenderTarget, written from the mod's calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

/** A framebuffer's size and ids; ids come from GlStateManager's counters, nothing is allocated. */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearChannels = {1f, 1f, 1f, 0f};

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int w, int h, boolean onOsx) {
        // The old ids are only reset to -1, and the new ones are taken from GlStateManager's
        // counters, so each resize yields fresh ids.
        destroyBuffers();
        createBuffers(w, h, onOsx);
    }

    public void createBuffers(int w, int h, boolean onOsx) {
        width = viewWidth = w;
        height = viewHeight = h;
        frameBufferId = GlStateManager.glGenFramebuffers();
        colorTextureId = GlStateManager._genTexture();
        if (useDepth) depthBufferId = GlStateManager._genTexture();
    }

    public void destroyBuffers() {
        frameBufferId = colorTextureId = depthBufferId = -1;
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearChannels[0] = r; clearChannels[1] = g; clearChannels[2] = b; clearChannels[3] = a;
    }

    /**
     * Does nothing here, and the stored clear colour is never applied; the game clears the bound
     * framebuffer.
     */
    public void clear(boolean onOsx) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public int getColorTextureId() { return colorTextureId; }
    public int getDepthTextureId() { return depthBufferId; }
}
