// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager, written from the mod's calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * The baked models, one per block state. No model JSON is baked here: every state gets a model without quads,
 * then ModelEvent.ModifyBakingResult lets the mod wrap or replace them; sprites are looked up by name.
 */
public class ModelManager {
    private static final BakedModel NO_QUADS = (state, side, rand) -> List.of();
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public void bake() {
        models.clear();
        for (Block block : BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                models.put(BlockModelShaper.stateToModelLocation(state), NO_QUADS);
            }
        }
        ModLoader.post(new ModelEvent.ModifyBakingResult(models,
                m -> new TextureAtlasSprite(m.atlasLocation(), m.texture(), 0.0F, 1.0F, 0.0F, 1.0F)));
    }

    public BakedModel getModel(ModelResourceLocation id) { return models.getOrDefault(id, NO_QUADS); }

    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
        return getModel(BlockModelShaper.stateToModelLocation(state)).getQuads(state, side, rand);
    }
}
