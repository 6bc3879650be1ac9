/*
 * Tracks chill on living entities as a ChillData attachment holding stacks, the tick of the last
 * chill and the tick the freeze ends, and turns that record into slows, freezes and Cryo trait
 * effects. applyChill is the main entry: it applies the pending decay, adds the new stacks, then
 * either freezes or slows the target. A target counts as frozen while frozenUntil is later than
 * the game time, and the entity-tick handler roots it and keeps the vanilla frozen look on for
 * that window. The event handlers add the damage, death and effect-duration traits, and the shared
 * adjustingDebuff flag stops effect replacement from re-entering its own handler.
 */
package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.registry.ModAttachments;
import com.lanvetix.wanderers.registry.ModTags;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Chill, freezing, and every Cryo trait hook. Chill is an attachment whose
 * stacks decay by 1 per 2s idle; at threshold the target freezes — rooted and
 * held in the vanilla frozen state. Deep Freeze parties deal bonus damage to
 * frozen targets.
 */
@EventBusSubscriber(modid = "wanderers")
public final class ChillSystem {
    /**
     * Stacks are clamped to this after each addition, so a target never holds more than 32.
     */
    private static final int MAX_STACKS = 32;
    private static final int DECAY_INTERVAL = 40;            // 2s
    private static final int BASE_FREEZE_THRESHOLD = 24;
    private static final int MIN_FREEZE_THRESHOLD = 12;      // reduction cap
    private static final int THRESHOLD_PER_REDUCTION = 6;
    private static final int BASE_FREEZE_TICKS = 40;
    /**
     * Also used as the margin added above the vanilla freeze threshold, which keeps the frozen
     * visual on with room to spare.
     */
    private static final int SLOW_TICKS = 60;
    private static final float DEEP_FREEZE_BONUS = 0.30F;
    /**
     * Reused as the search radius for the eternal_winter companion in onDeath.
     */
    private static final double DEEP_FREEZE_RANGE = 32;
    private static final int ETERNAL_WINTER_SPREAD = 8;
    private static final double ETERNAL_WINTER_RADIUS = 5;
    private static final double AURA_RANGE = 12;
    /**
     * Set while onEffectAdded swaps an effect, so the Added event raised by that swap is ignored;
     * the field is static and shared by every level.
     */
    private static boolean adjustingDebuff = false;

    private ChillSystem() {
    }

    /**
     * Accumulates chill from a party member's hit; threshold triggers a freeze
     * inflicted by {@code source}, otherwise the target is slowed.
     */
    public static void applyChill(CompanionEntity source, LivingEntity target, int amount) {
        // Zero or negative amounts do nothing, and the logic runs only on the server side.
        if (amount <= 0 || target.level().isClientSide()) return;
        long now = target.level().getGameTime();
        ChillData data = target.getData(ModAttachments.CHILL.get());
        int stacks = data.stacks();
        // Decay is applied lazily, only when chill is added. A lastTick of 0 means no chill was
        // ever recorded. Example: 10 stacks last set 100 ticks ago lose 100/40 = 2, leaving 8; the
        // partial interval is lost because lastTick is reset to now when the record is saved.
        if (data.lastTick() > 0) stacks = Math.max(0, stacks - (int) ((now - data.lastTick()) / DECAY_INTERVAL));
        stacks = Math.min(MAX_STACKS, stacks + amount);
        long frozenUntil = data.frozenUntil();
        // While the target is still frozen, stacks keep building but neither a new freeze nor a
        // slow is applied.
        if (now >= frozenUntil) {
            // Example: with no reduction trait, 20 stacks plus 4 reaches the threshold of 24 and
            // freezes.
            if (canFreeze(source, target) && stacks >= freezeThreshold(source)) {
                frozenUntil = now + freezeDuration(source);
                stacks = 0;
                // Saved before freezeBurst because freezeBurst reads frozenUntil from the
                // attachment to size its effect; the later save at the end writes the same values
                // again.
                target.setData(ModAttachments.CHILL.get(), new ChillData(stacks, now, frozenUntil));
                freezeBurst(target);
            } else {
                applySlow(target, stacks);
            }
        }
        target.setData(ModAttachments.CHILL.get(), new ChillData(stacks, now, frozenUntil));
    }

    /**
     * Instant freeze; skipped for freeze-immune targets.
     */
    public static void forceFreeze(CompanionEntity source, LivingEntity target) {
        // Skips the stack threshold and the enable_freeze trait, and resets stacks to 0.
        if (target.level().isClientSide() || isFreezeImmune(target)) return;
        long now = target.level().getGameTime();
        target.setData(ModAttachments.CHILL.get(), new ChillData(0, now, now + freezeDuration(source)));
        freezeBurst(target);
    }

