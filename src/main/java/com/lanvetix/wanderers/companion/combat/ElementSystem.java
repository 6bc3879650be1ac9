package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.boss.hypostasis.HypostasisEntity;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.registry.ModAttachments;
import com.lanvetix.wanderers.registry.ModParticles;

import java.util.Locale;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Elemental auras and reactions: a hit's element leaves an aura on the target, and a
 * different element landing on that aura triggers a reaction.
 */
@EventBusSubscriber(modid = "wanderers")
public final class ElementSystem {

    private ElementSystem() {}

    /** Aura lifetime, game ticks. */
    public static final int AURA_TICKS = 160;
    /** Minimum ticks between element applications from one source. */
    public static final int APPLY_ICD = 50;
    /** Reaction internal cooldown, game ticks. */
    public static final int REACTION_ICD = 30;

    public enum Reaction {
        FROZEN, SHATTER, SWIRL, MELT, VAPORIZE, SUPERCONDUCT, OVERLOAD,
        ELECTROCHARGED, BURNING, BLOOM, QUICKEN, AGGRAVATE, SPREAD, CRYSTALLIZE
    }

    /** Apply an element to a target from a (companion) source. Main entry point. */
    public static void applyElement(CompanionEntity caster, LivingEntity target, Element element) {
        applyElement(caster, target, element, 0);
    }

    /**
     * @param hitDamage this application's damage (for shatter/swirl scaling); 0 = unscaled.
     */
    public static void applyElement(CompanionEntity caster, LivingEntity target, Element element, float hitDamage) {
        if (target.level().isClientSide() || element == Element.PHYSICAL || !target.isAlive()) return;
        // Hypostasis takes no auras; Anemo hits refund their damage to it.
        if (target instanceof HypostasisEntity hypo) {
            if (element == Element.ANEMO) hypo.refundAnemo(hitDamage);
            return;
        }
        // Per-source rate limit on element applications.
        long now = target.level().getGameTime();
        // The per-caster cooldown is spent here even if applyInternal then does nothing. Physical
        // hits, dead targets and Hypostasis returned earlier and spend nothing.
        if (!state(target).tryApply(caster.getUUID(), now, APPLY_ICD)) return;
        applyInternal(caster, target, element, hitDamage);
    }

    static void applyInternal(CompanionEntity caster, LivingEntity target,
                                      Element element, float hitDamage) {
        if (!target.isAlive()) return;
        long now = target.level().getGameTime();
        ReactionState state = state(target);

        // Frozen: Geo shatters.
        if (element == Element.GEO && ChillSystem.isFrozen(target)) {
            if (reactionReady(target, state, now)) {
                // An unscaled application (0 damage) falls back to the caster's ordinary hit.
                Reactions.shatter(caster, target, hitDamage > 0 ? hitDamage : (float) Reactions.ordinaryHit(caster));
            }
            return;
        }
        // Quickened: Electro/Dendro trigger the quicken bonus, not the aura rules.
        if (state.isQuickened(now) && (element == Element.ELECTRO || element == Element.DENDRO)) {
            if (reactionReady(target, state, now)) Reactions.quickenBonus(caster, target, element);
            return;
        }
        ElementAura aura = target.getData(ModAttachments.ELEMENT_AURA.get());
        // The same element falls through and resets the aura's expiry. Anemo or Geo with no active
        // aura does nothing, because neither leaves an aura.
        if (aura.isActive(now) && aura.element() != element) {
            Reaction reaction = reactionBetween(aura.element(), element);
            // A non-reacting pair, such as Anemo on Dendro, leaves the existing aura unchanged.
            if (reaction == null) return;
            // Every reaction is rate-limited; the aura stays up while the cooldown runs.
            if (!reactionReady(target, state, now)) return;
            // The aura is cleared before the reaction runs; the element passed on still comes from
            // the earlier read, so the reaction sees what it consumed.
            target.setData(ModAttachments.ELEMENT_AURA.get(), ElementAura.NONE);
            Reactions.trigger(reaction, aura.element(), element, caster, target, hitDamage);
            return;
        }
        if (leavesAura(element)) {
            // The expiry is absolute game time: applied at tick 1000, the aura ends at 1160, 8
            // seconds later.
            target.setData(ModAttachments.ELEMENT_AURA.get(), new ElementAura(element, now + AURA_TICKS));
            // Records the caster of the latest aura. A reaction that consumes the aura does not
            // clear this.
            state.auraBy = caster.getUUID();
            if (target.level() instanceof ServerLevel sl) {
                Vec3 c = target.getBoundingBox().getCenter();
                ReactionFx.particles(sl, ReactionFx.Kind.AURA, auraParticle(element), c.x, c.y, c.z, 4, 0.25, 0.35, 0.25, 0.01);
                // Aura outline and element icon for clients.
                ReactionFx.send(sl, ReactionFx.Kind.AURA, c, target, element, 0, AURA_TICKS);
                ReactionFx.icon(sl, target, element, AURA_TICKS);
            }
        }
    }

