// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ModelEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Model loading events. */
public abstract class ModelEvent extends Event {
    /** After baking: handlers may replace baked models and look up atlas sprites. */
    public static class ModifyBakingResult extends ModelEvent implements IModBusEvent {
        /**
         * Unlike NeoForge's ModifyBakingResult, this stub holds no model bakery, so it has no
         * getModelBakery method.
         */
        private final Map<ModelResourceLocation, BakedModel> models;
        private final Function<Material, TextureAtlasSprite> textureGetter;

        public ModifyBakingResult(Map<ModelResourceLocation, BakedModel> models, Function<Material, TextureAtlasSprite> textureGetter) {
            this.models = models;
            this.textureGetter = textureGetter;
        }

        public Map<ModelResourceLocation, BakedModel> getModels() { return models; }

        public Function<Material, TextureAtlasSprite> getTextureGetter() { return textureGetter; }
    }
}
