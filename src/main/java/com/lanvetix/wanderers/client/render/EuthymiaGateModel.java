/*
 * Replaces the baked model of the gate anchor block's default state with a wrapper that turns
 * EuthymiaGates face data into quads, baking all faces of the anchor's section and caching them
 * per anchor position. Static flags decide which faces are baked and how they are tinted and lit:
 * whether a shader pack is in use, whether gates are hidden and whether the moon is hidden.
 * getQuads empties the cache whenever these differ from the flags it was baked under. hideTorii
 * and hideMoon change the hide flags and dirty the affected sections so their meshes are rebuilt,
 * while drawGate and drawMoon emit the same faces directly, relative to the camera, using sprites
 * that onBake must have looked up first.
 */
package com.lanvetix.wanderers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvetix.wanderers.registry.ModBlocks;
import com.lanvetix.wanderers.world.EuthymiaGates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class EuthymiaGateModel extends BakedModelWrapper<BakedModel> {

    /**
     * Carries the block position from getModelData to getQuads, whose parameters have no position
     * of their own.
     */
    private static final ModelProperty<BlockPos> POS = new ModelProperty();
    // Baked quads per anchor position; cleared whenever the bake flags change.
    private static final Map<Long, List<BakedQuad>> BAKED = new ConcurrentHashMap<>();

    /**
     * The three baked* flags record the state the cached quads were built under; toriiHidden and
     * moonHidden hold the state most recently requested through the hide methods.
     */
    private static volatile boolean bakedForPack;
    private static volatile boolean bakedHiding;
    private static volatile boolean toriiHidden;
    private static volatile boolean bakedHidingMoon;
    private static volatile boolean moonHidden;

    private static final float INSET = 0.03f;

    // Scales a coordinate towards the given centre by factor k.
    private static float shrink(float v, float centre, float k) {
        // For example, shrink(100, 84, 0.996) gives 84 + 16 * 0.996 = 99.936.
        return centre + (v - centre) * k;
    }

    // Marks every section holding moon faces dirty so its mesh is rebuilt with or without the moon.
    public static void hideMoon(boolean hide) {
        // Returning early when nothing changes avoids rebuilding sections for no effect.
        if (moonHidden == hide) return;
        moonHidden = hide;
        LevelRenderer lr = Minecraft.getInstance().levelRenderer;
        // Each long is a packed section position; the rebuild calls getQuads, whose flag check
        // then discards the stale cache.
        for (long s : EuthymiaGates.moonSections()) lr.setSectionDirty(SectionPos.x(s), SectionPos.y(s), SectionPos.z(s));
    }

    // Draws the moon faces directly into the given consumer, full bright; dimmed when a shader pack is active.
    public static void drawMoon(float lift, PoseStack pose, VertexConsumer out, Vec3 cam) {
        if (moon == null) return; // before the first atlas stitch
        boolean pack = IrisCompat.isShaderPackInUse();
        PoseStack.Pose last = pose.last();
        Matrix4f m = last.pose();
        for (EuthymiaGates.Face f : EuthymiaGates.moonFaces()) {
            for (int i = 0; i < 4; i++) {
                // A null colour array means plain white at all four corners; otherwise each corner
                // has its own colour.
                int rgb = f.rgb() == null ? 0xFFFFFF : f.rgb()[i];
                if (pack) rgb = dim(rgb, 0.55f);
                // Each coordinate is pulled 0.4% toward the point (0, 84, -122), lowered by lift
                // and made camera-relative. UVs are squeezed into 0.03..0.97 of the sprite, so u =
                // 1 samples at 0.97 and stays off the sprite border.
                out.addVertex(m, (float) (shrink(f.xyz()[i * 3], 0f, 0.996f) - cam.x), (float) (shrink(f.xyz()[i * 3 + 1], 84f, 0.996f) - lift - cam.y), (float) (shrink(f.xyz()[i * 3 + 2], -122f, 0.996f) - cam.z)).setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255).setUv(moon.getU(0.03f + 0.94f * f.uv()[i * 2]), moon.getV(0.03f + 0.94f * f.uv()[i * 2 + 1])).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(last, f.nx(), f.ny(), f.nz());
            }
        }
    }

    // Marks every section holding gate faces dirty so its mesh is rebuilt with or without the gates.
    public static void hideTorii(boolean hide) {
        if (toriiHidden == hide) return;
        toriiHidden = hide;
        LevelRenderer lr = Minecraft.getInstance().levelRenderer;
        for (long s : EuthymiaGates.gateSections()) lr.setSectionDirty(SectionPos.x(s), SectionPos.y(s), SectionPos.z(s));
    }

    // Draws one gate directly into the given consumer, each face pushed slightly inward along its normal.
    public static void drawGate(int gate, float lift, PoseStack pose, VertexConsumer out, Vec3 cam) {
        if (wood == null) return; // before the first atlas stitch
        boolean pack = IrisCompat.isShaderPackInUse();
        PoseStack.Pose last = pose.last();
        Matrix4f m = last.pose();
        for (EuthymiaGates.Face f : EuthymiaGates.gate(gate)) {
            boolean lacquered = f.material() == 1;
            TextureAtlasSprite sprite = lacquered ? lacquer : wood;
            // Under a shader pack, lacquer is tinted 0x8C6A72 and wood 0x3A3440; otherwise both
            // stay white.
            int rgb = pack ? (lacquered ? 0x8C6A72 : 0x3A3440) : 0xFFFFFF;
            // Lacquer glows at full brightness only under a shader pack; every other face gets
            // block light 0 and sky light 15.
            int light = (pack && lacquered) ? LightTexture.FULL_BRIGHT : LightTexture.pack(0, 15);
            for (int i = 0; i < 4; i++) {
                // Each vertex is moved 0.03 against the face normal; for instance, a face with
                // normal (0, 1, 0) at y = 70 is drawn at y = 69.97.
                out.addVertex(m, (float) (f.xyz()[i * 3] - f.nx() * 0.03f - cam.x), (float) (f.xyz()[i * 3 + 1] - f.ny() * 0.03f - lift - cam.y), (float) (f.xyz()[i * 3 + 2] - f.nz() * 0.03f - cam.z)).setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255).setUv(sprite.getU(0.03f + 0.94f * f.uv()[i * 2]), sprite.getV(0.03f + 0.94f * f.uv()[i * 2 + 1])).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(last, f.nx(), f.ny(), f.nz());
            }
        }
    }

    private EuthymiaGateModel(BakedModel original) {
        super(original);
    }

    @SubscribeEvent
    static void onBake(ModelEvent.ModifyBakingResult event) {
        BAKED.clear();
        wood = event.getTextureGetter().apply(material("gate_wood"));
        lacquer = event.getTextureGetter().apply(material("gate_lacquer"));
        moon = event.getTextureGetter().apply(material("moon_surface"));
        steel = event.getTextureGetter().apply(material("blade"));
        event.getModels().computeIfPresent(BlockModelShaper.stateToModelLocation(ModBlocks.EUTHYMIA_GATE_ANCHOR.get().defaultBlockState()), (key, model) -> new EuthymiaGateModel(model));
    }

    // Textures live on the block atlas.
    private static Material material(String name) {
        // For example, material("gate_wood") resolves to wanderers:block/euthymia/gate_wood on the
        // block atlas.
        return new Material(InventoryMenu.BLOCK_ATLAS, ResourceLocation.fromNamespaceAndPath("wanderers", "block/euthymia/" + name));
    }

    private static TextureAtlasSprite wood;

    private static TextureAtlasSprite lacquer;

    private static TextureAtlasSprite moon;

    private static TextureAtlasSprite steel;

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        // The position is made immutable so the stored value cannot change if the caller reuses a
        // mutable position.
        return super.getModelData(level, pos, state, data).derive().with(POS, pos.immutable()).build();
    }

    // Only unculled quads are produced, baked from the anchor's section and cached per position.
    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand, ModelData data, @Nullable RenderType type) {
        BlockPos pos = data.get(POS);
        // Every quad is returned only for the null side, so none is emitted twice; without a
        // position there is nothing to bake.
        if (side != null || pos == null) return List.of();
        boolean pack = IrisCompat.isShaderPackInUse();
        // The flag check, the possible clear and the cache lookup happen as one step with respect
        // to other callers.
        synchronized (BAKED) {
            boolean hide = toriiHidden, hideMoon = moonHidden;
            if (pack != bakedForPack || hide != bakedHiding || hideMoon != bakedHidingMoon) {
                BAKED.clear();
                bakedForPack = pack;
                bakedHiding = hide;
                bakedHidingMoon = hideMoon;
            }
            // bake reads the baked* flags that were just settled, so the cached quads match the
            // current state.
            return BAKED.computeIfAbsent(pos.asLong(), key -> bake(pos));
        }
    }

    private static int dim(int rgb, float k) {
        // Each channel is scaled and truncated, and any alpha bits are dropped; for example,
        // 0xFFFFFF at 0.55 gives 255 * 0.55 = 140.25, so the result is 0x8C8C8C.
        return ((int) ((rgb >> 16 & 0xFF) * k) << 16) | ((int) ((rgb >> 8 & 0xFF) * k) << 8) | (int) ((rgb & 0xFF) * k);
    }

    private static List<BakedQuad> bake(BlockPos anchor) {
        // The list holds every face in the anchor's section, in world coordinates.
        List<EuthymiaGates.Face> faces = EuthymiaGates.section(SectionPos.asLong(anchor));
        List<BakedQuad> quads = new ArrayList<>(faces.size());
        QuadBakingVertexConsumer baker = new QuadBakingVertexConsumer();
        baker.setShade(true);
        baker.setHasAmbientOcclusion(false);
        for (EuthymiaGates.Face f : faces) {
            if ((bakedHiding && f.gate() >= 0) || (bakedHidingMoon && f.material() == 2)) continue; // hidden gates or moon
            // Moon faces are always drawn at full light, lacquer faces only under a shader pack.
            boolean lit = f.material() == 2 || (bakedForPack && f.material() == 1);
            TextureAtlasSprite sprite = switch (f.material()) {
                case 1 -> lacquer;
                case 2 -> moon;
                case 3 -> steel;
                default -> wood;
            };
            baker.setSprite(sprite);
            // Lit faces skip directional shading so they keep their full colour.
            baker.setShade(!lit);
            // The direction follows the dominant normal axis, so a normal of (0.2, 0.9, 0) maps to
            // UP.
            baker.setDirection(Direction.getNearest(f.nx(), f.ny(), f.nz()));
            for (int i = 0; i < 4; i++) {
                // Positions are made relative to the anchor; for example, x = 130.5 with the
                // anchor at 128 becomes 2.5.
                baker.addVertex(f.xyz()[i * 3] - anchor.getX(), f.xyz()[i * 3 + 1] - anchor.getY(), f.xyz()[i * 3 + 2] - anchor.getZ());
                int plain = (bakedForPack && f.material() == 1) ? 0x7E6A70 : 0xFFFFFF;
                int rgb = f.rgb() == null ? plain : f.rgb()[i];
                // The moon is dimmed when a shader pack is active.
                if (bakedForPack && f.material() == 2) rgb = dim(rgb, 0.55f);
                baker.setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, 255);
                baker.setUv(sprite.getU(0.03f + 0.94f * f.uv()[i * 2]), sprite.getV(0.03f + 0.94f * f.uv()[i * 2 + 1]));
                baker.setNormal(f.nx(), f.ny(), f.nz());
                // A uv2 of (240, 240) is maximum block and sky light.
                if (lit) baker.setUv2(240, 240);
            }
            // bakeQuad is called after exactly four vertices, so each face yields one quad.
            quads.add(baker.bakeQuad());
        }
        return quads;
    }

}
