package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.social.CompanionClassification;
import com.lanvetix.wanderers.companion.stat.StatBlock;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.registry.ModParticles;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Moon's signature: <b>Eternal Tides</b>. Party reactions the Moon witnesses feed it stacks
 * and decide the flavour of its interference; channelled ripples strike foes around the singer
 * and its partner, and the blow releases one Hydro hit around the singer.
 */
public final class EternalTides {

    private EternalTides() {
    }

    // ---- Buff identities / timings

    private static final ResourceLocation ATTACK_ID = ResourceLocation.fromNamespaceAndPath("wanderers", "nocturne_attack");
    private static final ResourceLocation SPEED_ID = ResourceLocation.fromNamespaceAndPath("wanderers", "nocturne_speed");

    /** Channel length — ticks. */
    public static final int DURATION = 300;

    private static final int PER_LUNAR = 10;
    private static final int PER_LUNAR_SWIRL = 8;
    private static final double FEED_REACH = 24.0;
    private static final double ENGAGED = 6.0;
    /** Audience radius around the singer. */
    private static final double BAND = 20.0;

    // ---- Feeding (the Moon witnesses reactions)

    private static final int PER_RIPPLE = 2;

    /**
     * The Moon witnesses a party reaction within reach: throttled per reaction type, Swirl worth
     * less than the rest, richer inside the lunar domain. Records the victim for interference and
     * the worth for the dominant reaction.
     */
    static void onReaction(ReactionEvents.Context ctx) {
        CompanionEntity moon = ctx.moon();
        // Distances are compared squared, so the reach is 24 blocks from the reaction position.
        if (moon == null || !moon.hasAbility("nocturne")
                || moon.distanceToSqr(ctx.pos()) > FEED_REACH * FEED_REACH) return;
        long now = moon.level().getGameTime();
        EnumMap<ElementSystem.Reaction, Long> last =
                LAST_FED.computeIfAbsent(moon, k -> new EnumMap<>(ElementSystem.Reaction.class));
        Long prev = last.get(ctx.type());
        // A negative gap means the stored time is later than now, as after a game-time change, so
        // the throttle is treated as expired instead of blocking feeds until time catches up. Each
        // reaction type has its own 40-tick window, so different reactions in the same tick all
        // feed.
        if (prev != null && now - prev >= 0 && now - prev < FEED_COOLDOWN) return;
        last.put(ctx.type(), now);
        int w = ctx.type() == ElementSystem.Reaction.SWIRL ? PER_LUNAR_SWIRL : PER_LUNAR;
        if (LunarReactions.domain(moon, ctx.pos()) > 1.0) {
            // Integer arithmetic rounds down: 10 becomes 15, and Swirl's 8 becomes 12.
            w = w * 3 / 2; // richer inside the lunar domain
        }
        moon.addEternalTidesStacks(w);
        // The victim is held weakly so this record never keeps a dead or unloaded entity alive.
        // The position is kept so interference can still land where it died.
        LAST_TARGET.put(moon, new Target(new WeakReference<>(ctx.victim()), ctx.pos()));
        FED.computeIfAbsent(moon, k -> new EnumMap<>(ElementSystem.Reaction.class)).merge(ctx.type(), w, Integer::sum);
    }

    /** Reaction-feed throttle (ticks). */
    public static final int FEED_COOLDOWN = 40;

    /** Growth steps of one ripple wave. */
    public static final int WAVE_TICKS = 8;

    public static final int BLOW_DELAY = 6;

    /** Ripple radius in blocks; Moonsign raises it to the big radius. */
    public static final double RIPPLE_RADIUS = 4.0;
    public static final double RIPPLE_RADIUS_BIG = 6.0;

    /** Ripple damage multiplier on attack damage × ability power. */
    private static final double PULSE_DAMAGE = 0.35;

    /** Centred cast radius (blocks). */
    public static final double CAST_RADIUS = 6.0;
    /** Blow damage multiplier on attack damage × ability power. */
    private static final double CAST_DAMAGE = 1.0499999999999998;
    public static final int THRESHOLD = 40;
    private static final double INTERFERE_COUNT_RADIUS = 6.0;

    public static final int BASE_COOLDOWN = 600;

    /** Cooldown floor reached through cooldown reduction. */
    public static final int MIN_COOLDOWN = 400;

