// Stand-in for Mojang's com.mojang.blaze3d.pipeline.TextureTarget, written from the mod's calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    /** A window-sized target (854x480), e.g. the client's main target. */
    public TextureTarget() {
        this(854, 480, true, false);
    }

    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        resize(width, height, onOsx);
    }
}
