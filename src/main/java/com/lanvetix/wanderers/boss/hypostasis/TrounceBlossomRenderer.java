package com.lanvetix.wanderers.boss.hypostasis;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoCube;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoQuad;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoVertex;
import com.lanvetix.wanderers.lib.geckolib.model.DefaultedEntityGeoModel;
import com.lanvetix.wanderers.lib.geckolib.renderer.GeoEntityRenderer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the Trounce blossom:
 * <ul>
 *   <li>Opened flowers use a separate texture.</li>
 *   <li>Dissolving flowers fade out cube by cube: each cube has its own point on the
 *       dissolve timeline (driven by {@link TrounceBlossom#dissolve}), and once that point
 *       is passed the cube <em>shrinks toward its own centre</em> while drifting slightly upward.</li>
 * </ul>
 *
 * <p>The per-cube timing comes from the cube's vertex centroid: higher cubes go first,
 * with a stable pseudo-random jitter. Cubes not yet reached render untouched.
 */
public class TrounceBlossomRenderer extends GeoEntityRenderer<TrounceBlossom> {

    /**
     * Texture used while the blossom reports isOpened(); otherwise the model's default texture is
     * used.
     */
    private static final ResourceLocation OPEN = ResourceLocation.fromNamespaceAndPath(
            "wanderers", "textures/entity/trounce_blossom_open.png");

    /**
     * How long each cube takes to collapse once the dissolve reaches it, as a fraction of
     * the 0..1 dissolve timeline.
     */
    private static final float SHRINK = 0.12F;

    /** Per-cube constants cached on first use: centroid + dissolve start. */
    private static final Map<GeoCube, float[]> CUBES = new WeakHashMap<>();

    /**
     * Set in render() before super.render(), because the renderCube() calls made during that draw
     * read it. It holds the value for the entity currently being drawn.
     */
    private float dissolve;

    public TrounceBlossomRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedEntityGeoModel<>(
                ResourceLocation.fromNamespaceAndPath("wanderers", "trounce_blossom")) {
            @Override
            public ResourceLocation getTextureResource(TrounceBlossom blossom) {
                return blossom.isOpened() ? OPEN : super.getTextureResource(blossom);
            }
        });
        this.shadowRadius = 0.4F;
    }

    @Override
    public void render(TrounceBlossom entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Order matters: this must be stored before super.render() reaches renderCube().
        this.dissolve = entity.dissolve(partialTick);
        if (this.dissolve >= 1F) return; // fully gone — skip the draw entirely.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /** Cube data cached once: [cx, cy, cz, dissolveWhen]. */
    private static float[] info(GeoCube cube) {
        // If a cube has no vertices (n == 0), its centroid stays at the model origin.
        return CUBES.computeIfAbsent(cube, c -> {
            // Centroid in model space.
            float cx = 0F, cy = 0F, cz = 0F; int n = 0;
            for (GeoQuad q : c.quads()) if (q != null) {
                for (GeoVertex v : q.vertices()) {
                    cx += v.position().x(); cy += v.position().y(); cz += v.position().z(); n++;
                }
            }
            if (n > 0) { cx /= n; cy /= n; cz /= n; }
            // Dissolve profile: 0.65 of it is "how high up the cube is" (top first,
            // base last), 0.35 is a stable pseudo-random jitter so the front
            // doesn't read as a single sheet.
            float h = Mth.clamp(cy / 3.2F, 0F, 1F);
            float j = Mth.sin(cx * 127.1F + cy * 311.7F + cz * 74.7F) * 43758.5453F;
            // Java's % keeps the sign of a negative value, so adding 1 brings j into [0, 1).
            j = j % 1F; if (j < 0F) j += 1F;
            // A top cube (h = 1) with j = 0 starts at 0. A base cube (h = 0) with j near 1 starts
            // near 1.
            float when = 0.65F * (1F - h) + 0.35F * j;
            when = Mth.clamp(when, 0F, 1F);
            // Compress the range so every cube has finished collapsing before dissolve reaches 1.
            when *= 0.88F;
            return new float[]{cx, cy, cz, when};
        });
    }

    /**
     * Per-cube dissolve&amp;shrink. The cube is scaled toward its own centroid as dissolve
     * passes it, so it visually <em>melts down</em> rather than blinking out. Cubes that
     * haven't been reached render normally.
     */
    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer,
                           int packedLight, int packedOverlay, int colour) {
        // Fast path: nothing is dissolving, so skip the cache lookup and draw normally.
        if (this.dissolve <= 0F) {
            super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
            return;
        }
        float[] c = info(cube);
        float k = (this.dissolve - c[3]) / SHRINK; // 0 = untouched, 1 = fully collapsed.
        // Past its collapse window, the cube is not drawn at all.
        if (k >= 1F) return;
        if (k <= 0F) {
            super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
            return;
        }
        // Squash toward the cube's centroid while it's mid-collapse, with a small upward
        // offset so the pieces rise a bit as they vanish.
        float resize = 1F - k;
        poseStack.pushPose();
        // Translate, scale, translate back makes the scaling happen about the centroid and not the
        // model origin. At k = 0.5 the cube is half size and lifted 0.075. At full collapse the
        // lift would be 0.15.
        poseStack.translate(c[0], c[1] + k * 0.15F, c[2]);
        poseStack.scale(resize, resize, resize);
        poseStack.translate(-c[0], -c[1], -c[2]);
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, colour);
        poseStack.popPose();
    }
}