    /**
     * Reaction-driven freeze. Grace-gated — a freeze cannot reapply while the
     * target is frozen or within {@link #THAW_IMMUNITY_TICKS} (3s) of the
     * previous one ending. Returns whether a freeze actually landed.
     */
    public static boolean freezeByReaction(CompanionEntity source, LivingEntity target) {
        if (target.level().isClientSide() || isFreezeImmune(target)) return false;
        long now = target.level().getGameTime();
        // An entity with no chill record has never been frozen, so it passes the grace check.
        if (target.hasData(ModAttachments.CHILL.get())) {
            long until = target.getData(ModAttachments.CHILL.get()).frozenUntil();
            // Example: a freeze that ended at tick 1000 blocks a new one at tick 1059 (59 < 60)
            // and allows it at tick 1060. The until > 0 test leaves never-frozen records out of
            // the window.
            if (until > now || (until > 0 && now - until < THAW_IMMUNITY_TICKS)) return false;
        }
        forceFreeze(source, target);
        return true;
    }

    /** Immediately thaws the entity and clears its chill. */
    public static void breakFreeze(LivingEntity living) {
        if (living.level().isClientSide() || !living.hasData(ModAttachments.CHILL.get())) return;
        long now = living.level().getGameTime();
        // Setting frozenUntil to now ends the freeze, because isFrozen needs a strictly later
        // tick. It also starts the thaw grace window for freezeByReaction.
        living.setData(ModAttachments.CHILL.get(), new ChillData(0, now, now));
        // Clears the vanilla frozen ticks so the icy look ends at once instead of fading out.
        living.setTicksFrozen(0);
    }

    /**
     * Strict comparison: on the exact tick frozenUntil is reached, the entity already counts as
     * thawed.
     */
    public static boolean isFrozen(LivingEntity living) {
        return living.hasData(ModAttachments.CHILL.get())
                && living.getData(ModAttachments.CHILL.get()).frozenUntil() > living.level().getGameTime();
    }

    /** Anything tagged FREEZE_IMMUNE, plus entities immune to crowd control. */
    public static boolean isFreezeImmune(LivingEntity living) {
        return living.getType().is(ModTags.FREEZE_IMMUNE) || CompanionEntity.ccImmune(living);
    }

    private static boolean canFreeze(CompanionEntity source, LivingEntity target) {
        return source.traitValue("enable_freeze") > 0 && !isFreezeImmune(target);
    }

    private static int freezeThreshold(CompanionEntity source) {
        // Example: a reduction of 1 gives 24 - 6 = 18; a reduction of 3 gives 6, which is raised
        // to the floor of 12. The trait value is truncated to an int first.
        return Math.max(MIN_FREEZE_THRESHOLD, BASE_FREEZE_THRESHOLD
                - THRESHOLD_PER_REDUCTION * (int) source.traitValue("freeze_threshold_reduction"));
    }

    private static int freezeDuration(CompanionEntity source) {
        // Example: a freeze_duration trait of 20 gives a 60-tick freeze.
        return BASE_FREEZE_TICKS + (int) source.traitValue("freeze_duration");
    }