    /**
     * Each unit of reduction buys 20 ticks, and the result never drops below MIN_COOLDOWN. A
     * reduction of 5 gives 600 - 100 = 500. A reduction of 12 would give 360, which is clamped to
     * 400.
     */
    public static int cooldownFor(CompanionEntity singer) {
        double bought = singer.abilityParam("nocturne", "cooldown_reduction") * 20.0;
        return (int) Math.max(MIN_COOLDOWN, BASE_COOLDOWN - bought);
    }

    /** Ticks between ripples. */
    public static final int PULSE = 40;

    // ---- Who the tide lifts

    /** The party the tide flows over: singer, owner and recruited, standing mates in 20 blocks. */
    public static List<LivingEntity> audience(CompanionEntity singer, ServerLevel level) {
        List<LivingEntity> out = new ArrayList<>();
        LivingEntity owner = singer.getOwner();
        out.add(singer);
        // The owner counts only while alive and within 20 blocks in a straight line.
        if (owner != null && owner.isAlive() && owner.distanceTo(singer) <= BAND) out.add(owner);
        // Mates are gathered from the box inflated by BAND rather than a sphere, and only when the
        // singer has an owner. An ownerless singer's audience is the singer alone.
        for (CompanionEntity mate : level.getEntitiesOfClass(
                CompanionEntity.class,
                singer.getBoundingBox().inflate(BAND),
                c -> c != singer && c.isAlive() && c.isRecruited() && !c.isDowned()
                        && owner != null && owner.equals(c.getOwner()))) {
            out.add(mate);
        }
        return out;
    }

