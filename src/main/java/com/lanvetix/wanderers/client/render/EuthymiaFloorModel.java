package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.registry.ModBlocks;
import com.lanvetix.wanderers.world.EuthymiaLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer;

import org.jetbrains.annotations.Nullable;

/** Wraps the baked models of the two Euthymia floor blocks. The top face is
 *  re-tinted per vertex from {@link com.lanvetix.wanderers.world.EuthymiaLayout}'s
 *  light and white fields; on raked stone, furrow strips cut from
 *  {@link com.lanvetix.wanderers.world.EuthymiaLayout#furrow} are added on top.
 *  The other faces stay the vanilla bake. */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class EuthymiaFloorModel extends BakedModelWrapper<BakedModel> {

    /**
     * This carries the block position from getModelData to getQuads. It is stored immutable
     * because the position passed in may be a reused mutable one.
     */
    private static final ModelProperty<BlockPos> POS = new ModelProperty<>();

    /**
     * 8 cells give 9x9 field samples, 0.125 apart.
     */
    private static final int CELLS = 8;
    /** field value above which a point counts as raked */
    private static final double CUT = 0.56;
    /** the lip samples the field shifted south, so it shows as an edge beside the furrow */
    private static final double LIP_SHIFT = 0.085;
    /** the ridge sits just over the floor face so the quad draws over it */
    private static final float FURROW_Y = 1.024f;
    /**
     * Above the floor face at 1.0 but below FURROW_Y, so the furrow draws over the lip where they
     * overlap.
     */
    private static final float LIP_Y = 1.012f;
    /** strip vertices on the block edge run past it, so the strips of
     *  neighbouring blocks meet without a hairline gap */
    private static final float OVERLAP = 0.012f;
    /**
     * A fixed packed lightmap value written to UV2 while a shader pack is in use.
     */
    private static final int PACK_LIGHT = 200;

    /**
     * Null until the first bake event has run.
     */
    private static TextureAtlasSprite furrow;
    private static TextureAtlasSprite lip;

    private EuthymiaFloorModel(BakedModel original) {
        super(original);
    }

    @SubscribeEvent
    static void onBake(ModelEvent.ModifyBakingResult event) {
        furrow = event.getTextureGetter()
                .apply(mat("furrow"));
        lip = event.getTextureGetter().apply(mat("furrow_lip"));
        for (Block block : List.of(ModBlocks.EUTHYMIA_RAKED_STONE.get(),
                ModBlocks.EUTHYMIA_RIPPLE_SAND.get())) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                // computeIfPresent wraps only states that already have a baked model and adds no
                // new entries.
                event.getModels().computeIfPresent(
                        BlockModelShaper.stateToModelLocation(state),
                        (id, model) -> new EuthymiaFloorModel(model));
            }
        }
    }

    private static Material mat(String path) {
        return new Material(InventoryMenu.BLOCK_ATLAS,
                ResourceLocation.fromNamespaceAndPath("wanderers", "block/euthymia/" + path));
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos,
                                  BlockState state, ModelData data) {
        return super.getModelData(level, pos, state, data).derive()
                .with(POS, pos.immutable()).build();
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                    RandomSource rand, ModelData data,
                                    @Nullable RenderType renderType) {
        List<BakedQuad> faces = super.getQuads(state, side, rand, data, renderType);
        BlockPos pos = data.get(POS);
        // Calls without a position get the plain bake. Only the up face and the side-null list are
        // changed.
        if (pos == null || (side != null && side != Direction.UP)) return faces;

        int bx = pos.getX(), bz = pos.getZ();
        // corners NW NE SE SW
        float[] light = {
                (float) EuthymiaLayout.floorLight(bx, bz),
                (float) EuthymiaLayout.floorLight(bx + 1, bz),
                (float) EuthymiaLayout.floorLight(bx + 1, bz + 1),
                (float) EuthymiaLayout.floorLight(bx, bz + 1)
        };
        float[] white = {
                (float) EuthymiaLayout.floorWhite(bx, bz),
                (float) EuthymiaLayout.floorWhite(bx + 1, bz),
                (float) EuthymiaLayout.floorWhite(bx + 1, bz + 1),
                (float) EuthymiaLayout.floorWhite(bx, bz + 1)
        };

        // top face: re-tint the baked quads from the fields
        if (side == Direction.UP) {
            // The up face is only re-tinted here; the strips go into the side-null list further
            // down.
            List<BakedQuad> lit = new ArrayList<>(faces.size());
            for (BakedQuad quad : faces) lit.add(lit(quad, light, white));
            return lit;
        }
        // Ripple sand gets the tint only; raked stone also gets strips.
        if (state == null || !state.is(ModBlocks.EUTHYMIA_RAKED_STONE.get())) return faces;

        List<BakedQuad> all = new ArrayList<>(faces);
        QuadBakingVertexConsumer baker = new QuadBakingVertexConsumer();
        baker.setDirection(Direction.UP);
        baker.setShade(true);
        baker.setHasAmbientOcclusion(false);
        // the lip sits below the furrow, shifted south, so only its edge shows
        strips(all, baker, lip, LIP_Y, light, white,
                (fx, fz) -> EuthymiaLayout.furrow(bx + fx, bz + fz + LIP_SHIFT));
        strips(all, baker, furrow, FURROW_Y, light, white,
                (fx, fz) -> EuthymiaLayout.furrow(bx + fx, bz + fz));
        return all;
    }

    // ── cell contours ───────────────────────────────────────────────────────
    // The block is split into CELLS x CELLS cells; each cell is cut along the
    // CUT contour of the field and the raked part is fanned into quads.

    /** bilinear blend of the four corner values at a block-local point,
     *  clamped to the block */
    private static float lightAt(float[] c, float fx, float fz) {
        fx = Math.max(0f, Math.min(1f, fx));
        fz = Math.max(0f, Math.min(1f, fz));
        // Corners are indexed NW 0, NE 1, SE 2, SW 3, with fx running east and fz running south.
        // At (0.5, 0.5) the result is the mean of all four.
        return (c[0] * (1 - fx) + c[1] * fx) * (1 - fz) + (c[3] * (1 - fx) + c[2] * fx) * fz;
    }

    /**
     * The same blend as lightAt, applied to the white field.
     */
    private static float whiteAt(float[] c, float fx, float fz) {
        fx = Math.max(0f, Math.min(1f, fx));
        fz = Math.max(0f, Math.min(1f, fz));
        return (c[0] * (1 - fx) + c[1] * fx) * (1 - fz) + (c[3] * (1 - fx) + c[2] * fx) * fz;
    }

    /** One corner's tone: white blends between the palette ends, light scales
     *  the result. A shader pack gets its own palette. */
    private static int[] colour(float light, float white) {
        boolean iris = IrisCompat.isShaderPackInUse();
        float r = iris ? lerp(white, 140, 196) : lerp(white, 150, 168);
        float g = iris ? lerp(white, 142, 198) : lerp(white, 228, 255);
        float b = iris ? lerp(white, 168, 214) : lerp(white, 232, 255);
        // With light 1, white 0 gives (150,228,232) and white 1 gives (168,255,255); under a
        // shader pack the range is (140,142,168) to (196,198,214).
        return new int[]{(int) (light * r), (int) (light * g), (int) (light * b)};
    }

    private static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    /** A baked quad re-tinted per vertex from the fields; under a shader pack
     *  the lightmap is also set to a fixed value. */
    private static BakedQuad lit(BakedQuad quad, float[] light, float[] white) {
        // Cloned so the wrapped model's quad is left untouched.
        int[] data = quad.getVertices().clone();
        for (int i = 0; i < 4; i++) {
            int at = i * IQuadTransformer.STRIDE;
            float x = Float.intBitsToFloat(data[at + IQuadTransformer.POSITION]);
            float z = Float.intBitsToFloat(data[at + IQuadTransformer.POSITION + 2]);
            int[] c = colour(lightAt(light, x, z), whiteAt(white, x, z));
            // Red goes in the low byte, green in the next and blue in bits 16-23, with alpha fully
            // opaque.
            data[at + IQuadTransformer.COLOR] =
                    0xFF000000 | c[2] << 16 | c[1] << 8 | c[0];
            if (IrisCompat.isShaderPackInUse()) {
                data[at + IQuadTransformer.UV2] = PACK_LIGHT;
            }
        }
        return new BakedQuad(data, quad.getTintIndex(), quad.getDirection(),
                quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion());
    }

    private static void strips(List<BakedQuad> out, QuadBakingVertexConsumer baker,
                               TextureAtlasSprite sprite, float y, float[] light,
                               float[] white, DoubleBinaryOperator field) {
        int n = CELLS + 1;
        double[][] v = new double[n][n];
        boolean any = false;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                v[i][j] = field.applyAsDouble((double) i / CELLS, (double) j / CELLS);
                any |= v[i][j] > CUT;
            }
        }
        // A field that never passes CUT yields no geometry and leaves the sprite unset.
        if (!any) return;        // no cell clears the cut: nothing to rake

        baker.setSprite(sprite);
        // A cell yields at most 8 points, 4 corners and 4 crossings, so 16 slots is enough.
        float[] x = new float[2 * CELLS], z = new float[2 * CELLS];
        float s = 1f / CELLS;
        // These offsets walk the cell corners in a ring: (0,0), (0,1), (1,1), (1,0).
        int[] ci = {0, 0, 1, 1}, cj = {0, 1, 1, 0};
        for (int i = 0; i < CELLS; i++) {
            for (int j = 0; j < CELLS; j++) {
                int k = 0;
                for (int corner = 0; corner < 4; corner++) {
                    int c0 = corner, c1 = (corner + 1) % 4;
                    double d0 = v[i + ci[c0]][j + cj[c0]];
                    double d1 = v[i + ci[c1]][j + cj[c1]];
                    float ax = (i + ci[c0]) * s, az = (j + cj[c0]) * s;
                    float bx = (i + ci[c1]) * s, bz = (j + cj[c1]) * s;
                    if (d0 > CUT) { x[k] = ax; z[k++] = az; }
                    // Exactly one end is above CUT here, so d1 - d0 is never zero and t falls in
                    // [0, 1].
                    if ((d0 > CUT) != (d1 > CUT)) {
                        float t = (float) ((CUT - d0) / (d1 - d0));
                        x[k] = ax + (bx - ax) * t;
                        z[k++] = az + (bz - az) * t;
                    }
                }
                // This fans the polygon from point 0 into quads. With k = 3 it emits 0,1,2,2, a
                // triangle with a repeated vertex. With k = 5 it emits 0,1,2,3 and then 0,3,4,4.
                for (int f = 1; f + 1 < k; f += 2) {
                    int e = Math.min(f + 2, k - 1);
                    vertex(baker, sprite, light, white, x[0], y, z[0]);
                    vertex(baker, sprite, light, white, x[f], y, z[f]);
                    vertex(baker, sprite, light, white, x[f + 1], y, z[f + 1]);
                    vertex(baker, sprite, light, white, x[e], y, z[e]);
                    out.add(baker.bakeQuad());
                }
            }
        }
    }

    /** Vertices on the block edge are pushed past it by OVERLAP. */
    private static float past(float c) {
        // Only coordinates exactly on or past an edge move, so for example 0 becomes -0.012 and 1
        // becomes 1.012.
        return c <= 0f ? -OVERLAP : c >= 1f ? 1f + OVERLAP : c;
    }

    private static void vertex(QuadBakingVertexConsumer baker, TextureAtlasSprite sprite,
                               float[] light, float[] white, float x, float y, float z) {
        // Only the position is pushed outward; colour and UV use the unpushed x and z.
        baker.addVertex(past(x), y, past(z));
        // tinted like the floor quads
        int[] c = colour(lightAt(light, x, z), whiteAt(white, x, z));
        baker.setColor(c[0], c[1], c[2], 0xFF);
        if (IrisCompat.isShaderPackInUse()) baker.setUv2(PACK_LIGHT, 0);
        // inset 3% so sampling stays inside the sprite
        baker.setUv(sprite.getU(0.03f + 0.94f * x), sprite.getV(0.03f + 0.94f * z));
        // straight up, like the floor quads
        baker.setNormal(0f, 1f, 0f);
    }
}