    /** Dev/debug: applies directly, skipping the per-source application cooldown. */
    public static void devApply(CompanionEntity caster, LivingEntity target, Element element) {
        applyInternal(caster, target, element, 0);
    }

    /** Dev/debug: human-readable elemental state, or null if the target carries none. */
    @Nullable
    public static String describe(LivingEntity e, long now) {
        StringBuilder b = new StringBuilder();
        if (e.hasData(ModAttachments.ELEMENT_AURA.get())) {
            ElementAura aura = e.getData(ModAttachments.ELEMENT_AURA.get());
            if (aura.isActive(now)) {
                b.append(" aura ").append(aura.element().name().toLowerCase(Locale.ROOT))
                        .append(' ').append((aura.expiry() - now) / 20).append('s');
            }
        }
        if (ChillSystem.isFrozen(e)) b.append(" FROZEN");
        if (e.hasData(ModAttachments.REACTION_STATE.get())) {
            ReactionState st = e.getData(ModAttachments.REACTION_STATE.get());
            if (st.ecUntil >= now) b.append(" electro-charged");
            if (st.burnUntil >= now) b.append(" burning");
            if (st.isQuickened(now)) b.append(" quickened");
            if (st.shredUntil != 0) b.append(" armour-shred");
            if (st.reactionReadyAt > now) {
                b.append(" (reaction ICD ").append(st.reactionReadyAt - now).append("t)");
            }
        }
        if (b.isEmpty()) return null;
        String who = e instanceof CompanionEntity c ? c.getProfileId() : e.getType().toShortString();
        return who + ":" + b;
    }

    /**
     * Gate a reaction behind a 1.5s internal cooldown on the target; shortened to 1s
     * where MoonlitMelancholy is active.
     */
    private static boolean reactionReady(LivingEntity target, ReactionState state, long now) {
        if (now < state.reactionReadyAt) return false;
        // At 20 ticks per second, 30 ticks is 1.5s and 20 ticks is 1s. For example, with the
        // reaction at tick 1000, the next one is allowed at 1030, or at 1020 inside
        // MoonlitMelancholy.
        int icd = MoonlitMelancholy.anyAt(target.level(), target.position()) ? 20 : REACTION_ICD;
        state.reactionReadyAt = now + icd;
        return true;
    }

    public static ReactionState state(LivingEntity e) {
        return e.getData(ModAttachments.REACTION_STATE.get());
    }

    /** Whether this element leaves a lingering aura on the target (others resolve directly). */
    public static boolean leavesAura(Element e) {
        return e == Element.HYDRO || e == Element.CRYO || e == Element.PYRO
                || e == Element.ELECTRO || e == Element.DENDRO;
    }

    /** Whether the two elements react with each other in either order. */
    public static boolean elementsReact(Element a, Element b) {
        return a != b && (reactionBetween(a, b) != null || reactionBetween(b, a) != null);
    }

    /** The reaction when {@code trigger} hits an existing {@code aura}, or null. */
    @Nullable
    static Reaction reactionBetween(Element aura, Element trigger) {
        boolean swirlable = aura == Element.HYDRO || aura == Element.CRYO
                || aura == Element.PYRO || aura == Element.ELECTRO;
        // Anemo and Geo are handled only as triggers and never leave an aura here, so the pair
        // table below never sees them as the aura.
        if (trigger == Element.ANEMO) return swirlable ? Reaction.SWIRL : null;
        if (trigger == Element.GEO) return swirlable ? Reaction.CRYSTALLIZE : null;
        if (pair(aura, trigger, Element.HYDRO, Element.CRYO)) return Reaction.FROZEN;
        if (pair(aura, trigger, Element.PYRO, Element.CRYO)) return Reaction.MELT;
        if (pair(aura, trigger, Element.PYRO, Element.HYDRO)) return Reaction.VAPORIZE;
        if (pair(aura, trigger, Element.CRYO, Element.ELECTRO)) return Reaction.SUPERCONDUCT;
        if (pair(aura, trigger, Element.PYRO, Element.ELECTRO)) return Reaction.OVERLOAD;
        if (pair(aura, trigger, Element.HYDRO, Element.ELECTRO)) return Reaction.ELECTROCHARGED;
        if (pair(aura, trigger, Element.PYRO, Element.DENDRO)) return Reaction.BURNING;
        if (pair(aura, trigger, Element.HYDRO, Element.DENDRO)) return Reaction.BLOOM;
        if (pair(aura, trigger, Element.DENDRO, Element.ELECTRO)) return Reaction.QUICKEN;
        // SHATTER is never returned here; it comes from the frozen checks.
        return null; // same element, or no interaction
    }