    /**
     * The rhythm partner: the ally a second ripple answers with, or {@code null}. Higher
     * {@link #rank} wins; ties go to the ally most hostiles are targeting, then the nearest.
     */
    @Nullable
    public static LivingEntity partner(CompanionEntity singer, ServerLevel level) {
        LivingEntity best = null;
        // Starting at rank 0 means only ranked allies can win. A Player ranks 1, so a tank or
        // paladin companion is preferred over the owner.
        int bestRank = 0;
        int bestThreat = -1;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity ally : audience(singer, level)) {
            if (ally == singer) continue;
            int rank = rank(ally);
            if (rank == 0) continue;
            // Threat is the number of live hostile mobs within 6 blocks of the ally whose current
            // target is that ally.
            int threat = level.getEntitiesOfClass(
                    Mob.class,
                    ally.getBoundingBox().inflate(ENGAGED),
                    m -> m.isAlive() && m.getTarget() == ally && Threat.isFoeOf(singer, m))
                    .size();
            double dist = ally.distanceToSqr(singer);
            if (rank > bestRank
                    || (rank == bestRank && (threat > bestThreat
                            || (threat == bestThreat && dist < bestDist)))) {
                best = ally;
                bestRank = rank;
                bestThreat = threat;
                bestDist = dist;
            }
        }
        return best;
    }

    /**
     * The ripple centres for one note: the singer's feet and, when {@link #partner} stands more
     * than 1.5 blocks away, the partner's feet.
     */
    public static List<Vec3> rippleCentres(CompanionEntity singer, ServerLevel level) {
        List<Vec3> out = new ArrayList<>();
        out.add(singer.position());
        LivingEntity partner = partner(singer, level);
        // 2.25 is 1.5 squared. A partner standing this close shares the singer's ring, so no
        // second centre is added.
        if (partner != null && partner.position().distanceToSqr(singer.position()) > 2.25) {
            out.add(partner.position());
        }
        return out;
    }

    /** Partner priority rank — higher answers first. See {@link #partner}. */
    private static int rank(LivingEntity ally) {
        if (ally instanceof CompanionEntity c) {
            CombatRole role = CompanionClassification.of(ResourceLocation.parse(c.getProfileId())).role();
            if (role == null) return 0;
            return switch (role) {
                case TANK, PALADIN -> 3;
                case BRUISER, DUELIST -> 2;
                default -> 0;
            };
        }
        // Owners and other players rank 1. Anything that is neither a ranked companion nor a
        // player ranks 0 and is never chosen as partner.
        return ally instanceof Player ? 1 : 0;
    }

    // ---- Channel hooks

    /** Open: a ripple ring at the singer. */
    public static void open(CompanionEntity singer, ServerLevel level) {
        ring(level, singer.position(), 1.0, ReactionFx.Kind.COL_RIPPLE);
    }

    /** The blow — one Hydro magic hit on every foe within the cast radius. */
    public static void blow(CompanionEntity singer, ServerLevel level) {
        Vec3 at = singer.position();
        if (moonsign(singer)) ReactionFx.send(level, ReactionFx.Kind.COL_MOONSIGN, at, singer, Element.HYDRO, 0, 0f);
        StatBlock s = singer.computeStats();
        // An attack damage of 10 with ability power 1.2 gives a blow of about 12.6. The ripple
        // factor of 0.35 gives 4.2 per note.
        float hit = (float) (s.get(StatKey.ATTACK_DAMAGE) * s.get(StatKey.ABILITY_POWER) * CAST_DAMAGE);
        for (LivingEntity foe : level.getEntitiesOfClass(LivingEntity.class,
                AABB.ofSize(at, CAST_RADIUS * 2.0, CAST_RADIUS * 2.0, CAST_RADIUS * 2.0),
                e -> e.isAlive() && Threat.isFoeOf(singer, e) && Threat.canHarm(singer, e))) {
            // the query box is a cube; only foes inside the sphere are struck
            if (foe.position().distanceToSqr(at) > CAST_RADIUS * CAST_RADIUS) continue;
            // Resetting the hit cooldown lets this hit land even if the foe was struck moments
            // earlier, so ripples and the blow are not swallowed.
            foe.invulnerableTime = 0; // bypass hit invulnerability
            foe.hurt(CompanionDamage.magic(level, singer, singer), hit);
            ElementSystem.applyElement(singer, foe, Element.HYDRO, hit);
            splash(level, foe.position());
        }
    }

    /**
     * One note: a ripple at each centre; every foe within the ripple radius takes a Hydro magic
     * hit once. A note that struck anything adds {@link #PER_RIPPLE} Eternal Tides stacks.
     */
    public static void note(CompanionEntity singer, ServerLevel level) {
        // remembered so later waves expand from the same centres
        List<Vec3> centres = rippleCentres(singer, level);
        // The map is overwritten every note. waves() draws from whatever the latest note recorded,
        // even if the partner has since moved.
        RIPPLED_AT.put(singer, centres);
        double radius = rippleRadius(singer);
        // The flag is 1 exactly when Moonsign's larger radius is in effect.
        int flags = radius > RIPPLE_RADIUS ? 1 : 0; // Moonsign scaffold
        StatBlock s = singer.computeStats();
        float hit = (float) (s.get(StatKey.ATTACK_DAMAGE) * s.get(StatKey.ABILITY_POWER) * PULSE_DAMAGE);
        // Each foe struck once per note no matter how many rings overlap them.
        java.util.Set<LivingEntity> struck = new java.util.HashSet<>();
        for (Vec3 centre : centres) {
            ReactionFx.send(level, ReactionFx.Kind.COL_RIPPLE, centre, null, Element.HYDRO, flags, 0f);
            for (LivingEntity foe : level.getEntitiesOfClass(LivingEntity.class,
                    AABB.ofSize(centre, radius * 2.0, radius * 2.0, radius * 2.0),
                    e -> e.isAlive() && Threat.isFoeOf(singer, e) && Threat.canHarm(singer, e))) {
                if (foe.position().distanceToSqr(centre) > radius * radius) continue;
                // add() returns false for a foe already struck by an earlier ring in this note, so
                // overlapping rings never double-hit.
                if (!struck.add(foe)) continue;
                foe.invulnerableTime = 0;
                foe.hurt(CompanionDamage.magic(level, singer, singer), hit);
                ElementSystem.applyElement(singer, foe, Element.HYDRO, hit);
                splash(level, foe.position());
            }
        }
        // A note earns the same 2 stacks whether it hit one foe or many.
        if (!struck.isEmpty()) singer.addEternalTidesStacks(PER_RIPPLE);
    }

    /** The last note's ripple centres, or the singer's position when none is recorded. */
    public static List<Vec3> lastRipples(CompanionEntity singer) {
        // Before the first note there is no entry, so waves fall back to the singer's current
        // position.
        return RIPPLED_AT.getOrDefault(singer, List.of(singer.position()));
    }

    /**
     * Where interference lands: the last fed victim (or its position) within 24 blocks, else the
     * nearest foe, else the ripple centre with the most foes (ties favour the later centre).
     */
    private static Vec3 interferenceAt(CompanionEntity singer, ServerLevel level) {
        // remove() consumes the fed target, so a second interference with no new feed lands on the
        // nearest foe or a ripple centre instead.
        Target fed = LAST_TARGET.remove(singer);
        if (fed != null) {
            LivingEntity prey = fed.foe().get();
            if (prey != null && prey.isAlive() && prey.level() == level
                    && prey.distanceToSqr(singer) <= 24.0 * 24.0) {
                return prey.position();
            }
            // This fallback is used when the victim died, changed level or wandered off, provided
            // the recorded spot is still within 24 blocks.
            if (fed.pos().distanceToSqr(singer.position()) <= 24.0 * 24.0) return fed.pos();
        }
        LivingEntity nearest = null;
        for (LivingEntity foe : Reactions.foesAround(level, singer, singer.position(), FEED_REACH)) {
            if (nearest == null || foe.distanceToSqr(singer) < nearest.distanceToSqr(singer)) {
                nearest = foe;
            }
        }
        if (nearest != null) return nearest.position();
        List<Vec3> centres = rippleCentres(singer, level);
        // The search starts from the last centre with a count of -1, so that centre is chosen even
        // when no centre has foes. The strict > means an earlier centre replaces it only with
        // strictly more foes.
        Vec3 best = centres.get(centres.size() - 1);
        int bestCount = -1;
        for (int i = centres.size() - 1; i >= 0; i--) {
            Vec3 c = centres.get(i);
            int count = Reactions.foesAround(level, singer, c, INTERFERE_COUNT_RADIUS).size();
            if (count > bestCount) { bestCount = count; best = c; }
        }
        return best;
    }

    // ---- Feed engine + dominant element + per-reaction edges

    /** Fed worth per reaction type, per singer. */
    private static final Map<CompanionEntity, EnumMap<ElementSystem.Reaction, Integer>> FED = new WeakHashMap<>();
    private static final Map<CompanionEntity, EnumMap<ElementSystem.Reaction, Long>> LAST_FED = new WeakHashMap<>();

    /** The position-remembered victim the witness read (position outlives a killing blow). */
    private record Target(java.lang.ref.WeakReference<LivingEntity> foe, Vec3 pos) {
    }

    /** WHO the Moon just fed — the interference target. */
    private static final Map<CompanionEntity, Target> LAST_TARGET = new WeakHashMap<>();
    /** Where each note rippled. */
    private static final Map<CompanionEntity, List<Vec3>> RIPPLED_AT = new WeakHashMap<>();

    /** Dev seeding: sets the fed worth of {@code r} to 99. */
    @Nullable
    public static void devFeed(CompanionEntity singer, ElementSystem.Reaction r) {
        FED.computeIfAbsent(singer, k -> new EnumMap<>(ElementSystem.Reaction.class))
                .put(r, 99);
    }

    /** The most-fed reaction, or {@code null} when nothing was fed. */
    public static ElementSystem.Reaction dominant(CompanionEntity singer) {
        EnumMap<ElementSystem.Reaction, Integer> fed = FED.get(singer);
        if (fed == null || fed.isEmpty()) return null;
        // Tie-break in the fixed ranking order (ELECTROCHARGED, BLOOM, CRYSTALLIZE, FROZEN,
        // SWIRL) — simultaneous feeds mustn't follow enum-map iteration order.
        ElementSystem.Reaction best = null;
        int bestWorth = Integer.MIN_VALUE;
        // The strict > means that on equal worth the reaction earlier in TIE_ORDER keeps its
        // place. For example, ELECTROCHARGED 15 and SWIRL 15 give ELECTROCHARGED.
        for (ElementSystem.Reaction r : TIE_ORDER) {
            Integer w = fed.get(r);
            if (w != null && w > bestWorth) {
                bestWorth = w;
                best = r;
            }
        }
        // Any reaction outside the fixed ranking wins only by strictly greater worth.
        for (var e : fed.entrySet()) {
            if (e.getValue() > bestWorth) {
                best = e.getKey();
                bestWorth = e.getValue();
            }
        }
        return best;
    }

    /** The fixed simultaneous-feed ranking. */
    private static final ElementSystem.Reaction[] TIE_ORDER = {
        ElementSystem.Reaction.ELECTROCHARGED, ElementSystem.Reaction.BLOOM,
        ElementSystem.Reaction.CRYSTALLIZE, ElementSystem.Reaction.FROZEN,
        ElementSystem.Reaction.SWIRL
    };

    // ---- Moonsign

    /** Moonsign: inside Moonlit Melancholy, or a full-moon night in a dimension with skylight. */
    public static boolean moonsign(CompanionEntity singer) {
        Level level = singer.level();
        // Standing inside Moonlit Melancholy grants Moonsign at any time or in any dimension.
        if (MoonlitMelancholy.inside(singer, singer.position())) return true;
        // Moon phase 0 is the full moon. Dimensions without skylight never qualify through this
        // path.
        return level.dimensionType().hasSkyLight()
                && level.getMoonPhase() == 0
                && level.isNight();
    }

    public static double rippleRadius(CompanionEntity singer) {
        return moonsign(singer) ? RIPPLE_RADIUS_BIG : RIPPLE_RADIUS;
    }

    /**
     * Interference: consumes the fed reactions and plays the dominant one's effect at the
     * interference point — Frozen freezes or slows, Swirl pulls foes in, Electro-Charged zaps,
     * Bloom strikes a ring of five points, Crystallize shields nearby allies, anything else hits
     * foes around the point. Returns the effect's name.
     */
    public static String interfere(CompanionEntity singer, ServerLevel level) {
        ElementSystem.Reaction kind = dominant(singer);
        // This runs after dominant() has read the map, because the order matters. Removing first
        // would always yield null and fall through to Moonfall.
        FED.remove(singer); // the moment consumes the song
        // consumes the last fed target as well
        Vec3 at = interferenceAt(singer, level);
        double l = LunarReactions.lunarBase(singer, at);
        ReactionFx.send(level, ReactionFx.Kind.COL_INTERFERE, at, null, flavour(kind), 0, 0f);
        // With nothing fed, the kind maps to SHATTER and so reaches the default Moonfall branch,
        // while flavour(null) colours it Hydro.
        String name = switch (kind == null ? ElementSystem.Reaction.SHATTER : kind) {
            case FROZEN -> {
                for (LivingEntity foe : Reactions.foesAround(level, singer, at, 6.0)) {
                    if (!ChillSystem.freezeByReaction(singer, foe)) {
                        // Slowness (amplifier 2, 60 ticks) is applied only when the reaction
                        // freeze does not take.
                        foe.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
                    }
                    LunarReactions.hurt(level, singer, singer, foe, 0.45 * l);
                    LunarReactions.mark(level, foe);
                }
                yield "Moonfrost";
            }
            case SWIRL -> {
                for (LivingEntity foe : Reactions.foesAround(level, singer, at, 7.0)) {
                    Vec3 pull = at.subtract(foe.position());
                    if (pull.lengthSqr() > 1.0 && !CompanionEntity.ccImmune(foe)) {
                        // The pull strength is 0.22 per block of distance, capped at 1.2. A foe 3
                        // blocks out gets 0.66, and one 6 blocks out gets 1.32, capped to 1.2.
                        // Foes within 1 block are not moved but still take the hit and the Hydro
                        // aura.
                        Vec3 v = pull.normalize().scale(Math.min(1.2, pull.length() * 0.22));
                        foe.setDeltaMovement(v.x, 0.25, v.z);
                        // This marks the velocity change for syncing to clients, so the pull shows
                        // on the client side.
                        foe.hurtMarked = true;
                    }
                    ElementSystem.applyInternal(singer, foe, Element.HYDRO, 0);
                    LunarReactions.hurt(level, singer, singer, foe, 0.35 * l);
                    LunarReactions.mark(level, foe);
                }
                yield "Undertow";
            }
            case ELECTROCHARGED -> {
                for (LivingEntity foe : Reactions.foesAround(level, singer, at, 6.0)) {
                    LunarReactions.hurt(level, singer, singer, foe, 0.30 * l);
                    Reactions.burst(level, ReactionFx.Kind.LUNAR_ZAP, foe, ParticleTypes.ELECTRIC_SPARK, 20);
                    ReactionFx.send(level, ReactionFx.Kind.LUNAR_ZAP, foe.getBoundingBox().getCenter(), foe, Element.ELECTRO, 1, 0f);
                    LunarReactions.mark(level, foe);
                }
                yield "Stormtide";
            }
            case BLOOM -> {
                // Five damage points in a ring around the drop point.
                for (int i = 0; i < 5; i++) {
                    // The points sit 72 degrees apart, 3 blocks out and half a block up. Each
                    // point has a 3-block reach, so neighbouring areas overlap, and a foe inside
                    // two of them is hurt once per point.
                    double a = (i / 5.0) * Math.PI * 2.0;
                    Vec3 p = at.add(Math.cos(a) * 3.0, 0.5, Math.sin(a) * 3.0);
                    for (LivingEntity foe : Reactions.foesAround(level, singer, p, 3.0)) {
                        LunarReactions.hurt(level, singer, singer, foe, 0.25 * l);
                    }
                    ReactionFx.particles(level, ReactionFx.Kind.COL_INTERFERE, LILAC, p.x, p.y, p.z, 24, 0.8, 0.4, 0.8, 0.0);
                    ReactionFx.particles(level, ReactionFx.Kind.COL_INTERFERE, ModParticles.DENDRO_LEAF.get(), p.x, p.y, p.z, 10, 0.8, 0.4, 0.8, 0.0);
                }
                yield "Moonbloom";
            }
            case CRYSTALLIZE -> {
                // A shield for every audience member within 8 blocks.
                float hp = (float) (0.30 * l);
                for (LivingEntity ally : audience(singer, level)) {
                    if (ally.distanceToSqr(at) <= 8.0 * 8.0) {
                        Shields.grant(ally, hp, 200);
                        ReactionFx.particles(level, ReactionFx.Kind.COL_SHIELD, net.minecraft.core.particles.ParticleTypes.END_ROD, ally.getX(), ally.getY(0.6), ally.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
                        ReactionFx.send(level, ReactionFx.Kind.COL_SHIELD, ally.position(), ally, Element.GEO, 0, 200f);
                    }
                }
                yield "Moonshell";
            }
            default -> { // SHATTER and anything else: a lunar cleave
                for (LivingEntity foe : Reactions.foesAround(level, singer, at, 5.0)) {
                    LunarReactions.hurt(level, singer, singer, foe, 0.35 * l);
                    LunarReactions.mark(level, foe);
                }
                yield "Moonfall";
            }
        };
        ring(level, at, 2.2, ReactionFx.Kind.COL_INTERFERE);
        ring(level, at, 3.6, ReactionFx.Kind.COL_INTERFERE);
        // dev hook: report the interference
        com.lanvetix.wanderers.DevHooks.server.noteInterference(singer, name);
        return name;
    }

    /** One growth step of an expanding ripple ring around {@code centre}. */
    public static void wave(ServerLevel level, Vec3 centre, int step, double radius) {
        // radius grows with the square root of progress
        final int RING_STEPS = 8;
        // The step is expected to run from 0 to RING_STEPS - 1, so p goes from 1/8 up to 1 and the
        // last step reaches the full radius. With a radius of 4, step 0 draws r ≈ 1.41 with 12
        // points, and step 7 draws r = 4 with 36 points.
        double p = (step + 1) / (double) RING_STEPS;
        double r = radius * Math.sqrt(p);
        // There are about nine points per block of radius, with at least 10 points, so small early
        // rings still look round.
        int points = Math.max(10, (int) (r * 9.0));
        for (int i = 0; i < points; i++) {
            double a = (i / (double) points) * Math.PI * 2.0;
            double x = centre.x + Math.cos(a) * r;
            double z = centre.z + Math.sin(a) * r;
            // moon-white dust on the ground at every point, a splash at every third
            ReactionFx.particles(level, ReactionFx.Kind.COL_RIPPLE, MOONWHITE, x, centre.y + 0.12, z, 1, 0.0, 0.01, 0.0, 0.0);
            if (i % 3 == 0) ReactionFx.particles(level, ReactionFx.Kind.COL_RIPPLE, net.minecraft.core.particles.ParticleTypes.SPLASH, x, centre.y + 0.1, z, 1, 0.0, 0.02, 0.0, 0.02);
        }
    }

    /** One wave around each of the last note's ripple centres. */
    public static void waves(CompanionEntity singer, ServerLevel level, int step) {
        double radius = rippleRadius(singer);
        for (Vec3 centre : lastRipples(singer)) wave(level, centre, step, radius);
    }

    /** Close: drop the attack and speed modifiers from the audience. */
    public static void close(CompanionEntity singer, ServerLevel level) {
        for (LivingEntity ally : audience(singer, level)) {
            remove(ally, Attributes.ATTACK_DAMAGE, ATTACK_ID);
            remove(ally, Attributes.MOVEMENT_SPEED, SPEED_ID);
        }
    }

    private static void remove(LivingEntity ally, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
            ResourceLocation id) {
        AttributeInstance inst = ally.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }

    // ---- Visuals

    private static void splash(ServerLevel level, Vec3 at) {
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SPLASH,
                at.x, at.y + 1.0, at.z, 8, 0.3, 0.4, 0.3, 0.02);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FALLING_WATER,
                at.x, at.y + 1.6, at.z, 5, 0.3, 0.2, 0.3, 0.0);
    }

    private static void ring(ServerLevel level, Vec3 centre, double scale) {
        for (int i = 0; i < 26; i++) {
            double a = (i / 26.0) * Math.PI * 2.0;
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                    centre.x + Math.cos(a) * scale, centre.y + 0.2, centre.z + Math.sin(a) * scale,
                    1, 0.0, 0.02, 0.0, 0.01);
        }
    }

    private static void ring(ServerLevel level, Vec3 centre, double scale, ReactionFx.Kind kind) {
        for (int i = 0; i < 26; i++) {
            double a = (i / 26.0) * Math.PI * 2.0;
            ReactionFx.particles(level, kind, net.minecraft.core.particles.ParticleTypes.END_ROD,
                    centre.x + Math.cos(a) * scale, centre.y + 0.2, centre.z + Math.sin(a) * scale,
                    1, 0.0, 0.02, 0.0, 0.01);
        }
    }

    /** The element colouring the interference for the fed reaction. */
    private static Element flavour(ElementSystem.Reaction kind) {
        if (kind == null) return Element.HYDRO;
        return switch (kind) {
            case FROZEN -> Element.CRYO;
            case SWIRL -> Element.ANEMO;
            case ELECTROCHARGED -> Element.ELECTRO;
            case BLOOM -> Element.DENDRO;
            case CRYSTALLIZE -> Element.GEO;
            default -> Element.HYDRO;
        };
    }

    /** An enchant glint at each ally's feet — two particles when earned, one otherwise. */
    public static void shimmer(CompanionEntity singer, ServerLevel level, boolean earned) {
        for (LivingEntity ally : audience(singer, level)) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANT,
                    ally.getX(), ally.getY() + 0.12, ally.getZ(),
                    earned ? 2 : 1, 0.22, 0.02, 0.22, 0.0);
        }
    }

    private static final DustParticleOptions LILAC =
            new DustParticleOptions(new Vector3f(0.78f, 0.66f, 0.91f), 0.7f);

    private static final DustParticleOptions MOONWHITE =
            new DustParticleOptions(new Vector3f(0.94f, 0.95f, 1.0f), 0.8f);
    private static final DustParticleOptions VOID_BLACK =
            new DustParticleOptions(new Vector3f(0.09f, 0.06f, 0.14f), 0.9f);

    /** Burst of moon silver, soft lilac, dark void and end-rod sparkle, with two rings and a beacon sound. */
    public static void burst(CompanionEntity singer, ServerLevel level) {
        Vec3 at = singer.position().add(0.0, 1.6, 0.0);
        level.sendParticles(MOONWHITE, at.x, at.y, at.z, 60, 0.35, 0.45, 0.35, 0.12);
        level.sendParticles(LILAC, at.x, at.y, at.z, 45, 0.5, 0.5, 0.5, 0.15);
        level.sendParticles(VOID_BLACK, at.x, at.y, at.z, 18, 0.25, 0.3, 0.25, 0.08);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, at.x, at.y, at.z, 30, 0.2, 0.25, 0.2, 0.22);
        ring(level, singer.position(), 2.2);
        ring(level, singer.position(), 3.4);
        level.playSound(null, singer.blockPosition(),
                net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.7f, 1.6f);
    }

    public static boolean isPlayer(LivingEntity ally) {
        return ally instanceof Player;
    }
}
