package com.lanvetix.wanderers.lib.geckolib.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoMaterial;
import com.lanvetix.wanderers.lib.geckolib.cache.object.GeoQuad;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * End-of-model material flush. Quads that belong to a material are deferred here while a model is
 * emitted, grouped per material, and drawn afterwards as one batch per material, each with the
 * material's texture and render type. Batches nest on a stack, one per model being rendered.
 */
public final class GeoMaterialBatch {

    /**
     * Shared by every renderer. Calls to begin and end must pair in last-in, first-out order, or
     * an end pops another model's batch.
     */
    private static final ArrayDeque<GeoMaterialBatch> STACK = new ArrayDeque<>();

    /**
     * When set, renderers draw material quads in place instead of deferring them to a batch.
     */
    public static boolean drawInPlace;

    private record Deferred(GeoQuad quad, Matrix4f pose, Vector3f normal, int light, int overlay, int colour) {}

    private final List<GeoMaterial> materials;
    /** Set for re-renders; a skipped batch defers nothing. */
    private final boolean skip;
    /** One slot per material; null until the first quad lands on it. */
    private final List<Deferred>[] pending;

    @SuppressWarnings("unchecked")
    private GeoMaterialBatch(List<GeoMaterial> materials, boolean skip) {
        this.materials = materials;
        this.skip = skip;
        // Sized once from the material list, so valid material indexes are 0 to materials.size() -
        // 1.
        this.pending = new List[materials.size()];
    }

    static void begin(List<GeoMaterial> materials, boolean skip) {
        STACK.push(new GeoMaterialBatch(materials, skip));
    }

    static GeoMaterialBatch end() {
        // ArrayDeque.pop throws NoSuchElementException when no batch is open.
        return STACK.pop();
    }

    /**
     * The innermost open batch, or {@code null} when no batch is open.
     */
    @Nullable
    static GeoMaterialBatch current() {
        return STACK.peek();
    }

    /**
     * Queue a quad under its material. Nothing is queued when this batch is skipped or the quad's
     * material index is outside the materials this batch was built from.
     */
    void defer(GeoQuad quad, Matrix4f pose, Vector3f normal, int light, int overlay, int colour) {
        int m = quad.material();

        if (skip || m < 0 || m >= pending.length) {
            return;
        }

        List<Deferred> list = pending[m];

        if (list == null) {
            // Slots are created lazily, so a material with no quads costs nothing and flush skips
            // it.
            list = pending[m] = new ArrayList<>();
        }

        list.add(new Deferred(quad, pose, normal, light, overlay, colour));
    }

    /**
     * Draw every deferred material batch, one buffer per material's render type.
     */
    <T extends GeoAnimatable> void flush(GeoRenderer<T> renderer, T animatable, @Nullable RenderType mainType,
                                         MultiBufferSource bufferSource, float partialTick) {
        // The check below compares render types by identity. A null mainType therefore counts as
        // the renderer's choice unless the model also returns null.
        ResourceLocation main = renderer.getTextureLocation(animatable);

        /*
           If the render type in use differs from the model's default for the main texture, the
           renderer picked it, so the renderer also picks each material's render type; otherwise
           each material uses its own render layer.
         */
        boolean rendererChose = mainType != renderer.getGeoModel().getRenderType(animatable, main);

        // Materials are drawn in list order, not in the order their quads arrived.
        for (int m = 0; m < pending.length; m++) {
            List<Deferred> list = pending[m];

            if (list == null || list.isEmpty()) {
                continue;
            }

            GeoMaterial material = materials.get(m);
            ResourceLocation texture = material.texture(main);

            @Nullable RenderType type = rendererChose
                    ? renderer.getRenderType(animatable, texture, bufferSource, partialTick)
                    : material.render().of(texture);

            // With no render type, every quad deferred under this material is dropped.
            if (type == null) {
                continue;
            }

            VertexConsumer buffer = bufferSource.getBuffer(type);

            /* Emissive materials draw full-bright; others keep each quad's own light. */
            for (Deferred d : list) {
                // Only light is overridden; overlay and colour stay per quad.
                int light = material.emissive() ? LightTexture.FULL_BRIGHT : d.light();

                renderer.createVerticesOfQuad(d.quad(), d.pose(), d.normal(), buffer, light, d.overlay(), d.colour());
            }
        }
    }
}
