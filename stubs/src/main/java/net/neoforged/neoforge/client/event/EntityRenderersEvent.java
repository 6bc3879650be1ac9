// Stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Entity renderer registration events. */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    /** Collects a renderer provider per entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            // NeoForge hands the provider on to the game's entity renderer registry, but this stub
            // only stores it in this event's own map, where a second call for the same type
            // replaces the first.
            renderers.put(type, provider);
        }

        public Map<EntityType<?>, EntityRendererProvider<?>> getRenderers() { return renderers; }
    }

    /** After renderers are built: lets handlers add layers to them. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final Map<PlayerSkin.Model, EntityRenderer<?>> skinRenderers;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers, Map<PlayerSkin.Model, EntityRenderer<?>> skinRenderers) {
            this.renderers = renderers;
            this.skinRenderers = skinRenderers;
        }

        public Set<EntityType<?>> getEntityTypes() { return renderers.keySet(); }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<?>> R getRenderer(EntityType<?> type) { return (R) renderers.get(type); }

        public Set<PlayerSkin.Model> getSkins() { return skinRenderers.keySet(); }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<?>> R getSkin(PlayerSkin.Model model) { return (R) skinRenderers.get(model); }
    }
}
