package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.registry.ModParticles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3f;

/**
 * Bloom Cores.
 * <p>
 * The host does not pop immediately: a green <b>core</b> is planted that
 * lingers for {@value #FUSE} ticks before bursting and damaging foes around it.
 * Each side keeps its own cores — a party holds up to {@value #MAX_PER_PARTY};
 * planting another bursts the oldest one where it stands.
 */
@EventBusSubscriber(modid = "wanderers")
public final class BloomCores {
    /** Ticks between core plant and burst (3s). */
    private static final int FUSE = 60;
    /**
     * Burst radius in blocks; it also sets the burst particle spread to 1.0 block horizontally
     * (2.5 × 0.4).
     */
    private static final double RADIUS = 2.5;
    private static final int MAX_PER_PARTY = 3;

    private BloomCores() {}

    private static final DustParticleOptions GREEN = new DustParticleOptions(new Vector3f(0.45F, 0.95F, 0.35F), 1.0F);

    /**
     * One planted core. source is the caster credited with the damage; side groups cores toward
     * the per-party cap.
     */
    private static final class Core {
        final Vec3 pos;
        final UUID source, side;
        final float damage;
        int fuse = FUSE;

        Core(Vec3 pos, UUID source, UUID side, float damage) {
            this.pos = pos;
            this.source = source;
            this.side = side;
            this.damage = damage;
        }
    }

    // Server-side only, per-level and weakly keyed so unloaded levels are dropped.
    private static final Map<ServerLevel, List<Core>> CORES = new WeakHashMap<>();

    /** Plants a core at {@code at}; bursts the side's oldest core first when the side is at its limit. */
    static void spawn(ServerLevel level, CompanionEntity caster, Vec3 at, float damage) {
        List<Core> cores = CORES.computeIfAbsent(level, l -> new ArrayList<>());
        // A caster with no side counts as its own party, keyed by its own UUID.
        UUID side = Threat.sideOf(caster) != null ? Threat.sideOf(caster) : caster.getUUID();
        // Cores are appended in plant order, so index 0 of this filtered list is the side's oldest
        // core.
        List<Core> mine = cores.stream().filter(c -> c.side.equals(side)).toList();
        if (mine.size() >= MAX_PER_PARTY) {
            Core oldest = mine.get(0);
            // The core bursts before it is removed, so an evicted core still deals its damage
            // where it stood.
            burst(level, oldest);
            cores.remove(oldest);
        }
        cores.add(new Core(at, caster.getUUID(), side, damage));
        ReactionFx.send(level, ReactionFx.Kind.BLOOM_CORE, at, null, Element.DENDRO, 0, FUSE);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        List<Core> cores = CORES.get(level);
        if (cores == null || cores.isEmpty()) return;

        Iterator<Core> it = cores.iterator();
        while (it.hasNext()) {
            Core core = it.next();
            // The fuse is decremented first, so a fresh core with a fuse of 60 bursts on its 60th
            // tick, not the 61st.
            if (--core.fuse <= 0) {
                burst(level, core);
                // Removing through the iterator keeps the loop valid while cores expire mid-walk.
                it.remove();
                continue;
            }
            // Idle core shimmer every 4 ticks.
            if (core.fuse % 4 == 0) {
                ReactionFx.particles(level, ReactionFx.Kind.BLOOM_CORE, GREEN,
                        core.pos.x, core.pos.y, core.pos.z, 3, 0.15, 0.15, 0.15, 0.0);
            }
        }
    }

    private static void burst(ServerLevel level, Core core) {
        LivingEntity caster = Reactions.resolve(level, core.source);
        // World-space flare; no companion target.
        ReactionFx.send(level, ReactionFx.Kind.BLOOM_BURST, core.pos, null, Element.DENDRO, 0, 0);
        // Foes are gathered around the core's position, not the caster's, and are judged relative
        // to the caster.
        for (LivingEntity foe : Reactions.foesAround(level, caster, core.pos, RADIUS)) {
            Reactions.hurt(level, caster, foe, core.damage);
        }
        // The blossom itself — a true burst, not an on-target nudge.
        ReactionFx.particles(level, ReactionFx.Kind.BLOOM_BURST, GREEN, core.pos.x, core.pos.y, core.pos.z, 40, RADIUS * 0.4, 0.6, RADIUS * 0.4, 0.0);
        ReactionFx.particles(level, ReactionFx.Kind.BLOOM_BURST, ModParticles.DENDRO_LEAF.get(), core.pos.x, core.pos.y, core.pos.z, 20, RADIUS * 0.4, 0.6, RADIUS * 0.4, 0.0);
        level.playSound(null, BlockPos.containing(core.pos), SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.NEUTRAL, 1.0F, 0.7F);
    }
}
