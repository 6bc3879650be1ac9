// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent, written from the mod's calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/** Something that happened in the world that listeners (sculk, a companion's ears) may hear within a radius. */
public record GameEvent(int notificationRadius) {
    public static final ResourceKey<Registry<GameEvent>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("game_event"));

    public static final Holder.Reference<GameEvent> BLOCK_CLOSE = register("block_close"), BLOCK_DESTROY = register("block_destroy"),
            BLOCK_OPEN = register("block_open"), DRINK = register("drink"), EAT = register("eat"), ENTITY_DAMAGE = register("entity_damage"),
            ENTITY_DIE = register("entity_die"), EXPLODE = register("explode"), HIT_GROUND = register("hit_ground"),
            INSTRUMENT_PLAY = register("instrument_play"), LIGHTNING_STRIKE = register("lightning_strike"), PRIME_FUSE = register("prime_fuse"),
            PROJECTILE_LAND = register("projectile_land"), PROJECTILE_SHOOT = register("projectile_shoot"), SPLASH = register("splash"),
            STEP = register("step"), SWIM = register("swim");

    private static Holder.Reference<GameEvent> register(String name) {
        return Registry.registerForHolder(Registry.of(REGISTRY), ResourceLocation.withDefaultNamespace(name), new GameEvent(16));
    }

    /** Who caused it and the block state involved. */
    public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
        public static Context of(@Nullable Entity source) { return new Context(source, null); }
        public static Context of(@Nullable Entity source, @Nullable BlockState state) { return new Context(source, state); }
        public static Context of(BlockState state) { return new Context(null, state); }
    }
}
