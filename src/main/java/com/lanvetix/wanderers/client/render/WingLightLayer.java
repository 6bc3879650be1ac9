package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
import com.lanvetix.wanderers.client.fx.FxRenderTypes;
import com.lanvetix.wanderers.client.fx.LateFx;
import com.lanvetix.wanderers.client.fx.hq.ColumbinaKitHq;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoBone;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer;
import com.lanvetix.wanderers.lib.geckolib.renderer.layer.GeoRenderLayer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Lights Columbina's wing bones during her cinema: the wing texture is re-tinted to a cool
 * white and the wing cubes are drawn twice, once translucent and once additive, at full brightness.
 */
@OnlyIn(Dist.CLIENT)
public final class WingLightLayer extends GeoRenderLayer<CompanionEntity> {

    /** Bloom strength handed to LateFx when the wings are drawn deferred. */
    private static final float GLOW = 0.0f;
    /**
     * FADE_IN is not read anywhere in this class.
     */
    private static final float FADE_IN = 6.0f;

    /** Source wing texture → its re-tinted copy (null if the source couldn't be read). */
    private static final java.util.Map<net.minecraft.resources.ResourceLocation,
            net.minecraft.resources.ResourceLocation> WHITE = new java.util.HashMap<>();

    public WingLightLayer(GeoRenderer<CompanionEntity> renderer) {
        super(renderer);
    }

    /** True while this Columbina is playing a cinema, no kit is active and the world is hidden. */
    private static boolean playing(CompanionEntity me) {
        // Every condition must hold at once. The profile check matches any companion whose profile
        // id ends in ":columbina".
        return ColumbinaKitHq.kit() == null
                && ColumbinaKitHq.hidesWorld()
                && CinemaPlayer.playing(me) && me.getProfileId().endsWith(":columbina");
    }

    @Override
    public void renderForBone(PoseStack poseStack, CompanionEntity animatable, GeoBone bone,
                              RenderType renderType, MultiBufferSource bufferSource,
                              VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // Hidden bones and bones without cubes have nothing to draw.
        if (bone.isHidden() || bone.getCubes().isEmpty()) return;
        // Locale.ROOT keeps the prefix match independent of the default locale's case rules.
        String name = bone.getName().toLowerCase(java.util.Locale.ROOT);
        // Wing bones only.
        if (!name.startsWith("wing_left") && !name.startsWith("wing_right")) return;
        if (!playing(animatable) || LateFx.skipShadow()) return;
        net.minecraft.resources.ResourceLocation tex =
                white(getTextureResource(animatable));
        if (tex == null) return;   // couldn't read the source texture: draw nothing
        // When LateFx is deferring, both passes go to its buffer source instead of the caller's,
        // and the glow request below is made only in that case.
        boolean late = LateFx.deferring();
        net.minecraft.client.renderer.MultiBufferSource out = late ? LateFx.source(false) : bufferSource;
        // Translucent shell with the re-tinted texture, full bright.
        int white = net.minecraft.util.FastColor.ARGB32.color(255, 235, 244, 255);
        // 15728880 is packed light 240 | 240 << 16, so the wings ignore the scene's lighting.
        getRenderer().renderCubesOfBone(poseStack, bone,
                out.getBuffer(FxRenderTypes.translucent(tex)),
                LightTexture.FULL_BRIGHT, packedOverlay, white);
        // Additive lift over the same cubes.
        int light = net.minecraft.util.FastColor.ARGB32.color(255, 40, 64, 130);
        // The additive pass must come after the translucent shell so it brightens what the shell
        // already drew.
        getRenderer().renderCubesOfBone(poseStack, bone,
                out.getBuffer(FxRenderTypes.additive(tex)),
                LightTexture.FULL_BRIGHT, packedOverlay, light);
        if (late) LateFx.glow(GLOW);
        // Switch the buffer source back to the renderer's own render type.
        if (renderType != null) bufferSource.getBuffer(renderType);
    }

    /** The wing texture re-tinted toward a cool white: 78% flat plus 22% from the pixel's own
     *  luminance, premultiplied by its alpha, which is kept as is. Cached per source texture. */
    private static net.minecraft.resources.ResourceLocation white(net.minecraft.resources.ResourceLocation src) {
        // The cache test comes before get() because a stored null records a failed read. The
        // failure is therefore not retried on every frame. WHITE is never cleared here.
        if (WHITE.containsKey(src)) return WHITE.get(src);
        net.minecraft.resources.ResourceLocation out = null;
        try (java.io.InputStream in = net.minecraft.client.Minecraft.getInstance()
                .getResourceManager().open(src)) {
            com.mojang.blaze3d.platform.NativeImage img =
                    com.mojang.blaze3d.platform.NativeImage.read(in);
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) {
                    // The pixel is packed ABGR: red in the low byte, blue in bits 16–23, alpha on
                    // top.
                    int abgr = img.getPixelRGBA(x, y);
                    int a = (abgr >>> 24) & 0xFF, r = abgr & 0xFF, g = (abgr >> 8) & 0xFF, b = (abgr >> 16) & 0xFF;
                    // The weights sum to 1, so lum stays in 0..1.
                    float lum = (0.30f * r + 0.59f * g + 0.11f * b) / 255.0f;
                    // k runs from 0.78 to 1.0. An opaque black pixel gives (171, 184, 198) and an
                    // opaque white one gives (219, 237, 255). No channel can exceed 255, and a = 0
                    // gives black.
                    float k = 0.78f + 0.22f * lum;
                    int nr = (int) (255 * k * 0.86f * (a / 255.0f));
                    int ng = (int) (255 * k * 0.93f * (a / 255.0f));
                    int nb = (int) (255 * k * 1.00f * (a / 255.0f));
                    // The pixel is repacked in the same ABGR order it was read.
                    img.setPixelRGBA(x, y, (a << 24) | (nb << 16) | (ng << 8) | nr);
                }
            // A source of ns:a/b.png becomes wanderers:dynamic/wing_light/ns/a_b.png.
            out = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("wanderers",
                    "dynamic/wing_light/" + src.getNamespace() + "/" + src.getPath().replace('/', '_'));
            // The image is handed to the DynamicTexture and is not closed here.
            net.minecraft.client.Minecraft.getInstance().getTextureManager()
                    .register(out, new DynamicTexture(img));
        } catch (Exception e) {
            com.lanvetix.wanderers.Wanderers.LOGGER.warn(
                    "Wing light: could not read {}: {}", src, e.toString());
        }
        // A null result is stored too, so later calls for this source return null at once.
        WHITE.put(src, out);
        return out;
    }
}