    private static void applySlow(LivingEntity target, int stacks) {
        // Maps stacks to a slowness level: 1–2 stacks give 0, 3–4 give 1, 5–6 give 2, and 7 or
        // more are capped at 3.
        int amp = Math.max(0, Math.min(3, (stacks - 1) / 2));
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, SLOW_TICKS, amp, false, true, true));
        if (target.level() instanceof ServerLevel serverLevel) {
            Vec3 center = target.getBoundingBox().getCenter();
            serverLevel.sendParticles(ParticleTypes.SNOWFLAKE, center.x, center.y, center.z, 5, 0.25, 0.35, 0.25, 0.02);
        }
    }

    private static void freezeBurst(LivingEntity target) {
        if (target.level() instanceof ServerLevel serverLevel) {
            // Pin freeze ticks past the vanilla threshold so the frozen look shows.
            target.setTicksFrozen(target.getTicksRequiredToFreeze() + SLOW_TICKS);
            Vec3 center = target.getBoundingBox().getCenter();
            ReactionFx.particles(serverLevel, ReactionFx.Kind.FROZEN_STATE, ParticleTypes.SNOWFLAKE, center.x, center.y, center.z, 32, 0.4, 0.5, 0.4, 0.06);
            ReactionFx.particles(serverLevel, ReactionFx.Kind.FROZEN_STATE, ParticleTypes.ITEM_SNOWBALL, center.x, center.y, center.z, 18, 0.35, 0.45, 0.35, 0.04);
            // The client effect lasts for the remaining frozen ticks, with at least 1, so the
            // attachment must already hold the new frozenUntil.
            ReactionFx.send(serverLevel, ReactionFx.Kind.FROZEN_STATE, center, target, Element.CRYO, 0, Math.max(1, target.getData(ModAttachments.CHILL.get()).frozenUntil() - serverLevel.getGameTime()));
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living) || living.level().isClientSide()) return;
        // Returns unless the entity is frozen right now.
        if (!living.hasData(ModAttachments.CHILL.get()) || living.getData(ModAttachments.CHILL.get()).frozenUntil() <= living.level().getGameTime()) return;
        // Root the frozen entity in place and keep the frozen state pinned.
        living.setDeltaMovement(0.0, Math.min(0, living.getDeltaMovement().y), 0.0);
        // Marks the velocity change so it is sent to clients.
        living.hurtMarked = true;
        // Pinned again every tick because vanilla lowers ticks frozen on its own outside powder
        // snow.
        living.setTicksFrozen(living.getTicksRequiredToFreeze() + SLOW_TICKS);
        // Stops the current path so the mob does not move again once the freeze ends.
        if (living instanceof Mob mob) mob.getNavigation().stop();
        // Particles run on even ticks only. The 10- and 6-tick checks below fall on even ticks, so
        // they fire every 10th and every 6th tick.
        if (living.level() instanceof ServerLevel serverLevel && (living.tickCount % 2) == 0) {
            double w = living.getBbWidth() * 0.42;
            double h = living.getBbHeight();
            double cx = living.getX();
            double cy = living.getY();
            double cz = living.getZ();
            // Body-hugging glittering pack: the creature reads as living ice.
            ReactionFx.particles(serverLevel, ReactionFx.Kind.FROZEN_STATE, ParticleTypes.SNOWFLAKE, cx, cy + h * 0.5, cz, 7, w, h * 0.45, w, 0.01);
            ReactionFx.particles(serverLevel, ReactionFx.Kind.FROZEN_STATE, ParticleTypes.ITEM_SNOWBALL, cx, cy + h * 0.5, cz, 3, w, h * 0.45, w, 0.005);
            // Every 10 ticks the client effect is refreshed with the remaining frozen duration.
            if (living.tickCount % 10 == 0) ReactionFx.send(serverLevel, ReactionFx.Kind.FROZEN_STATE, living.getBoundingBox().getCenter(), living, Element.CRYO, 0, living.getData(ModAttachments.CHILL.get()).frozenUntil() - serverLevel.getGameTime());
            if ((living.tickCount % 6) == 0) ReactionFx.particles(serverLevel, ReactionFx.Kind.FROZEN_STATE, ParticleTypes.WHITE_ASH, cx, cy + h, cz, 5, w, 0.10, w, 0.02);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || !isFrozen(victim)) return;
        // The attacker counts only if it is a player or a companion owned by a player; anything
        // else gives null and no bonus.
        Player owner = partyOwnerOf(event.getSource().getEntity());
        if (owner != null && partyHasDeepFreeze(owner, victim)) {
            // Example: a 10-damage hit on a frozen target becomes 13.
            event.setAmount(event.getAmount() * (1.0F + DEEP_FREEZE_BONUS));
        }
    }

    private static Player partyOwnerOf(Entity attacker) {
        if (attacker instanceof Player player) return player;
        if (attacker instanceof CompanionEntity companion
                && companion.getOwner() instanceof Player ownerPlayer) return ownerPlayer;
        return null;
    }

    private static boolean partyHasDeepFreeze(Player owner, LivingEntity victim) {
        // Any companion of the same owner within 32 blocks of the victim with deep_freeze
        // qualifies; it does not have to be the attacker.
        for (CompanionEntity c : victim.level().getEntitiesOfClass(CompanionEntity.class,
                victim.getBoundingBox().inflate(DEEP_FREEZE_RANGE), e -> owner.equals(e.getOwner()))) {
            if (c.traitValue("deep_freeze") > 0) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onLethalDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)) return;
        // Counts as lethal when the incoming damage is at least the companion's current health.
        if (companion.level().isClientSide() || event.getNewDamage() < companion.getHealth()) return;
        // If tryContractOfLife succeeds, the hit is cancelled by setting its damage to 0.
        if (companion.tryContractOfLife()) event.setNewDamage(0);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide() || !isFrozen(dead)) return;
        // The nearest companion with eternal_winter near the corpse becomes the source, whether or
        // not it made the kill.
        CompanionEntity source = nearestWithTrait(dead, "eternal_winter", DEEP_FREEZE_RANGE);
        if (source == null) return;
        for (Mob foe : dead.level().getEntitiesOfClass(Mob.class,
                dead.getBoundingBox().inflate(ETERNAL_WINTER_RADIUS), e -> e != dead && Threat.isFoeOf(source, e))) {
            applyChill(source, foe, ETERNAL_WINTER_SPREAD);
        }
    }

    @SubscribeEvent
    public static void onEffectAdded(MobEffectEvent.Added event) {
        if (adjustingDebuff || event.getEntity().level().isClientSide()) return;
        LivingEntity target = event.getEntity();
        MobEffectInstance instance = event.getEffectInstance();
        double pct = debuffReductionFor(target, instance);
        if (pct <= 0) return;
        // Example: a 200-tick effect with 25% reduction becomes 150 ticks.
        int shortened = (int) (instance.getDuration() * (1.0 - pct));
        // Skips when the reduction is too small to remove a whole tick.
        if (shortened >= instance.getDuration()) return;
        Runnable replace = () -> {
            adjustingDebuff = true;
            // The old instance is removed first so the shorter duration replaces it instead of
            // merging with it.
            target.removeEffect(instance.getEffect());
            target.addEffect(new MobEffectInstance(instance.getEffect(), Math.max(1, shortened),
                    instance.getAmplifier(), instance.isAmbient(), instance.isVisible(), instance.showIcon()));
            adjustingDebuff = false;
        };
        // A new effect is stored only after this event, so it is replaced on the next server task.
        if (event.getOldEffectInstance() != null) {
            // With an old instance present the effect is already stored, so it can be swapped
            // right away.
            replace.run();
        } else if (target.level() instanceof ServerLevel serverLevel) {
            // Scheduled for the current server tick count, so it runs when the server next
            // processes its queued tasks.
            serverLevel.getServer().tell(new TickTask(serverLevel.getServer().getTickCount(), () -> {
                // Identity check: replaces only if the same instance is still active, and skips if
                // it was removed or overwritten first.
                if (target.getEffect(instance.getEffect()) == instance) replace.run();
            }));
        }
    }

    private static double debuffReductionFor(LivingEntity target, MobEffectInstance instance) {
        boolean harmful = instance.getEffect().value().getCategory() == MobEffectCategory.HARMFUL;
        boolean slow = instance.getEffect() == MobEffects.MOVEMENT_SLOWDOWN;
        double pct = 0;
        // debuff_resist is read as a percentage and applies only to the companion that has it.
        if (harmful && target instanceof CompanionEntity self && self.traitValue("debuff_resist") > 0) {
            pct = Math.max(pct, self.traitValue("debuff_resist") / 100.0);
        }
        // Winter aura shortens only slowness, and only on players or companions in the aura
        // holder's party.
        if (slow && (target instanceof Player || target instanceof CompanionEntity)) {
            CompanionEntity aura = nearestWithTrait(target, "winter_aura", AURA_RANGE);
            if (aura != null && partyMatches(aura, target)) {
                pct = Math.max(pct, aura.traitValue("winter_aura") / 100.0);
            }
        }
        // Capped at 90% so at least a tenth of the duration stays; a debuff_resist of 120 gives
        // 0.9.
        return Math.min(0.9, pct);
    }

    /**
     * Returns the closest companion by squared distance with the trait above zero, or null if none
     * is found. The search area is the inflated bounding box, a box rather than a sphere.
     */
    private static CompanionEntity nearestWithTrait(LivingEntity around, String trait, double range) {
        CompanionEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (CompanionEntity c : around.level().getEntitiesOfClass(CompanionEntity.class,
                around.getBoundingBox().inflate(range), e -> e.traitValue(trait) > 0)) {
            double d = c.distanceToSqr(around);
            if (d < bestSq) { bestSq = d; best = c; }
        }
        return best;
    }

    private static boolean partyMatches(CompanionEntity aura, LivingEntity target) {
        // The aura holder counts as part of its own party.
        if (aura == target) return true;
        if (target instanceof Player) return target.equals(aura.getOwner());
        // Two companions match only when they share the same owner and that owner is not null.
        return target instanceof CompanionEntity ally
                && aura.getOwner() != null && aura.getOwner().equals(ally.getOwner());
    }


    /** No freeze reapplication for 3s after a freeze ends — anti-lock grace. */
    public static final int THAW_IMMUNITY_TICKS = 60;
}
