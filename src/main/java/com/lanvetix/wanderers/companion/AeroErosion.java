package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.combat.CompanionDamage;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <b>Aero Erosion</b>: wind stacks on a foe. Every {@value #TICK_INTERVAL}
 * ticks the stacks bite for {@value #PER_STACK} of the applier's max HP per
 * stack. Stacks cap at {@value #MAX_STACKS} and expire after
 * {@value #LIFETIME} ticks without a refresh. {@link #detonate} fires one bite
 * immediately and consumes a stack.
 */
@EventBusSubscriber(modid = "wanderers")
public final class AeroErosion {

    public static final int MAX_STACKS = 5;
    /** Ticks between a stack's bites. */
    private static final int TICK_INTERVAL = 60;
    /** After this long untouched, the stacks fade. */
    private static final int LIFETIME = 300;
    /** Fraction of the applier's max HP dealt per stack per bite. */
    private static final double PER_STACK = 0.04;

    private static final class State {
        int stacks;
        long expires;
        long nextTick;
        CompanionEntity source;
    }

    /**
     * Weak keys let a foe that is no longer referenced drop out without a removal call. The server
     * tick also prunes foes that are dead or removed.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    private AeroErosion() {}

    /** Wind applies {@code count} stacks from {@code source}. */
    public static void apply(LivingEntity foe, CompanionEntity source, int count) {
        if (foe == null || !foe.isAlive() || count <= 0) return;
        long now = foe.level().getGameTime();
        State s = STATES.computeIfAbsent(foe, f -> new State());
        // Only a fresh state gets a bite time, so refreshing stacks never pushes the next bite
        // back.
        if (s.stacks == 0) {
            s.nextTick = now + tickInterval(foe, source);
        }
        s.stacks = Math.min(MAX_STACKS, s.stacks + count);
        // Every application refreshes the fade timer. Stacks applied at tick 0 with a 60-tick
        // interval bite at 60, 120, 180 and 240, then are dropped at 300 before a fifth bite.
        s.expires = now + LIFETIME;
        s.source = source;
        if (foe.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.SWEEP_ATTACK, foe.getX(), foe.getY(0.6),
                    foe.getZ(), 1, 0, 0, 0, 0);
        }
    }

    /** Current stack count (0 when none). */
    public static int stacks(LivingEntity foe) {
        State s = foe == null ? null : STATES.get(foe);
        return s == null ? 0 : s.stacks;
    }

    /** Sets stacks directly; zero or less clears them. */
    public static void setStacks(LivingEntity foe, CompanionEntity source, int amount) {
        if (amount <= 0) {
            STATES.remove(foe);
            return;
        }
        State s = STATES.computeIfAbsent(foe, f -> new State());
        if (s.stacks == 0) {
            s.nextTick = foe.level().getGameTime() + tickInterval(foe, source);
        }
        s.stacks = Math.min(MAX_STACKS, amount);
        s.expires = foe.level().getGameTime() + LIFETIME;
        s.source = source;
    }

    /** Bites immediately and consumes one stack. */
    public static void detonate(LivingEntity foe) {
        State s = STATES.get(foe);
        if (s == null || s.stacks <= 0) return;
        // The bite uses the count from before this stack is consumed. nextTick is left unchanged.
        tick(foe, s);
        if (--s.stacks <= 0) STATES.remove(foe);
    }

    /**
     * Removes every stack from the foe at once. Returns how many stacks it
     * took; 0 when the foe was clean.
     */
    public static int strip(LivingEntity foe) {
        State s = STATES.remove(foe);
        return s == null ? 0 : s.stacks;
    }

    /** Bite interval; halved while the source's divinity reaches the foe. */
    private static int tickInterval(LivingEntity foe, CompanionEntity source) {
        return source != null && source.cartethyia() != null
                && source.cartethyia().divinityReaches(foe) ? 30 : TICK_INTERVAL;
    }

    private static void tick(LivingEntity foe, State s) {
        // A state with no source never bites, but it still expires on schedule.
        if (!(foe.level() instanceof ServerLevel server) || s.source == null) return;
        // Example: 5 stacks from a source with 40 max HP deal 0.04 × 5 × 40 = 8, or 12 with the
        // 1.5 boost.
        double amount = PER_STACK * s.stacks * s.source.getMaxHealth();
        // Stronger while the source's divinity reaches the foe.
        if (s.source.cartethyia() != null && s.source.cartethyia().divinityReaches(foe)) amount *= 1.5;
        // Clearing the hurt cooldown keeps a bite from being swallowed right after another hit.
        foe.invulnerableTime = 0;
        foe.hurt(CompanionDamage.magic(server, s.source, s.source), (float) amount);
        server.sendParticles(ParticleTypes.CLOUD, foe.getX(), foe.getY(0.5), foe.getZ(),
                4 + 2 * s.stacks, 0.3, 0.4, 0.3, 0.02);
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        if (STATES.isEmpty()) return;
        // Iterates a copy so removals inside the loop don't break the iteration. A null key covers
        // an entry whose foe was collected.
        for (var it = new ArrayList<>(STATES.entrySet()).iterator(); it.hasNext(); ) {
            var entry = it.next();
            LivingEntity foe = entry.getKey();
            State s = entry.getValue();
            if (foe == null || !foe.isAlive() || foe.isRemoved()) {
                STATES.remove(foe);
                continue;
            }
            long now = foe.level().getGameTime();
            // Expiry is checked before the bite, so a bite due on the expiry tick never happens.
            if (now >= s.expires) {
                STATES.remove(foe);
                continue;
            }
            if (now >= s.nextTick) {
                // The interval is re-read at each bite, so a change in divinity reach applies from
                // the next one.
                s.nextTick = now + tickInterval(foe, s.source);
                tick(foe, s);
            }
        }
    }
}