    private static boolean pair(Element a, Element b, Element x, Element y) {
        // The order does not matter: (aura, trigger) matches either way round.
        return (a == x && b == y) || (a == y && b == x);
    }

    /** FX aura particle per element; crit as fallback. */
    static ParticleOptions auraParticle(Element e) {
        return switch (e) {
            case PYRO -> ParticleTypes.FLAME;
            case HYDRO -> ParticleTypes.SPLASH;
            case CRYO -> ParticleTypes.SNOWFLAKE;
            case ELECTRO -> ParticleTypes.ELECTRIC_SPARK;
            case ANEMO -> ParticleTypes.CLOUD;
            case GEO -> ParticleTypes.WAX_ON;
            case DENDRO -> ModParticles.DENDRO_LEAF.get();
            default -> ParticleTypes.CRIT;
        };
    }

    // --- Frozen + melee (player axe/mace or companion) = shatter ---

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || !ChillSystem.isFrozen(victim)) return;

        DamageSource source = event.getSource();
        if (!(source.getEntity() instanceof LivingEntity attacker)) return;
        // A projectile's direct entity is the projectile itself, so only hits dealt in person
        // pass.
        if (source.getDirectEntity() != attacker) return; // melee hits only, not projectiles/DoT
        if (!source.is(DamageTypes.MOB_ATTACK) && !source.is(DamageTypes.PLAYER_ATTACK)) return;

        if (attacker instanceof Player p) {
            // Players shatter only with an axe or mace in the main hand.
            Item held = p.getMainHandItem().getItem();
            if (!(held instanceof AxeItem)
                    && !(held instanceof MaceItem)) return;
        } else if (!(attacker instanceof CompanionEntity)) {
            return;
        }
        // This shares the victim's reaction cooldown with elemental reactions, so a shatter also
        // delays the next reaction.
        if (reactionReady(victim, state(victim), victim.level().getGameTime())) {
            // This uses the damage after the event's adjustments.
            Reactions.shatter(attacker, victim, event.getNewDamage());
        }
    }

    // --- Status and aura upkeep ---

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Runs on the server only; clients get effects through ReactionFx.
        if (!(event.getEntity() instanceof LivingEntity le) || !(le.level() instanceof ServerLevel sl)) return;
        long now = sl.getGameTime();
        if (le.hasData(ModAttachments.REACTION_STATE.get())) {
            ReactionState state = le.getData(ModAttachments.REACTION_STATE.get());
            // Status ticking is skipped when nothing is active.
            if (state.busy(now)) {
                Reactions.tickStatuses(sl, le, state, now);
            }
        }
        // Particles appear every 8 ticks of the entity's own tick count. Since 32 is a multiple of
        // 8, the inner refresh fires every fourth time.
        if (le.hasData(ModAttachments.ELEMENT_AURA.get()) && le.tickCount % 8 == 0) {
            ElementAura aura = le.getData(ModAttachments.ELEMENT_AURA.get());
            if (aura.isActive(now)) {
                Vec3 c = le.getBoundingBox().getCenter();
                ReactionFx.particles(sl, ReactionFx.Kind.AURA, auraParticle(aura.element()), c.x, c.y, c.z,
                        2, 0.28, 0.35, 0.28, 0.0);
                // Refresh the outline and icon every 32 ticks.
                if (le.tickCount % 32 == 0) {
                    // Sends the remaining ticks, not the full lifetime, so the client display ends
                    // when the aura does.
                    ReactionFx.send(sl, ReactionFx.Kind.AURA, c, le, aura.element(), 0, aura.expiry() - now);
                    ReactionFx.icon(sl, le, aura.element(), aura.expiry() - now);
                }
            }
        }
    }
}
