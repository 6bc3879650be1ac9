// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** A named piece of render state with setup/clear actions; GL work is absent, so most actions only record. */
public abstract class RenderStateShard {
    protected final String name;
    protected final Runnable setupState;
    private final Runnable clearState;

    protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency", RenderSystem::disableBlend, () -> {});
    /**
     * The game also sets the blend function here (ONE, ONE) and restores the default on clear,
     * which this stub skips.
     */
    protected static final TransparencyStateShard ADDITIVE_TRANSPARENCY = new TransparencyStateShard("additive_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    /**
     * Blending is only switched on and off here, with no blendFuncSeparate as in the game.
     */
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    protected static final CullStateShard CULL = new CullStateShard(true);
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=", 515);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard(true);
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final ShaderStateShard NO_SHADER = new ShaderStateShard();
    protected static final ShaderStateShard RENDERTYPE_EYES_SHADER = new ShaderStateShard(GameRenderer::getRendertypeEyesShader);
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER = new ShaderStateShard(GameRenderer::getRendertypeEntityTranslucentEmissiveShader);

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    public static class BooleanStateShard extends RenderStateShard {
        protected final boolean enabled;

        public BooleanStateShard(String name, Runnable setup, Runnable clear, boolean enabled) {
            super(name, setup, clear);
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return name + "[" + enabled + "]";
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            super("cull", () -> { if (!cull) RenderSystem.disableCull(); }, () -> { if (!cull) RenderSystem.enableCull(); }, cull);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String fn, int func) {
            // Clear only resets the function to 515 and leaves depth testing on, whereas the game
            // also disables it.
            super("depth_test", () -> { RenderSystem.enableDepthTest(); RenderSystem.depthFunc(func); }, () -> RenderSystem.depthFunc(515));
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            // The color flag is ignored: only the depth mask is toggled, while the game also masks
            // color writes when color is false.
            super("write_mask_state", () -> { if (!depth) RenderSystem.depthMask(false); }, () -> { if (!depth) RenderSystem.depthMask(true); });
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            // Setup and clear do nothing here, whereas the game sets up or tears down the overlay
            // texture when the flag is on.
            super("overlay", () -> {}, () -> {}, overlay);
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            // Setup and clear do nothing here, whereas the game turns the light layer on and off.
            super("lightmap", () -> {}, () -> {}, lightmap);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Optional<Supplier<ShaderInstance>> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> {});
            this.shader = Optional.of(shader);
        }

        public ShaderStateShard() {
            super("shader", () -> RenderSystem.setShader(() -> null), () -> {});
            this.shader = Optional.empty();
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setup, Runnable clear) {
            super("texture", setup, clear);
        }

        /** The first texture bound, if any. */
        public Optional<ResourceLocation> cutoutTexture() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;
        protected final boolean blur;
        protected final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // Blur and mipmap are kept only for toString, while the game applies them as the
            // texture's filter before binding it.
            super(() -> RenderSystem.setShaderTexture(0, texture), () -> {});
            this.texture = texture;
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        public Optional<ResourceLocation> cutoutTexture() {
            return Optional.of(texture);
        }

        @Override
        public String toString() {
            // The game's string also lists the mipmap flag, which this stub omits.
            return name + "[" + texture + "(blur=" + blur + ")]";
        }
    }

    public static class MultiTextureStateShard extends EmptyTextureStateShard {
        private final List<ResourceLocation> textures;

        MultiTextureStateShard(List<ResourceLocation> textures) {
            super(() -> { for (int i = 0; i < textures.size(); i++) RenderSystem.setShaderTexture(i, textures.get(i)); }, () -> {});
            this.textures = List.copyOf(textures);
        }

        public static Builder builder() {
            return new Builder();
        }

        @Override
        public Optional<ResourceLocation> cutoutTexture() {
            return textures.isEmpty() ? Optional.empty() : Optional.of(textures.get(0));
        }

        public static final class Builder {
            private final List<ResourceLocation> textures = new ArrayList<>();

            public Builder add(ResourceLocation texture, boolean blur, boolean mipmap) {
                // Blur and mipmap are dropped here, where the game keeps them per texture for
                // filtering.
                textures.add(texture);
                return this;
            }

            public MultiTextureStateShard build() {
                return new MultiTextureStateShard(textures);
            }
        }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setup, Runnable clear) {
            super(name, setup, clear);
        }
    }
}
