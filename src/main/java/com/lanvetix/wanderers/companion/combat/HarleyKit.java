package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionSounds;
import com.lanvetix.wanderers.companion.ai.CompanionTargetGoal;
import com.lanvetix.wanderers.companion.mercenary.MercSettle;
import com.lanvetix.wanderers.companion.mercenary.MercSnatch;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.companion.traversal.Traversal;
import com.lanvetix.wanderers.companion.traversal.TraversalClips;
import com.lanvetix.wanderers.companion.traversal.TraversalPose;
import com.lanvetix.wanderers.companion.traversal.TraversalSpots;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Harley Quinn's clip-driven combat kit: the strike chain, the stun and beatdown route, gag
 * stacks on foes, laughing gas, the snare, the jack-in-the-box trap, the drop attack and the
 * mayhem ultimate.
 */
@EventBusSubscriber(modid = "wanderers")
public final class HarleyKit {

    private HarleyKit() {}

    /** Recruited, or fighting as a hired mercenary. */
    public static boolean fightsAsHerself(CompanionEntity c) {
        return c.isRecruited() || MercSnatch.fighting(c) || MercSettle.fighting(c);
    }

    /** True for any companion on the Harley Quinn profile. */
    public static boolean isHer(CompanionEntity c) {
        // Matches any namespace whose profile id ends in ":harley_quinn".
        return c.getProfileId().endsWith(":harley_quinn");
    }

    /** Damage bonus on a foe per gag she has stuck on them. */
    public static final double GAG_BONUS  = 0.12;
    /** A foe takes at most this many gags. */
    public static final int    GAG_MAX    = 5;
    /** Ticks a gag lasts on a foe before it dries out. */
    public static final int    GAG_TICKS  = 160;

   // how the chain closes
    /** Landed hits before the chain stuns. */
    static final int COMBO_FOR_STUN = 4;
    /** Ticks of rest that end the chain. */
    static final int COMBO_TIMEOUT  = 60;

   // Laughing gas
    static final double GAS_RADIUS = 4.75;
    static final int    GAS_TICKS  = 100;
    static final int    GAS_COOLDOWN  = 400;

   // Snare Trap
    static final double SNARE_RADIUS   = 3.0;
    static final int    SNARE_BIND     = 60;
    static final int    SNARE_COOLDOWN = 280;

   // Mayhem
    /** How long mayhem lasts once armed, before the ability's own bonus. */
    static final int MAYHEM_TICKS = 240;
    static final double MAYHEM_SPEED = 0.6;
    /** Base chance she answers an attack with a counter. */
    static final float COUNTER_CHANCE = 0.45F;

    // Her moves

    enum Move { NONE, STRIKE, FAR_STRIKE, COUNTER, STUN, BEATDOWN, BEATDOWN_END,
                TAKEDOWN, GAS, SNARE, MAYHEM_IN, DROP, JACK, DETONATE, SILENT }

    static final class State {
        Move   move       = Move.NONE;
        String clip       = "";
        int    t;
        int    length;
        int[]  hits        = new int[0];
        int    nextAt;
        @Nullable LivingEntity target;

        // The chain.
        int    combo;
        int    lastLanded        = -1000;
        /** Beatdown loops played on the current foe. */
        int    beatLoops;
        int    gasCd, snareCd, mayhem;
        int    weapon     = 1;
        @Nullable Vec3 gasAt;
        int    gasLeft;
        Vec3   dashFrom   = Vec3.ZERO;

        // Free evades.
        int    freeEvades = FREE_EVADES;
        int    freeRecharge;
        int    lastHalfGrant = -100_000;
        boolean wasAboveHalf = true;

        // The foe her last landed hit struck.
        @Nullable LivingEntity lastStruck;

        // Strike fitting.
        /** The strike being fitted to the foe, or null when the clip plays unfitted. */
        @Nullable TraversalClips.Strike fit;
        /** The clip drives her position from its root curve. */
        boolean  rooted;
        /** Where this clip began, world — everything else is measured from here. */
        Vec3     fitFrom       = Vec3.ZERO;
        float    fitYaw;
        /** Planned clip-frame turn (deg, positive to the left) to meet the foe. */
        double   fitTurn;

        /** Clip-frame slide toward the foe (forward, right), in metres. */
        double   fitCf, fitCr;
        /** Foes caught by a multi-target counter. */
        @Nullable List<LivingEntity> multi;

        // Aerial evade, jack box and drop.
        int    aerialCd;
        /** The tick the box is placed during a jack move. */
        int    jackPlaceTick = -1;
        float  jackYaw;
        Vec3   dropFrom = Vec3.ZERO;
        Vec3   dropTo   = Vec3.ZERO;
        /** Drop: tick she leaves the perch / tick she touches down. */
        int    dropLeave, dropTouch;
        /** Tick of her last wall strike. */
        int    lastWall = -1000;
        int    jackCd;
        @Nullable Vec3 jackAt;
        @Nullable Entity jackDisplay;
        int    jackLeft;
        int    jackPopLeft;
    }

    /**
     * State lives only in this map, keyed weakly on the companion, so an entry goes once the
     * companion is no longer referenced. A fresh State starts with full free evades, zero
     * cooldowns and no box or gas cloud.
     */
    private static final Map<CompanionEntity, State> STATES = new WeakHashMap<>();


    private static final String GAG_KEY = "wanderers_harley_gags";
    private static final String GAG_UNTIL = "wanderers_harley_gags_until";

    /**
     * Creates the state on first use. The read-only queries below use STATES.get instead, so
     * asking about a companion never allocates.
     */
    static State state(CompanionEntity c) {
        return STATES.computeIfAbsent(c, k -> new State());
    }

    private static TraversalClips clips(CompanionEntity c) {
        return TraversalClips.of(c.getProfileId());
    }

    public static boolean busy(CompanionEntity c) {
        State s = STATES.get(c);
        return s != null && s.move != Move.NONE;
    }

    public static boolean mayhem(CompanionEntity c) {
        State s = STATES.get(c);
        return s != null && s.mayhem > 0;
    }

    /** The weapon shown in her hand: the bat during stun, beatdown and takedown, else none. */
    public static int weaponShown(CompanionEntity c) {
        State s = STATES.get(c);
        if (s == null) return 0;
        // The value returned is whatever s.weapon holds while a bat move plays, and 0 otherwise.
        boolean bat = s.move == Move.STUN || s.move == Move.BEATDOWN || s.move == Move.BEATDOWN_END
                || s.move == Move.TAKEDOWN;
        return bat ? s.weapon : 0;
    }

    /** Gag cap, including any trait-granted extra. */
    static int gagMax(CompanionEntity c) { return 5 + (int) c.traitValue("gag_max"); }

    /** The per-gag damage bonus, including any trait-granted amount. */
    static double gagBonus(CompanionEntity c) { return 0.12 + c.traitValue("gag_bonus"); }

    /** How many gags stick on this foe right now (0 if none, or if they dried out). */
    public static int gags(LivingEntity foe) {
        var persisted = foe.getPersistentData();
        // Missing keys read as 0, so a foe never gagged reads as dried out. A stack counts through
        // the tick its stored end time equals now.
        if (persisted.getLong(GAG_UNTIL) < foe.level().getGameTime()) return 0;
        return persisted.getInt(GAG_KEY);
    }

    /** Add gags, capped by her trait-adjusted maximum. */
    public static void gag(CompanionEntity c, LivingEntity foe, int stacks) { gag(foe, stacks, gagMax(c)); }

    /** Add gags at the base cap. */
    public static void gag(LivingEntity foe, int stacks) { gag(foe, stacks, GAG_MAX); }

    public static void gag(LivingEntity foe, int stacks, int max) {
        if (foe.level().isClientSide()) return;
        long now = foe.level().getGameTime();
        // Example: 4 gags plus 2 with a cap of 5 gives 5. Each new gag restarts the 160-tick timer
        // for the whole stack.
        int n = Math.min(max, gags(foe) + stacks);
        foe.getPersistentData().putInt(GAG_KEY, n);
        foe.getPersistentData().putLong(GAG_UNTIL, now + GAG_TICKS);
        if (foe.level() instanceof ServerLevel server) {
            server.sendParticles(new DustParticleOptions(new org.joml.Vector3f(0.85F, 0.1F, 0.25F),
                    1.1F), foe.getX(), foe.getY() + foe.getBbHeight() + 0.35, foe.getZ(),
                    4 + n * 2, 0.25, 0.1, 0.25, 0);
            
            ReactionFx.gagIcon(
                    server, foe, n, GAG_TICKS);
        }
    }

    /** Remove her gags and the statuses they bring. */
    public static void cleanse(LivingEntity ally) {
        // The icon is cleared while the keys still exist, since gags() reads them.
        if (ally.level() instanceof ServerLevel server && gags(ally) > 0) {
            ReactionFx.gagIcon(
                    server, ally, 0, 0L);
        }
        ally.getPersistentData().remove(GAG_KEY);
        ally.getPersistentData().remove(GAG_UNTIL);
        ally.removeEffect(net.minecraft.world.effect.MobEffects.WEAKNESS);
        ally.removeEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN);
        ally.removeEffect(net.minecraft.world.effect.MobEffects.CONFUSION);
        HitStun.clear(ally);
    }

    // The basic attack chain

    /** Start a strike on the foe — the stun or mayhem takedown when they apply, else the
     *  best-fitting strike against this or a nearby foe. Returns whether a move began. */
    public static boolean strike(CompanionEntity c, LivingEntity foe) {
        State s = state(c);
        // Only a strike or counter past its next-window may chain.
        boolean chain = s.move == Move.STRIKE || s.move == Move.FAR_STRIKE || s.move == Move.COUNTER;
        // Busy with anything but a chainable move, or inside its chain window, means no new
        // strike. Under mayhem the window is shorter (see begin).
        if (s.move != Move.NONE && (!chain || s.t < s.nextAt)) return false;
        // Foes well above or below her are out of reach.
        if (Math.abs(foe.getY() - c.getY()) > 1.5) return false;
        double d = c.distanceTo(foe);
        boolean juiced = s.mayhem > 0;

        // The stun route, unless a wall behind the foe calls for a wall strike.
        boolean floored = foe.getBbHeight() <= LOW_FOE; // low or knocked-down foe
        // A wall strike is allowed at most once per 40 ticks, so a foe against a wall still gets
        // stunned between wall strikes.
        boolean pinned = !floored && d < 3.0 && wallBehind(c, foe)
                && s.lastWall + 40 < c.tickCount;
        // Example: COMBO_FOR_STUN 4 with a stun_combo trait of 1 stuns after 3 landed hits. A foe
        // already stunned is not stunned again.
        if ((!floored && !pinned && s.combo >= COMBO_FOR_STUN - (int) c.traitValue("stun_combo")
                && !HitStun.isStunned(foe) && d < 2.6)) {
            return begin(c, s, Move.STUN, "stun", foe);
        }
        // Mayhem takedown on a weakened foe.
        if (!floored && juiced && s.combo >= 3 && d < 2.6
                && foe.getHealth() < foe.getMaxHealth() * 0.45F) {
            return begin(c, s, Move.TAKEDOWN, pick(c, "takedown_", 2, "takedown_1"), foe);
        }

        // Score the best-fitting strike across nearby foes of the same rank.
        LivingEntity swung = foe;
        String best = null;
        double bestCost = Double.MAX_VALUE;
        // Only foes with the same assassin rank as the given foe compete for the swing, so a
        // retarget never leaves a higher-priority foe for a lesser one.
        double gaggedRank = CompanionTargetGoal.assassinRank(foe);
        List<LivingEntity> near = new ArrayList<>(foesNear(c, c.position(), 4.5));
        // The given foe may fail the foe filter in foesNear, so it is added here if it is within
        // reach.
        if (!near.contains(foe) && c.distanceTo(foe) <= 4.5) near.add(foe);
        for (LivingEntity r : near) {
            if (r != foe && CompanionTargetGoal.assassinRank(r) != gaggedRank) continue;
            if (Math.abs(r.getY() - c.getY()) > 1.5) continue;
            Fit fit = bestFit(c, r);
            if (fit == null) continue;
            // Cost example: a fit cost of 1.0 on the foe she just struck becomes 1.6, and 1.2 on
            // another foe, so she spreads hits unless the other foe fits much better.
            double cost = fit.cost()
                    + (r == s.lastStruck ? 0.6 : 0.0)
                    + (r == foe ? 0.0 : 0.2); // prefer the given foe
            if (cost < bestCost) { bestCost = cost; best = fit.clip(); swung = r; }
        }
        // Switch to the better-fitting foe.
        if (best != null && swung != foe) { c.setTarget(swung); foe = swung; }
        // The wall timestamp is set as soon as a wall clip wins, before the line-of-sight check
        // below.
        if (best != null && best.startsWith("env_")) s.lastWall = c.tickCount;
        if (best != null) {
            // Travelling clips need a clear line to the foe.
            boolean far = travels(best);
            if (far && !c.hasLineOfSight(foe)) return false;
            return begin(c, s, far ? Move.FAR_STRIKE : Move.STRIKE, best, foe);
        }

        // With strike data but no fitting clip, she doesn't swing blindly; without strike data
        // she falls back to the plain close and far strikes.
        if (clips(c).strike("attack_close_1") != null) return false;
        if (d < 2.4) {
            // Mostly close strikes; one in four a weak strike.
            String clip = c.getRandom().nextInt(4) == 0
                    ? pick(c, "attack_weak_", 2, "attack_close_1")
                    : pick(c, "attack_close_", 4, "attack_weak_1");
           return begin(c, s, Move.STRIKE, clip, foe);
        }
        if (d < 5.5 && c.hasLineOfSight(foe)) {
            return begin(c, s, Move.FAR_STRIKE, pick(c, "attack_far_", 2, "attack_run_1"), foe);
        }
        return false;
    }

    /** Answer an incoming attack with a counter, by chance, while fighting. */
    public static boolean tryCounter(CompanionEntity c, Entity threat) {
        if (!(threat instanceof LivingEntity a) || !a.isAlive()
                || c.distanceTo(a) > 3.2F) return false;
        State s = state(c);
        // Only counter in an ongoing fight.
        boolean engaged = c.getTarget() != null || s.move != Move.NONE
                || c.tickCount - s.lastLanded < COMBO_TIMEOUT;
        if (!engaged || (s.move != Move.NONE && s.move != Move.STRIKE && s.move != Move.FAR_STRIKE)) return false;
        float chance = COUNTER_CHANCE + (s.mayhem > 0 ? 0.20F + (float) c.traitValue("mayhem_counter") : 0F);
        // The roll fails when the draw exceeds the chance. Example: under mayhem with no trait,
        // 0.45 + 0.20 = 0.65, so about two attacks in three are countered.
        if (c.getRandom().nextFloat() > chance) return false;
        // Other foes close by that target her join a double or triple counter.
        List<LivingEntity> others = new ArrayList<>();
        for (LivingEntity o : foesNear(c, c.position(), 3.2)) {
            // Only mobs whose own target is her join a double or triple counter.
            if (o != a && o instanceof net.minecraft.world.entity.Mob m && m.getTarget() == c) others.add(o);
        }
        TraversalClips k = clips(c);
        if (others.size() >= 2 && k.has("counter_triple_1")) {
            begin(c, s, Move.COUNTER, "counter_triple_1", a);
            s.multi = new ArrayList<>(List.of(a, others.get(0), others.get(1)));
        } else if (!others.isEmpty() && k.has("counter_double_1")) {
            begin(c, s, Move.COUNTER, !c.getRandom().nextBoolean() && k.has("counter_double_2")
                    ? "counter_double_2" : "counter_double_1", a);
            s.multi = new ArrayList<>(List.of(a, others.get(0)));
        } else {
            begin(c, s, Move.COUNTER, pick(c, "counter_", 2, "counter_1"), a);
        }
        // Everyone caught is briefly stunned.
        if (s.multi != null) for (LivingEntity o : s.multi) HitStun.stun(o, 10);
        if (STAGE) Wanderers.LOGGER.info("[harley] counter {} on {} foe(s)", s.clip,
                s.multi == null ? 1 : s.multi.size());
        voice(c, "counter", 0.5F);
        // Invulnerable until just past the counter's first hit.
        c.grantDodgeIframes(Math.max(6, firstHit(c, s.clip, 6) + 2));
        c.lookAt(a, 360, 360);
        return true;
    }

    private static final boolean STAGE = DevHooks.tracing();

    // Her personal perk

    public static final int FREE_EVADES = 3;
    private static final int FREE_EVADE_RECHARGE = 200;
    private static final int HALF_HP_GRANT_GAP = 400;
    private static final double DROP_MIN_DOWN = 2.5;
    private static final double DROP_MAX_DOWN = 9.0;
    private static final double DROP_MAX_FLAT = 7.0;
    private static final double DROP_SHOCKWAVE = 2.5;
    private static final double DROP_SHOCKWAVE_MAYHEM = 4.0;
    private static final int JACK_COOLDOWN = 500;
    private static final int JACK_LIFE = 600;
    private static final int JACK_POP_SHOW = 30;
    private static final double JACK_TRIGGER = 2.5;
    private static final double JACK_BLAST = 3.5;
    private static final double JACK_LURE = 10.0;
    private static final int JACK_PLACE_TICK = 22;
    private static final int JACK_FIGHT_LENGTH = 28;
    public static final String JACK_TAG = "wanderers_jack_box";

    /** Vault over a foe that is shielding toward her, or out of a crowd. */
    public static boolean tryAerial(CompanionEntity c, LivingEntity foe) {
        State s = state(c);
        if (s.move != Move.NONE || s.aerialCd > 0 || !foe.isAlive() || c.distanceTo(foe) > 3.5F) return false;
        Traversal t = c.traversal();
        if (!t.canEvade()) return false;
        boolean crowded = foesNear(c, c.position(), 3.5).size() >= 3;
        boolean shield = shielded(foe) && facing(foe, c);
        if (!crowded && !shield) return false;
        // Minecraft yaw is the atan2 angle in degrees minus 90, so yaw 0 faces +Z. The same
        // conversion is used in face().
        float yaw = (float) (Mth.atan2(foe.getZ() - c.getZ(), foe.getX() - c.getX()) * (180.0 / Math.PI)) - 90.0F;
        if (!t.evadePathClear(TraversalPose.EVADE_OVER, yaw)) return false;
        // The cooldown and iframes are committed before startEvade reports whether the evade
        // began.
        s.aerialCd = 80;
        c.grantDodgeIframes(12);
        HarleyPairs.start(c, "evade_over", foe);
        if (STAGE) Wanderers.LOGGER.info("[harley] over the top of {} ({})", foe.getName().getString(),
                shield ? "shield" : "crowded");
        return t.startEvade(TraversalPose.EVADE_OVER, yaw, null);
    }

    /** Development hook: force a paired clip on a foe. */
    public static boolean devPair(CompanionEntity c, LivingEntity foe, String clip) {
        State s = state(c);
        end(c, s);
        faceFoe(c, foe);
        if ("evade_over".equals(clip)) {
            float yaw = c.getYRot();
            HarleyPairs.start(c, "evade_over", foe);
            return c.traversal().startEvade(TraversalPose.EVADE_OVER, yaw, null);
        }
        Move move;
        if (clip.startsWith("counter")) {
            move = Move.COUNTER;
        } else if (clip.startsWith("takedown")) {
            move = Move.TAKEDOWN;
        } else if (clip.equals("beatdown")) {
            s.beatLoops = 0;
            move = Move.BEATDOWN;
            clip = "beatdown_loop";
        } else if (clip.equals("beatdown_end")) {
            move = Move.BEATDOWN_END;
        } else if (clip.equals("silent_takedown")) {
            move = Move.SILENT;
            s.jackYaw = c.getYRot();
        } else {
            return false;
        }
        if (!clips(c).has(clip)) return false;
        return begin(c, s, move, clip, foe);
    }

    private static boolean shielded(LivingEntity e) {
        return e.isBlocking() || e.getMainHandItem().getItem() instanceof ShieldItem
                || e.getOffhandItem().getItem() instanceof ShieldItem;
    }

    /** Whether {@code e} faces toward {@code at}. */
    private static boolean facing(LivingEntity e, Entity at) {
        Vec3 look = Vec3.directionFromRotation(0.0F, e.getYRot());
        Vec3 to = at.position().subtract(e.position()).multiply(1.0, 0.0, 1.0).normalize();
        // A dot product above 0.5 means she is within about 60 degrees either side of the foe's
        // facing.
        return look.dot(to) > 0.5;
    }

    /** Take down an unaware foe from behind. */
    public static boolean silentTakedown(CompanionEntity c, LivingEntity foe) {
        State s = state(c);
        if (s.move != Move.NONE || !clips(c).has("silent_takedown") || c.distanceTo(foe) > 2.6F
                || !unaware(c, foe)) return false;
        // She must stand behind the foe's facing.
        Vec3 look = Vec3.directionFromRotation(0.0F, foe.getYRot());
        Vec3 to = c.position().subtract(foe.position()).multiply(1.0, 0.0, 1.0).normalize();
        // She must be more than about 107 degrees off the foe's facing (cos 107° ≈ -0.3), so a
        // flank approach is not enough.
        if (look.dot(to) > -0.3) return false;
        faceFoe(c, foe);
        s.jackYaw = c.getYRot();
        return begin(c, s, Move.SILENT, "silent_takedown", foe);
    }

    /** Throw laughing gas at the given foe, or at the thickest crowd. */
    public static boolean castGas(CompanionEntity c, @Nullable LivingEntity aim) {
        State s = state(c);
        if (!c.hasAbility("laughing_gas") || s.gasCd > 0
                || (s.move != Move.NONE && s.move != Move.STRIKE)) return false;
        LivingEntity at = aim != null ? aim : crowdCentre(c, 10.0);
        if (at == null) return false;
        // Cooldowns are set before the move begins. castGas may cut into a running strike;
        // castSnare needs her idle.
        s.gasCd = GAS_COOLDOWN;
        voice(c, "skill", 0.7F);
        return begin(c, s, Move.GAS, "gas_throw", at);
    }

    public static boolean castSnare(CompanionEntity c, LivingEntity at) {
        State s = state(c);
        if (!c.hasAbility("snare_trap") || s.snareCd > 0 || s.move != Move.NONE) return false;
        s.snareCd = SNARE_COOLDOWN;
        return begin(c, s, Move.SNARE, "snare_throw", at);
    }

    /** Start the mayhem intro; mayhem itself arms near its end. */
    public static boolean castMayhem(CompanionEntity c) {
        State s = state(c);
        if (!c.hasAbility("mayhem") || s.mayhem > 0 || (s.move != Move.NONE && s.move != Move.STRIKE)) return false;
        begin(c, s, Move.MAYHEM_IN, "mayhem_in", c.getTarget());
        // Must follow begin, which sets s.length. This makes her invulnerable for the whole intro.
        c.grantDodgeIframes(s.length);
        c.ultimateEnergy().spend(640);
        CompanionSounds.speak(c, "ultimate");
        CompanionSounds.play(c, "sfx_mayhem_on");
        return true;
    }

    public static boolean ultimateReady(CompanionEntity c) {
        State s = STATES.get(c);
        return c.hasAbility("mayhem") && c.ultimateEnergy().ready() && (s == null || s.mayhem <= 0);
    }

    public static boolean gasReady(CompanionEntity c) {
        State s = STATES.get(c);
        return c.hasAbility("laughing_gas") && (s == null || s.gasCd <= 0);
    }

    /** Development hook: clear her cooldowns and fill her ultimate. */
    public static void devReady(CompanionEntity c) {
        State s = state(c);
        s.gasCd = 0;
        s.snareCd = 0;
        s.jackCd = 0;
        c.ultimateEnergy().fill();
    }

    /** Spend one free evade if she has any. */
    public static boolean useFreeEvade(CompanionEntity c) {
        State s = state(c);
        if (s.freeEvades <= 0) return false;
        s.freeEvades--;
        return true;
    }

    /** Give one free evade back. */
    public static void refundFreeEvade(CompanionEntity c) { grantFreeEvade(state(c)); }

    /** Free evades left. */
    public static int freeEvades(CompanionEntity c) { return state(c).freeEvades; }

    private static void grantFreeEvade(State s) { s.freeEvades = Math.min(FREE_EVADES, s.freeEvades + 1); }

    /** Whether the current move may be cancelled: between the clip's {@code cancel_from}
     *  (default: its end) and {@code cancel_until} (default: never) events. */
    public static boolean cancellable(CompanionEntity c) {
        State s = STATES.get(c);
        if (s == null || s.move == Move.NONE) return true;
        TraversalClips k = clips(c);
        // With no cancel_from event the window opens only at the clip's last tick. With no
        // cancel_until it never closes.
        int from  = k.event(s.clip, "cancel_from", s.length);
        int until = k.event(s.clip, "cancel_until", Integer.MAX_VALUE);
        return s.t >= from && s.t <= until;
    }

    /** Drop the move outright (no follow-on), unless she is arming mayhem. */
    public static void interrupt(CompanionEntity c) {
        State s = STATES.get(c);
        // The mayhem intro cannot be dropped, so once started it always reaches the tick that arms
        // mayhem.
        if (s != null && s.move != Move.MAYHEM_IN) end(c, s);
    }

    /** One-line state summary for debugging. */
    public static String describe(CompanionEntity c) {
        // Unlike the other queries this creates state for a companion that had none.
        State s = state(c);
        return "move=" + s.move + (s.clip.isEmpty() ? "" : "(" + s.clip + ")") + "@" + s.t + "/" + s.length
                + " combo=" + s.combo + " gasCd=" + s.gasCd + " snareCd=" + s.snareCd
                + " mayhem=" + s.mayhem + " weapon=" + weaponShown(c)
                + (s.target != null ? " targetGags=" + gags(s.target) : "")
                + " free=" + s.freeEvades
                + (c.getTarget() != null ? " wallBehind=" + wallBehind(c, c.getTarget())
                    + " low=" + (c.getTarget().getBbHeight() <= LOW_FOE) : "")
                + " aim=" + (c.getTarget() == null ? "none"
                : c.getTarget().getType().toShortString() + "@" + Math.round(c.distanceTo(c.getTarget())));
    }

    // ── tick ────────────────────────────────────────────────────────────────

    public static void tick(CompanionEntity c, ServerLevel sl) {
        State s = state(c);
        // Free evades recharge over time, and one is granted on dropping below half health.
        if (s.freeEvades < FREE_EVADES && ++s.freeRecharge >= FREE_EVADE_RECHARGE) {
            s.freeRecharge = 0;
            grantFreeEvade(s);
        }
        boolean aboveHalf = c.getHealth() > c.getMaxHealth() * 0.5F;
        // Granted on the tick health crosses from above half to at or below half, at most once per
        // 400 ticks. The initial lastHalfGrant makes the first crossing always count.
        if (s.wasAboveHalf && !aboveHalf && c.tickCount - s.lastHalfGrant >= HALF_HP_GRANT_GAP) {
            s.lastHalfGrant = c.tickCount;
            grantFreeEvade(s);
        }
        s.wasAboveHalf = aboveHalf;
        if (s.gasCd > 0) s.gasCd--;
        if (s.aerialCd > 0) s.aerialCd--;
        if (s.snareCd > 0) s.snareCd--;
        if (s.mayhem > 0) {
            s.mayhem--;
            if (s.mayhem == 0) {
                CompanionSounds.play(c, "sfx_mayhem_off");
                voice(c, "mayhem_end", 1F);
            }
            if (c.tickCount % 4 == 0) {
                // pink + blue sparkles while mayhem lasts
                sl.sendParticles(new DustParticleOptions(new org.joml.Vector3f(1F, 0.35F, 0.65F), 0.9F),
                        c.getX(), c.getY() + 1.0, c.getZ(), 2, 0.3, 0.5, 0.3, 0);
                sl.sendParticles(new DustParticleOptions(new org.joml.Vector3f(0.3F, 0.6F, 1F), 0.9F),
                        c.getX(), c.getY() + 1.0, c.getZ(), 2, 0.3, 0.5, 0.3, 0);
            }
            boolean fighting = c.getOwner() instanceof Player owner
                    ? com.lanvetix.wanderers.companion.social.CombatState.partyFighting(c, owner)
                    : c.getTarget() != null;
            // Out of combat, mayhem winds down.
            if (!fighting && s.mayhem > 60 && c.getTarget() == null && foesAround(c, 16) == 0) {
                // Out of a fight, remaining mayhem is cut to at most 60 ticks rather than ended
                // outright.
                s.mayhem = Math.min(s.mayhem, 60);
            }
        }
        // The chain only lapses while she is idle, so a long clip never breaks her own combo.
        if (c.tickCount - s.lastLanded > COMBO_TIMEOUT && s.move == Move.NONE) s.combo = 0;

        HarleyApproach.tick(c, sl, s.lastLanded);

        // Gas cloud and jack box.
        tickGas(c, s, sl);
        tickJack(c, s, sl);
        if (s.jackCd > 0) s.jackCd--;

        if (s.move == Move.NONE) return;
        // The clock advances before anything reads it, so the first ticked frame of a move is t =
        // 1. A hit tick h lands on the tick where t == h, and a hit listed at 0 never lands.
        s.t++;
        LivingEntity foe = s.target;
        sounds(c, s);

        // Drive her movement for the move.
        if (s.move == Move.DROP) driveDrop(c, s, foe);
        else if (s.rooted) {
            driveFit(c, s, foe);
        } else if (foe != null && foe.isAlive()
                && s.move != Move.GAS && s.move != Move.MAYHEM_IN) {
            c.getLookControl().setLookAt(foe, 60, 60);
            face(c, foe);
        }
        // An unfitted far strike carries her onto the foe until the hit.
        if (!s.rooted && s.move == Move.FAR_STRIKE && foe != null && foe.isAlive()) {
            int hitAt = firstHit(c, s.clip, 10);
            if (s.t <= hitAt) {
                // Aim 1.3 m short of the foe on her side, and spread the remaining distance over
                // the ticks left until the hit. Example: hit at 14, t = 4 gives one eleventh of
                // the gap per tick.
                Vec3 target = foe.position().subtract(foe.position().subtract(c.position())
                        .normalize().scale(1.3));
                Vec3 toward = target.subtract(c.position()).scale(1.0 / Math.max(1, hitAt - s.t + 1));
                c.setDeltaMovement(toward.x, c.getDeltaMovement().y, toward.z);
                c.hasImpulse = true;
            }
        }
        // A tick listed twice in hits lands twice.
        for (int h : s.hits) if (s.t == h) land(c, s, sl);

        // Release the gas at the target, or ahead of her.
        if (s.move == Move.GAS && s.t == clips(c).event("gas_throw", "release", 18)) {
            Vec3 at = foe != null ? foe.position()
                    : c.position().add(c.getLookAngle().scale(5));
            s.gasAt = at;
            s.gasLeft = GAS_TICKS;
            sl.playSound(null, at.x, at.y, at.z, SoundEvents.SPLASH_POTION_BREAK,
                    SoundSource.NEUTRAL, 1F, 1.2F);

            com.lanvetix.wanderers.companion.CompanionSounds.playFrom(
                    foe != null ? foe : c, c.getProfileId(), "sfx_gas", -1);
        }
        // The silent takedown and the quick box placement follow their clips' root motion.
        if (s.move == Move.SILENT) carry(c, "silent_takedown", s.jackYaw, s.t);
        if (s.move == Move.JACK && "jack_quick".equals(s.clip) && s.t <= s.jackPlaceTick) {
            carry(c, "jack_quick", s.jackYaw, s.t);
        }
        // The detonator pops the box.
        if (s.move == Move.DETONATE && s.t == 14 && s.jackAt != null && s.jackPopLeft <= 0) {
            popJack(c, s, sl);
        }
        // Place the box just ahead of her.
        if (s.move == Move.JACK && s.t == s.jackPlaceTick) {
            Vec3 ahead = c.position().add(c.getLookAngle().multiply(1, 0, 1).normalize().scale(0.9));
            placeJack(c, s, sl, ahead);
        }
        if (s.move == Move.SNARE && s.t == clips(c).event("snare_throw", "release", 18)) {
            com.lanvetix.wanderers.companion.CompanionSounds.playFrom(
                    foe != null ? foe : c, c.getProfileId(), "sfx_snare", -1);
            snareBurst(c, s, sl);
        }
        // Arm mayhem shortly before the intro ends.
        if (s.move == Move.MAYHEM_IN && s.t == Math.max(1, s.length - 4)) {
            s.mayhem = MAYHEM_TICKS + (int) c.abilityParam("mayhem", "duration_ticks");
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    c.getX(), c.getY() + 1.0, c.getZ(), 1, 0, 0, 0, 0);
            c.speak("Mayhem time!");

        }
        // finish may start a follow-on move through begin, which resets t for the new clip.
        if (s.t >= s.length) finish(c, s);
    }

    // ── moves ───────────────────────────────────────────────────────────────

    private static boolean begin(CompanionEntity c, State s, Move m, String clip,
            @Nullable LivingEntity foe) {
        s.multi = null;
        TraversalClips k = clips(c);
        s.move = m; s.clip = clip; s.t = 0; s.target = foe;
        s.length = k.ticks(clip, defaultLength(m));
        s.hits = hitsOf(c, clip, m);
        // Chain window, in order of preference: the clip's "next" event, then "can_attack", then
        // two ticks after the last hit, then the clip length.
        int gap = k.event(clip, "next", k.event(clip, "can_attack",
                s.hits.length > 0 ? s.hits[s.hits.length - 1] + 2 : s.length));
        // Mayhem shortens the window to 60% but never before the tick after the last hit. Example:
        // last hit 7, gap 9 gives 9 × 0.6 = 5.4, truncated to 5, then max(8, 5) = 8.
        if (s.mayhem > 0) gap = Math.max(s.hits.length > 0 ? s.hits[s.hits.length - 1] + 1 : 1,
                (int) (gap * 0.6));
        // A chain can never open later than the clip's end.
        s.nextAt = Math.min(gap, s.length);
        s.dashFrom = c.position();
        c.getNavigation().stop();
        setUpFit(c, s, clip, foe);
        c.playKitClip(clip);
        // A drop starts its paired clip at touchdown in driveDrop instead, so the partner reacts
        // on landing.
        if (m != Move.DROP) HarleyPairs.start(c, clip, foe);
        if (m == Move.STUN || m == Move.TAKEDOWN) s.weapon = 1; // the bat comes out
        return true;
    }

    private static void finish(CompanionEntity c, State s) {
        LivingEntity foe = s.target;
        s.fit = null; // the walk is over — the next clip plans its own
        s.rooted = false;
        switch (s.move) {
            // A stun leads into the beatdown on the same foe.
            case STUN -> {
                if (foe != null && foe.isAlive()) {
                    s.beatLoops = 0;
                    begin(c, s, Move.BEATDOWN, "beatdown_loop", foe);
                    return;
                }
            }
            case BEATDOWN -> {
                // A weakened foe (or any, after a loop under mayhem) gets the takedown;
                // otherwise the beatdown ends after two loops.
                if (foe != null && foe.isAlive() && c.distanceTo(foe) < 3.0F) {
                    s.beatLoops++;
                    // Example: a foe at 30 of 100 health is under 35% and gets the takedown. Under
                    // mayhem any foe does after one loop; otherwise the beatdown ends after two
                    // loops.
                    boolean done = foe.getHealth() < foe.getMaxHealth() * 0.35F
                            || (s.mayhem > 0 && s.beatLoops >= 1);
                    if (done) begin(c, s, Move.TAKEDOWN,
                            pick(c, "takedown_", 2, "takedown_1"), foe);
                    else if (s.beatLoops >= 2) begin(c, s, Move.BEATDOWN_END, "beatdown_end", foe);
                    else begin(c, s, Move.BEATDOWN, "beatdown_loop", foe);
                    return;
                }
            }
            default -> {}
        }
        // Reached only when no follow-on began. A beatdown whose foe died or left range ends
        // without resetting the combo.
        if (s.move == Move.STUN || s.move == Move.BEATDOWN_END || s.move == Move.TAKEDOWN) {
            s.combo = 0;  // finishers reset the chain
        }
        end(c, s);
    }

    private static void end(CompanionEntity c, State s) {
        // Any path that ends a drop early still gets gravity back here.
        if (s.move == Move.DROP) c.setNoGravity(false); // restore gravity after a drop
        s.move = Move.NONE;
        s.clip = "";
        s.t = 0;
        c.playKitClip(""); // clear the kit clip
    }

    private static void land(CompanionEntity c, State s, ServerLevel sl) {
        LivingEntity foe = s.target;
        // These moves hit through their own events (gas, snare, pop), never here.
        if (s.move == Move.GAS || s.move == Move.SNARE || s.move == Move.MAYHEM_IN
                || s.move == Move.JACK || s.move == Move.DETONATE) return;
        double reach = reach(s.move);
        if (foe == null || !foe.isAlive() || c.distanceTo(foe) > reach) return;

        // Damage multiplier per move.
        double mult = switch (s.move) {
            case STRIKE -> s.clip.startsWith("attack_weak") ? 0.9
                    : s.clip.startsWith("env_") ? 1.6
                    : s.clip.startsWith("floor_") ? 1.3 : 1.2;
            case FAR_STRIKE -> 1.4;
            case COUNTER -> 1.3;
            case STUN -> 0.8;
            case BEATDOWN -> 0.55;
            case BEATDOWN_END -> 1.6;
            // Each gag adds 0.25 to the takedown multiplier on top of the per-gag bonus applied
            // below.
            case TAKEDOWN -> 3.0 + 0.25 * gags(foe) + c.traitValue("takedown_bonus") * 3.0;
            case DROP -> 3.5 + 0.25 * gags(foe) + (s.mayhem > 0 ? 1.0 : 0.0);
            case SILENT -> 2.0;
            default -> 1.0;
        };
        var stats = c.computeStats();
        // Example: attack 10, multiplier 1.2, 3 gags at 0.12 each gives 10 × 1.2 × 1.36 = 16.32
        // before any crit.
        double raw = stats.get(StatKey.ATTACK_DAMAGE) * mult * (1.0 + gagBonus(c) * gags(foe));
        boolean unseen = (s.move == Move.STRIKE || s.move == Move.FAR_STRIKE || s.move == Move.DROP || s.move == Move.SILENT)
                        && unaware(c, foe);
        // Sneak attacks always crit.
        boolean crit = unseen || (stats.canCrit() && c.getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE));
        if (unseen) {
            HitStun.stun(foe, 30);
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT,
                    foe.getX(), foe.getY() + foe.getBbHeight() * 0.7, foe.getZ(), 16, 0.3, 0.3, 0.3, 0.3);
        }
        if (crit) { raw *= 1.0 + stats.get(StatKey.CRIT_DMG);
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                    foe.getX(), foe.getY() + foe.getBbHeight() * 0.6, foe.getZ(), 10, 0.3, 0.3, 0.3, 0.2);
            }
        // Clears the vanilla hurt cooldown so multi-hit clips land every hit.
        foe.invulnerableTime = 0;
        boolean hit = foe.hurt(c.damageSources().mobAttack(c), (float) raw);
        // A blocked or refused hit builds no combo, energy or reaction.
        if (!hit) return;
        // A kill refunds a free evade.
        if (!foe.isAlive()) grantFreeEvade(s);
        // combo is raised before react, which reads it for the fifth-hit finisher.
        s.combo++;
        s.lastLanded = c.tickCount;
        s.lastStruck = foe;
        c.ultimateEnergy().gain(s.move == Move.TAKEDOWN ? 6 : 1);
        react(c, s, foe, sl);
        // A multi-target counter hits the other caught foes too.
        if (s.move == Move.COUNTER && s.multi != null) {
            // The other caught foes take the same damage as the main foe, crit and gag bonus
            // included, if they are alive and within 4 blocks.
            for (LivingEntity o : s.multi) {
                if (o == foe || !o.isAlive() || c.distanceTo(o) >= 4) continue;
                o.invulnerableTime = 0;
                if (o.hurt(c.damageSources().mobAttack(c), (float) raw)) {
                    react(c, s, o, sl);
                    gag(c, o, 1);
                }
            }
        }
        if (c.getKitWeapon() != 0) {
            switch (s.move) {
                case BEATDOWN, BEATDOWN_END, TAKEDOWN:
                    // Bat impact sound.
                    com.lanvetix.wanderers.companion.CompanionSounds.playFrom(foe, c.getProfileId(), "sfx_hq_bballbat_enemy_body", -1);
                    break;
                default:
                    break;
            }
        }
        switch (s.move) {
            case STRIKE, FAR_STRIKE, BEATDOWN -> grunt(c, "attack", 0.3F);
            case BEATDOWN_END -> voice(c, "takedown", 0.5F);
            case TAKEDOWN -> voice(c, s.mayhem > 0 ? "mayhem_takedown" : "takedown", 0.85F);
            default -> {}
        }
        switch (s.move) {
            case STRIKE -> {
                if (s.clip.startsWith("env_")) {            // wall strikes stun
                    HitStun.stun(foe, 40);
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT,
                            foe.getX(), foe.getY() + foe.getBbHeight() * 0.7, foe.getZ(), 12, 0.3, 0.3, 0.3, 0.3);
                }
            }
            case COUNTER -> gag(c, foe, 1);
            case STUN -> {
                HitStun.stun(foe, 50);
                gag(c, foe, 1);
                c.ultimateEnergy().gain(2);
            }
            case BEATDOWN_END -> {
                foe.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0));
                gag(c, foe, 1);
            }
            case TAKEDOWN -> {
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
                        foe.getX(), foe.getY() + 1.0, foe.getZ(), 1, 0, 0, 0, 0);
                if (s.mayhem > 0) s.mayhem += (int) c.traitValue("mayhem_encore"); // each finisher extends mayhem
                foe.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3));
            }
            case DROP -> {
                // The landing's shockwave hits and shoves the foes around it.
                HitStun.stun(foe, 60);
                gag(c, foe, 2);
                // Shockwave radius is 2.5 blocks, 4.0 under mayhem. Bystanders take 0.6 × attack
                // with no gag or crit bonus and are shoved outward.
                double spread = s.mayhem > 0 ? 4.0 : 2.5;
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                        s.dropTo.x, s.dropTo.y + 0.2, s.dropTo.z, 1, 0, 0, 0, 0);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                        s.dropTo.x, s.dropTo.y + 0.1, s.dropTo.z, 24, spread * 0.4, 0.1, spread * 0.4, 0.05);
                for (LivingEntity e : foesNear(c, s.dropTo, spread)) {
                    if (e == foe) continue;
                    e.invulnerableTime = 0;
                    e.hurt(c.damageSources().mobAttack(c),
                            (float) (c.computeStats().get(StatKey.ATTACK_DAMAGE) * 0.6));
                    Vec3 shove = e.position().subtract(s.dropTo).normalize().scale(0.9);
                    e.push(shove.x, 0.4, shove.z);
                }
            }
            default -> {}
        }
    }

    // ─── reactions ──────────────────────────────────────────────────────────

    /** What a landed move does to a body: how hard it pushes them away from her, how far it
     *  lifts them, and how long it flinches them. */
    private record Reaction(double push, double lift, int flinch) {}

    /** The reaction for the current move, or null for none. */
    @Nullable
    private static Reaction reaction(State s) {
        String clip = s.clip;
        return switch (s.move) {
            case STRIKE -> clip.startsWith("attack_weak") ? new Reaction(0.12, 0, 5)
                    : clip.startsWith("env_") ? new Reaction(0, 0, 0) // wall strikes don't knock back
                    : clip.startsWith("floor_") ? new Reaction(0.08, -0.25, 6)
                    : clip.startsWith("attack_run") || clip.startsWith("attack_far") ? new Reaction(0.55, 0.22, 8)
                    : clip.startsWith("attack_back") ? new Reaction(0.32, 0.10, 6)
                    : new Reaction(0.28, 0.08, 6);
            case FAR_STRIKE -> new Reaction(0.55, 0.22, 8);
            case COUNTER -> new Reaction(0.6, 0.25, 12);
            case STUN -> new Reaction(0.05, 0, 0);
            case BEATDOWN -> new Reaction(0.04, 0, 0);
            case BEATDOWN_END -> new Reaction(1.1, 0.35, 0);
            case TAKEDOWN -> new Reaction(0.25, 0.55, 0);
            case DROP -> new Reaction(0, -0.30, 0);
            case SILENT -> new Reaction(0, 0, 25);
            default -> null;
        };
    }
   private static void react(CompanionEntity c, State s, LivingEntity foe, ServerLevel sl) {
        Reaction r = reaction(s);
        if (r == null) return;
        double push = r.push();
        double lift = r.lift();
        int flinch = r.flinch();
        // Every fifth landed hit of a regular strike is a heavier finisher.
        boolean finisher = s.move == Move.STRIKE && s.combo % 5 == 0
                && !s.clip.startsWith("env_") && !s.clip.startsWith("floor_")
                && !s.clip.startsWith("attack_weak");
        if (finisher) {
            push = Math.max(0.5, push * 2.0);
            lift += 0.15;
            flinch = Math.max(flinch, 10);
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
                    foe.getX(), foe.getY() + foe.getBbHeight() * 0.55, foe.getZ(), 1, 0, 0, 0, 0);
        }
        // Knockback resistance scales the push and any upward lift.
        double resist = foe.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
        // Resistance 1.0 or more cancels the push entirely; it never reverses it.
        push *= Math.max(0, 1.0 - resist);

        Vec3 out = new Vec3(foe.getX() - c.getX(), 0, foe.getZ() - c.getZ());
        // A foe standing exactly on her is pushed along her facing instead of a zero vector.
        out = out.lengthSqr() < 1.0e-6
                ? Vec3.directionFromRotation(0, c.getYRot())
                : out.normalize();

        // A downward lift only applies to airborne foes.
        double ly = lift > 0 ? lift * Math.max(0, 1.0 - resist) : (foe.onGround() ? 0 : lift);
        foe.setDeltaMovement(out.x * push, ly, out.z * push);
        foe.hurtMarked = true;
        if (flinch > 0) HitStun.stun(foe, flinch);
    }

    private static void sounds(CompanionEntity c, State s) {
        // Clips with their own sound events play those.
         if (com.lanvetix.wanderers.companion.ClipSounds.has(c, s.clip)) {
            com.lanvetix.wanderers.companion.ClipSounds.at(c, s.clip, s.t);
            return;
        }
        // Otherwise a whoosh just before each hit.
        if (s.hits != null && s.move != Move.GAS
                && s.move != Move.SNARE && s.move != Move.JACK
                && s.move != Move.DETONATE && s.move != Move.MAYHEM_IN) {
            for (int h : s.hits) {
                // The whoosh plays three ticks before each hit, never earlier than tick 1.
                if (s.t == Math.max(1, h - 3)) {
                    com.lanvetix.wanderers.companion.CompanionSounds.play(c, "sfx_hq_whoosh_attack_fast");
                }
            }
        }
    }

    private static void voice(CompanionEntity c, String event, float chance) {
        if (!c.isTalking() && c.getRandom().nextFloat() < chance)
            com.lanvetix.wanderers.companion.CompanionSounds.speak(c, event);
    }

    /** Effort noise, played by chance. */
    private static void grunt(CompanionEntity c, String event, float chance) {
        if (c.getRandom().nextFloat() < chance)
            com.lanvetix.wanderers.companion.CompanionSounds.play(c, event);
    }

    /** How far from her a move's hit may land. */
    private static double reach(Move m) {
        return m == Move.DROP ? 3.5 : m == Move.FAR_STRIKE ? 3.2 : 3.0;
    }

/** Whether a mob is neither targeting her or her side, nor was recently hurt by them. */
    public static boolean unaware(CompanionEntity c, LivingEntity foe) {
        // Only mobs can be unaware; players and other living things never are.
        if (!(foe instanceof net.minecraft.world.entity.Mob mob)) return false;
        UUID mine = Threat.sideOf(c);
        LivingEntity aim = mob.getTarget();
        if (aim != null && (aim == c || mine != null && mine.equals(Threat.sideOf(aim)))) return false;
        LivingEntity hurter = mob.getLastHurtByMob();
        // Aware when hurt by her or her side within the last 100 ticks. A hit from anyone else
        // leaves the mob unaware.
        return hurter == null || mob.tickCount - mob.getLastHurtByMobTimestamp() > 100
                || hurter != c && (mine == null || !mine.equals(Threat.sideOf(hurter)));
    }

    /** Can she drop onto {@code foe}? The foe must stand well below her, within reach, with a
     *  clear arc to the landing. */
    public static boolean canDropOn(CompanionEntity c, LivingEntity foe) {
        double dy = foe.getY() - c.getY();
        double dist = Math.hypot(foe.getX() - c.getX(), foe.getZ() - c.getZ());
        // The foe must be 2.5 to 9 blocks below her and 0.5 to 7 blocks away on the flat.
        if (dy > -DROP_MIN_DOWN || dy < -DROP_MAX_DOWN || dist > DROP_MAX_FLAT || dist < 0.5) return false;
        return TraversalSpots.arcClear(c.level(), c, c.position(),
                dropLanding(c, foe), 0.15);
    }

    /** Where she lands: just short of the foe, on her side of them. */
    private static Vec3 dropLanding(CompanionEntity c, LivingEntity foe) {
        Vec3 head = foe.position();
        Vec3 flat = new Vec3(c.getX() - head.x, 0, c.getZ() - head.z);
        double len = flat.length();
        // Standoff = half the foe's width plus a small buffer.
        double standoff = foe.getBbWidth() * 0.5 + 0.35;
        return len < 1.0e-4 ? head : head.add(flat.scale(standoff / len));
    }

    /** The nearest unaware foe she can drop onto, or null. */
    @Nullable
    public static LivingEntity dropTarget(CompanionEntity c) {
        LivingEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (LivingEntity e : foesNear(c, c.position(), 10)) {
            if (!unaware(c, e) || !canDropOn(c, e)) continue;
            double d = c.distanceToSqr(e);
            if (d < bestSqr) { bestSqr = d; best = e; }
        }
        return best;
    }

    /** Drop onto {@code foe} from above: gravity off while she follows an arc to the landing. */
    public static boolean dropAttack(CompanionEntity c, LivingEntity foe) {
        State s = state(c);
        if (s.move != Move.NONE || foe == null || !foe.isAlive() || !canDropOn(c, foe)) return false;
        if (c.traversal().active()) c.traversal().cancel();
        // Under mayhem she pounces instead, if she has the clip.
        boolean rise = s.mayhem > 0 && clips(c).has("mayhem_pounce");
        String clip = rise ? "mayhem_pounce" : "perch_drop_attack";
        begin(c, s, Move.DROP, clip, foe);
        voice(c, "drop", 0.6F);
        TraversalClips k = clips(c);
        // Under mayhem the pounce leaves the perch at tick 6 and lands at 16 by default; the plain
        // drop at 1 and 19.
        s.dropLeave = k.event(clip, "leave_perch", rise ? 6 : 1);
        // At least six ticks in the air, even if the clip's events sit closer together.
        s.dropTouch = Math.max(s.dropLeave + 6, k.event(clip, "touch_ground", rise ? 16 : 19));
        // The only hit is the touchdown, so land() runs on the tick she arrives.
        s.hits = new int[]{ s.dropTouch };
        s.nextAt = s.length; // nothing chains out of a drop
        s.fit = null;
        s.rooted = false;
        s.dropFrom = c.position();
        s.dropTo = dropLanding(c, foe);
        // Gravity stays off until touchdown or end(); protectsFromFall also covers the whole move.
        c.setNoGravity(true);
        face(c, foe);
        return true;
    }

    /** The drop's movement: held on the perch, then along an arc to the landing whose apex
     *  rises with the distance, snapping onto the landing at touchdown. */
    private static void driveDrop(CompanionEntity c, State s, @Nullable LivingEntity foe) {
        // Track a moving foe until touchdown.
        if (foe != null && foe.isAlive() && s.t < s.dropTouch) {
            s.dropTo = dropLanding(c, foe);
            face(c, foe);
        }
        // Position is set directly each tick, so no leftover velocity may carry her.
        c.setDeltaMovement(Vec3.ZERO);
        if (s.t <= s.dropLeave) return; // still on the perch
        if (s.t >= s.dropTouch) {
            if (s.t == s.dropTouch) {
                // Snaps onto the landing exactly once, then restores gravity and clears the fall
                // distance so the drop costs no fall damage.
                c.setPos(s.dropTo.x, s.dropTo.y, s.dropTo.z);
                HarleyPairs.start(c, s.clip, foe);
                c.setNoGravity(false);
                c.fallDistance = 0;
            }
            return;
        }
        // u runs from 0 just after leaving the perch to 1 at touchdown; the divisor is at least 6.
        double u = (s.t - s.dropLeave) / (double) (s.dropTouch - s.dropLeave);
        double dist = s.dropFrom.distanceTo(s.dropTo);
        // The arc's apex rises with distance: 5 blocks gives 0.8 + 0.4 = 1.2 m above the straight
        // line. 4u(1−u) peaks at 1 halfway through the flight.
        double arc = 0.8 + 0.08 * dist;
        Vec3 p = s.dropFrom.lerp(s.dropTo, u).add(0, arc * 4 * u * (1 - u), 0);
        c.setPos(p.x, p.y, p.z);
        c.fallDistance = 0;
    }

    // Jack-in-the-box

    /** Pitches the box chimes in turn. */
    private static final float[] JACK_TUNE =
            {1f, 1.19f, 1.33f, 1.5f, 1.33f, 1.19f, 1f, 0.89f};

    private static final int DETONATE_TICK = 14;
    private static final double DETONATE_FROM = 1.5;
    private static final double FIT_MAX_TURN = 60;
    private static final double FIT_MAX_SLIDE_CLOSE = 1.0;
    private static final double FIT_MAX_SLIDE_FAR = 2.2;

    /** The box is off cooldown and none is placed. */
    public static boolean jackReady(CompanionEntity c) {
        State s = state(c);
        return s.jackCd <= 0 && s.jackAt == null;
    }

    /** Place a box: the quick clip when there is room to her left, else the standing placement. */
    public static boolean castJack(CompanionEntity c) {
        State s = state(c);
        if (!jackReady(c) || s.move != Move.NONE) return false;
        if (clips(c).has("jack_quick") && roomToLeft(c, 3.8)) {
            begin(c, s, Move.JACK, "jack_quick", c.getTarget());
            // The quick box is placed on the clip's first hit event (22 without one), never before
            // tick 1.
            s.jackPlaceTick = Math.max(1, clips(c).eventList("jack_quick", "hits").length > 0
                    ? clips(c).eventList("jack_quick", "hits")[0] : 22);
            s.jackYaw = c.getYRot();
            s.nextAt = clips(c).event("jack_quick", "next", 29);
        } else {
            begin(c, s, Move.JACK, "jack_in_box_place", c.getTarget());
            // The standing placement is capped at 28 ticks, with the box placed on tick 22.
            s.length = Math.min(s.length, 28);
            s.nextAt = s.length;
            s.jackPlaceTick = 22;
        }
        voice(c, "jack_place", 0.9F);
        // Box moves never land hits; the box is placed from tick().
        s.hits = new int[0];
        if (STAGE) Wanderers.LOGGER.info("[harley] jack placed with {} at tick {}", s.clip, s.jackPlaceTick);
        return true;
    }

    /** A box is out and not popping, she is free, stands away from it, and foes are near it. */
    public static boolean detonateReady(CompanionEntity c) {
        State s = state(c);
        // Free: at rest, or a strike past its next-window.
        boolean settled = s.move == Move.NONE
                || (s.move == Move.STRIKE || s.move == Move.FAR_STRIKE) && s.t >= s.nextAt;
        // Settled means idle or a strike past its chain window. She must stand at least 1.5 blocks
        // from the box, with a foe within 3.5 of it.
        return s.jackAt != null && s.jackPopLeft <= 0 && settled
                && clips(c).has("jack_detonate")
                && c.position().distanceTo(s.jackAt) >= DETONATE_FROM
                && !foesNear(c, s.jackAt, 3.5).isEmpty();
    }

    /** Trigger the box with the detonator; it pops partway through the clip. */
    public static boolean castDetonate(CompanionEntity c) {
        State s = state(c);
        if (!detonateReady(c)) return false;
        begin(c, s, Move.DETONATE, "jack_detonate", c.getTarget());
        if (STAGE) Wanderers.LOGGER.info("[harley] detonator out, {} blocks from the box",
                String.format("%.1f", c.position().distanceTo(s.jackAt)));
        s.hits = new int[0];
        // Free to move again on the clip's can_move event, tick 26 by default. The box pops on
        // tick 14 in tick().
        s.nextAt = clips(c).event("jack_detonate", "can_move", 26);
        if (c.level() instanceof ServerLevel) c.getLookControl().setLookAt(s.jackAt.x, s.jackAt.y, s.jackAt.z);
        return true;
    }

    /** Move her by the clip's root motion for this tick, holding the given yaw. */
    private static void carry(CompanionEntity c, String id, float yaw, int t) {
        if (t <= 0) return;
        TraversalClips k = clips(c);
        // Root curves are cumulative, so the per-tick move is the difference between this tick and
        // the last. A NaN means the clip has no root data.
        double dr = k.root(id, "right", t) - k.root(id, "right", t - 1);
        double df = k.root(id, "forward", t) - k.root(id, "forward", t - 1);
        if (Double.isNaN(dr) || Double.isNaN(df)) return;
        double r = Math.toRadians(yaw);
        // In Minecraft yaw, forward is (−sin, 0, cos) and right is (−cos, 0, −sin). At yaw 0 she
        // faces +Z and her right is −X.
        Vec3 right = new Vec3(-Math.cos(r), 0, -Math.sin(r));
        Vec3 fwd = new Vec3(-Math.sin(r), 0, Math.cos(r));
        c.move(net.minecraft.world.entity.MoverType.SELF, right.scale(dr).add(fwd.scale(df)));
        c.setYRot(yaw);
        c.setYBodyRot(yaw);
    }

    /** Whether the space to her left is free and has footing, out to {@code dist}. */
    private static boolean roomToLeft(CompanionEntity c, double dist) {
        double r = Math.toRadians(c.getYRot());
        Vec3 left = new Vec3(Math.cos(r), 0, Math.sin(r));
        // Example: a distance of 3.8 probes at 1.0, 1.9, 2.8 and 3.7 m. Each probe needs room for
        // her box and a solid block half a block below.
        for (double d = 1.0; d <= dist; d += 0.9) {
            Vec3 at = c.position().add(left.scale(d));
            if (!c.level().noCollision(c, c.getBoundingBox().move(left.scale(d)))) return false;
            BlockPos below = BlockPos.containing(at.x, at.y - 0.5, at.z);
            if (c.level().getBlockState(below).getCollisionShape(c.level(), below).isEmpty()) return false;
        }
        return true;
    }

    /** Leave a box at the given point on an evade, if one is ready and foes are near it. */
    public static void jackOnEvade(CompanionEntity c, Vec3 toward) {
        if (!(c.level() instanceof ServerLevel sl) || !jackReady(c)) return;
        if (!foesNear(c, toward, 4.0).isEmpty()) placeJack(c, state(c), sl, toward);
    }

    /** Spawn a jack-box display at {@code at}: closed, or open for the pop. The tag keeps
     *  {@link #onJoin} from restoring it from disk. */
    @Nullable
    private static Entity spawnBox(ServerLevel sl, Vec3 at, boolean popped, float yaw) {
        // The display entity is built from NBT. JACK_TAG lets onJoin cancel it when it loads from
        // disk, so boxes never outlive the state that tracks them.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", "minecraft:item_display");
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(at.x)); pos.add(DoubleTag.valueOf(at.y)); pos.add(DoubleTag.valueOf(at.z));
        tag.put("Pos", pos);
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yaw)); rot.add(FloatTag.valueOf(0));
        tag.put("Rotation", rot);
        CompoundTag item = new CompoundTag();
        item.putString("id", popped ? "wanderers:jack_box_popped" : "wanderers:jack_box");
        item.putInt("count", 1);
        tag.put("item", item);
        tag.putString("item_display", "none");
        CompoundTag tf = new CompoundTag();
        tf.put("left_rotation", floats(0, 0, 0, 1));
        tf.put("right_rotation", floats(0, 0, 0, 1));
        tf.put("translation", floats(0, 0.5F, 0));
        tf.put("scale", floats(1, 1, 1));
        tag.put("transformation", tf);
        ListTag tags = new ListTag();
        tags.add(StringTag.valueOf(JACK_TAG));
        tag.put("Tags", tags);
        Entity e = EntityType.loadEntityRecursive(tag, sl, x -> x);
        // When the NBT does not load, no entity is spawned and the state holds a null display.
        if (e != null) sl.addFreshEntity(e);
        return e;
    }

    private static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float f : v) l.add(FloatTag.valueOf(f));
        return l;
    }

    /** Place the box display, centred on the block, with a light block there if it is air. */
    private static void placeJack(CompanionEntity c, State s, ServerLevel sl, Vec3 at) {
        // Only one box at a time: the old display and its light go first.
        clearJack(sl, s); // one box at a time
        BlockPos bp = BlockPos.containing(at);
        // Centred on the block horizontally; the height is kept as given.
        at = new Vec3(bp.getX() + 0.5, at.y, bp.getZ() + 0.5);
        s.jackAt = at;
        s.jackDisplay = spawnBox(sl, at, false, c.getYRot() + 180); // facing her
        s.jackLeft = JACK_LIFE;
        s.jackPopLeft = 0;
        s.jackCd = JACK_COOLDOWN;
        // The light block is placed only in air. clearJack and popJack remove it only if it is
        // still a light block, so no other block is ever removed.
        if (sl.getBlockState(bp).isAir()) sl.setBlockAndUpdate(bp,
                Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 12));
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.WOOD_PLACE, SoundSource.NEUTRAL, 1.0F, 1.2F);
    }

    private static void clearJack(ServerLevel sl, State s) {
        if (s.jackDisplay != null) {
            s.jackDisplay.discard();
            s.jackDisplay = null;
        }
        if (s.jackAt != null) {
            BlockPos bp = BlockPos.containing(s.jackAt);
            if (sl.getBlockState(bp).is(Blocks.LIGHT)) sl.setBlockAndUpdate(bp, Blocks.AIR.defaultBlockState());
        }
        s.jackAt = null;
    }

    /** Per-tick box life: expire, chime the tune, lure unaware foes toward it, and pop when foes
     *  reach it while she can't detonate it herself. */
    private static void tickJack(CompanionEntity c, State s, ServerLevel sl) {
        if (s.jackPopLeft > 0) {
            // The open box lingers briefly after the pop.
            if (--s.jackPopLeft == 0) clearJack(sl, s);
            return;
        }
        if (s.jackAt == null) return;
        Vec3 at = s.jackAt;
        if (--s.jackLeft <= 0) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                    at.x, at.y + 0.3, at.z, 8, 0.2, 0.2, 0.2, 0.02);
            clearJack(sl, s);
            return;
        }
        // A note of the tune every eight ticks.
        if (s.jackLeft % 8 == 0) {
            // One note every 8 ticks, walking through the tune in order and wrapping after eight
            // notes.
            int step = ((JACK_LIFE - s.jackLeft) / 8) % JACK_TUNE.length;
            sl.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.NEUTRAL, 1.2F, JACK_TUNE[step]);
            sl.gameEvent(null, GameEvent.INSTRUMENT_PLAY, BlockPos.containing(at));
        }
        // Lure unaware foes in range toward the box every second.
        if (s.jackLeft % 20 == 0) {
            // Every 20 ticks, unaware foes within 10 blocks of the box are sent walking to it.
            for (Mob m : sl.getEntitiesOfClass(Mob.class,
                    new AABB(at, at).inflate(JACK_LURE),
                    m -> m.isAlive() && Threat.isFoeOf(c, m) && unaware(c, m))) {
                m.getNavigation().moveTo(at.x, at.y, at.z, 1.0);
            }
        }
        // Without a detonator in reach, a foe touching the box pops it.
        boolean live = clips(c).has("jack_detonate") && c.isAlive() && !c.isDowned()
                && c.position().distanceTo(at) < 12;
        if (s.jackLeft % 2 == 0 && !live && !foesNear(c, at, 2.5).isEmpty()) popJack(c, s, sl);
    }

    /** The pop: swap to the open box, confetti, and blast, blind and gag the foes around it. */
    private static void popJack(CompanionEntity c, State s, ServerLevel sl) {
        Vec3 at = s.jackAt;
        if (s.jackDisplay != null) {
            float yaw = s.jackDisplay.getYRot();
            s.jackDisplay.discard();
            s.jackDisplay = spawnBox(sl, at, true, yaw);
        }
        // The open box shows for 30 ticks before tickJack clears it.
        s.jackPopLeft = 30;
        if (s.jackDisplay != null) com.lanvetix.wanderers.companion.CompanionSounds.playFrom(
                s.jackDisplay, c.getProfileId(), "sfx_jack_pop", -1);
        voice(c, "jack_pop", 0.9F);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.NEUTRAL, 1.4F, 1.0F);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.NEUTRAL, 1.0F, 1.3F);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
                at.x, at.y + 0.8, at.z, 1, 0, 0, 0, 0);
        // Confetti.
        float[][] swatches = {{1F, .3F, .6F}, {.3F, .6F, 1F}, {1F, .85F, .25F}, {1F, 1F, 1F}, {.9F, .15F, .2F}};
        for (float[] sw : swatches) sl.sendParticles(
                new DustParticleOptions(new org.joml.Vector3f(sw[0], sw[1], sw[2]), 1.2F),
                at.x, at.y + 1.0, at.z, 14, 1.2, 0.8, 1.2, 0.1);
        // Every foe within 3.5 takes 1.2 × her attack as explosion damage, is blinded and gagged.
        // Players are also confused; mobs drop their target and are slowed.
        float dmg = (float) (c.computeStats().get(StatKey.ATTACK_DAMAGE) * 1.2);
        for (LivingEntity e : foesNear(c, at, 3.5)) {
            e.invulnerableTime = 0;
            e.hurt(c.damageSources().explosion(c, c), dmg);
            Vec3 out = e.position().subtract(at).normalize().scale(0.6);
            e.push(out.x, 0.35, out.z);
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0));
            if (e instanceof Player) e.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 80, 0));
            else if (e instanceof Mob m) {
                m.setTarget(null);
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
            }
            gag(c, e, 1);
        }
        // The light block goes with the box.
        BlockPos bp = BlockPos.containing(at);
        // The light goes now; the display goes when the linger ends.
        if (sl.getBlockState(bp).is(Blocks.LIGHT)) sl.setBlockAndUpdate(bp, Blocks.AIR.defaultBlockState());
    }

    /** Jack boxes are never restored from disk. */
    @net.neoforged.bus.api.SubscribeEvent
    static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() && event.getEntity().getTags().contains(JACK_TAG)) {
            event.setCanceled(true);
        }
    }

    /** A companion leaving the level takes her box and its light with her. */
    @net.neoforged.bus.api.SubscribeEvent
    static void onLeave(net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof CompanionEntity c && event.getLevel() instanceof ServerLevel sl) {
            State s = STATES.get(c);
            if (s != null) {
                s.jackPopLeft = 0;
                clearJack(sl, s);
            }
        }
    }

    public static boolean protectsFromFall(CompanionEntity c) {
        State s = STATES.get(c);
        return s != null && s.move == Move.DROP;
    }

    // ── hazard field ────────────────────────────────────────────────────────

    private static void tickGas(CompanionEntity c, State s, ServerLevel sl) {
        if (s.gasAt == null || s.gasLeft <= 0) return;
        // Decremented before the checks, so a 100-tick cloud pulses at 90, 80, … 0: ten pulses,
        // and gags at 80, 40 and 0, three in all.
        s.gasLeft--;
        Vec3 at = s.gasAt;
        // The cloud, every other tick.
        if (s.gasLeft % 2 == 0) {
            sl.sendParticles(new DustParticleOptions(new org.joml.Vector3f(0.55F, 0.95F, 0.35F), 2.2F),
                    at.x, at.y + 0.8, at.z, 10, GAS_RADIUS * 0.45, 0.5, GAS_RADIUS * 0.45, 0);
            sl.sendParticles(new DustParticleOptions(new org.joml.Vector3f(0.95F, 0.45F, 0.75F), 1.6F),
                    at.x, at.y + 0.8, at.z, 4, GAS_RADIUS * 0.4, 0.4, GAS_RADIUS * 0.4, 0);
        }
        // Every half second, stun and weaken foes in the cloud; every two seconds, gag them.
        if (s.gasLeft % 10 == 0) {
            for (LivingEntity e : foesNear(c, at, GAS_RADIUS + c.abilityParam("laughing_gas", "radius_bonus"))) {
                HitStun.stun(e, 14);
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0));
                if (s.gasLeft % 40 == 0) gag(c, e, 1);
            }
        }
        if (s.gasLeft == 0) s.gasAt = null;
    }

    private static void snareBurst(CompanionEntity c, State s, ServerLevel sl) {
        Vec3 at = s.target != null ? s.target.position()
                : c.position().add(c.getLookAngle().scale(5));
        sl.sendParticles(new DustParticleOptions(new org.joml.Vector3f(0.9F, 0.15F, 0.2F), 1.4F),
                at.x, at.y + 0.6, at.z, 30, SNARE_RADIUS * 0.4, 0.3, SNARE_RADIUS * 0.4, 0);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.NEUTRAL, 0.8F, 1.4F);
        for (LivingEntity e : foesNear(c, at, SNARE_RADIUS)) {
            int bind = SNARE_BIND + (int) c.traitValue("snare_bind"); // plus the trait bonus
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, bind, 6));
            // Example: the base 60-tick bind gives a 30-tick stun alongside slowness at amplifier
            // 6.
            HitStun.stun(e, bind / 2);
            gag(c, e, 1);
        }
    }

    static List<LivingEntity> foesNear(CompanionEntity c, Vec3 at, double r) {
        // The box reaches 2 blocks above and below; the distance check then trims it to a sphere
        // of radius r around the point.
        return c.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(r, 2, r),
                e -> e.isAlive() && e.distanceToSqr(at) <= r * r
                        && Threat.isFoeOf(c, e));
    }



    /** The foe within range with the most foes inside gas radius of them, or null. */
    @Nullable
    public static LivingEntity crowdCentre(CompanionEntity c, double range) {
        List<LivingEntity> near = foesNear(c, c.position(), range);
        LivingEntity best = null;
        int bestN = 0;
        for (LivingEntity e : near) {
            int n = 0;
            // A foe counts itself, so a lone foe still scores 1 and is chosen. On ties the first
            // foe listed wins.
            for (LivingEntity o : near) if (o.distanceToSqr(e) <= 4.75 * 4.75) n++;
            if (n > bestN) { bestN = n; best = e; }
        }
        return best;
    }

    /** Number of foes within range of her. */
    public static int foesAround(CompanionEntity c, double range) {
        return foesNear(c, c.position(), range).size();
    }

    // ── strike fitting ──────────────────────────────────────────────────────

    /** Strikes tried against an upright foe. */
    private static final String[] FIT_CANDIDATES = {
            "attack_close_1", "attack_close_2", "attack_close_3",
            "attack_close_4", "attack_close_5", "attack_close_6",
            "attack_back_1", "attack_back_2",
            "attack_weak_1", "attack_weak_2", "attack_weak_left", "attack_weak_right", "attack_weak_back",
            "attack_run_1", "attack_run_2",
            "attack_far_1", "attack_far_2",
            "attack_far_left", "attack_far_right", "attack_far_back"
    };
    // Strikes tried against a low foe.
    private static final String[] FIT_FLOOR = {
            "floor_close_back", "floor_close_left", "floor_close_right",
            "floor_mid_front", "floor_mid_left", "floor_mid_back",
            "floor_far_front", "floor_far_back", "floor_far_left", "floor_far_right"
    };
    // Wall strikes, added when a wall is behind the foe.
    private static final String[] FIT_WALL = {"env_left", "env_left_2", "env_right"};
    /** At or below this height a foe counts as low. */
    private static final double LOW_FOE = 1.1;

    /** Per-clip turn budget (deg). */
    private static double maxTurn(String clip) {
        if (clip.startsWith("env_")) return 150;
        if (clip.startsWith("floor_close")) return 100;
        return FIT_MAX_TURN;
    }

    /** Clips that travel toward the foe rather than strike in place. */
    private static boolean travels(String id) {
        return id.startsWith("attack_far") || id.startsWith("attack_run")
                    || id.startsWith("floor_far") || id.startsWith("floor_mid");
    }

    /** Whether solid blocks stand just behind the foe (seen from her), straight back or 40
     *  degrees to either side, at both probe heights. */
    public static boolean wallBehind(CompanionEntity c, LivingEntity foe) {
        Vec3 away = foe.position().subtract(c.position()).multiply(1, 0, 1);
        if (away.lengthSqr() < 1.0e-4) return false;
        for (double spread : new double[]{0, 40, -40}) {
            Vec3 side = away.normalize().yRot((float) Math.toRadians(spread));
            Vec3 probe = foe.position().add(side.scale(foe.getBbWidth() * 0.5 + 0.9));
            boolean solid = true;
            for (double h : new double[]{0.6, 1.4}) {
                BlockPos bp = BlockPos.containing(probe.x, foe.getY() + h, probe.z);
                if (c.level().getBlockState(bp).getCollisionShape(c.level(), bp).isEmpty()) {
                    solid = false;
                    break;
                }
            }
            if (solid) return true;
        }
        return false;
    }

    /** A world offset in her local frame: [forward, right]. */
    private static double[] toLocal(Vec3 world, float yaw) {
        double r = Math.toRadians(yaw);
        double fx = -Math.sin(r), fz = Math.cos(r); // forward
        double rx = -Math.cos(r), rz = -Math.sin(r); // right
        // Returns [forward, right] for yaw, matching the axes used in carry().
        return new double[]{world.x * fx + world.z * fz, world.x * rx + world.z * rz};
    }

    /** Her-local forward/right back to a world offset. */
    private static Vec3 toWorld(double fwd, double right, float yaw) {
        double r = Math.toRadians(yaw);
        return new Vec3(-Math.sin(r) * fwd - Math.cos(r) * right, 0,
                Math.cos(r) * fwd - Math.sin(r) * right);
    }

    /** Rotate a local [forward, right] offset to the left by {@code deg}. */
    private static double[] turnLeft(double forward, double right, double deg) {
        double a = Math.toRadians(deg), cs = Math.cos(a), sn = Math.sin(a);
        double rightCw = -right;
        // Positive degrees turn the offset to her left, the same sense as angleOf.
        return new double[]{forward * cs - rightCw * sn, -(forward * sn + rightCw * cs)};
    }

    /** Bearing of a local offset in degrees: 0 straight ahead, positive to her left. */
    private static double angleOf(double forward, double right) {
        return Math.toDegrees(Math.atan2(-right, forward));
    }

    /** The turn that points the strike at the foe; none for a strike that lands at her feet. */
    private static double turnFor(TraversalClips.Strike t, double[] foe) {
        // Strikes landing within 0.5 m of her feet need no turn.
        if (t.distance() < 0.5) return 0;
        return Mth.wrapDegrees(angleOf(foe[0], foe[1]) - t.angle());
    }

    /** Offset from {@code from} to the foe's near edge. */
    private static Vec3 strikePoint(Vec3 from, LivingEntity foe) {
        Vec3 to = foe.position().subtract(from);
        Vec3 horizontal = new Vec3(to.x, 0, to.z);
        double len = horizontal.length();
        // Aims at the foe's near edge, never closer than 0.2 m to her. When the foe is nearly on
        // top of her, the raw offset is used.
        double standoff = Math.min(foe.getBbWidth() * 0.5, Math.max(0, len - 0.2));
        return len < 1.0e-4 ? to : to.subtract(horizontal.scale(standoff / len));
    }

    /** A candidate strike and its cost. */
    private record Fit(String clip, double cost) {}

    /** The cheapest strike that reaches the foe within its turn and slide budgets, or null.
     *  Cost is the slide in metres plus a penalty for turning, a little jitter, a small penalty
     *  for weak strikes and a bonus for wall strikes. */
    @Nullable
    private static Fit bestFit(CompanionEntity c, LivingEntity foe) {
        TraversalClips k = clips(c);
        double[] target = toLocal(strikePoint(c.position(), foe), c.getYRot());
        String clip = null;
        double best = Double.MAX_VALUE;
        boolean low = foe.getBbHeight() <= LOW_FOE;
        boolean wall = !low && foe.distanceTo(c) < 3.0 && wallBehind(c, foe);
        List<String> pool = new ArrayList<>(List.of(low ? FIT_FLOOR : FIT_CANDIDATES));
        if (wall) pool.addAll(List.of(FIT_WALL));
        for (String id : pool) {
            TraversalClips.Strike s = k.strike(id);
            if (s == null || !k.has(id)) continue;
            double turn = turnFor(s, target);
            double cap = maxTurn(id);
            if (Math.abs(turn) > cap) continue;
            // Slide: what is left between the turned strike and the foe.
            double[] a = turnLeft(s.forward(), s.right(), turn);
            double slide = Math.hypot(target[0] - a[0], target[1] - a[1]);
            boolean far = travels(id);
            if (slide > (far ? FIT_MAX_SLIDE_FAR : FIT_MAX_SLIDE_CLOSE)) continue;
           // Example: a 0.5 m slide with a 30-degree turn costs 0.5 + 0.67, plus jitter up to
           // 0.45. Weak strikes add 0.15. A wall strike's −1.6 all but guarantees it wins when it
           // fits. The jitter varies the choice between equal fits.
           double cost = slide + Math.abs(turn) / 45.0
                    + c.getRandom().nextDouble() * 0.45
                    + (id.startsWith("attack_weak") ? 0.15 : 0)
                    - (id.startsWith("env_") ? 1.6 : 0);
            if (cost < best) { best = cost; clip = id; }
        }
        return clip == null ? null : new Fit(clip, best);
    }

    /** Plan how the clip is turned and slid to meet the foe. Only strikes, the stun and the
     *  beatdown end are fitted. */
    private static void setUpFit(CompanionEntity c, State s, String id, @Nullable LivingEntity foe) {
        TraversalClips k = clips(c);
        TraversalClips.Strike strike = k.strike(id);
        boolean carryForward = s.move == Move.STRIKE || s.move == Move.FAR_STRIKE
                || s.move == Move.STUN || s.move == Move.BEATDOWN_END;
        // Any clip with a yaw curve or strike data is driven by driveFit, fitted or not.
        s.rooted = k.hasYaw(id) || strike != null;
        s.fitFrom = c.position();
        // Unfitted clips face the foe up front.
        if (foe != null && foe.isAlive() && (strike == null || !carryForward)) face(c, foe);
        s.fitYaw = c.getYRot();
        s.fitTurn = 0;
        s.fitCf = 0;
        s.fitCr = 0;
        // Only strikes, the stun and the beatdown end are fitted, and only when the strike's meet
        // tick is at least 1.
        if (strike == null || foe == null || !carryForward || strike.meet() < 1.0) { s.fit = null; return; }

        s.fit = strike;
        double[] target = toLocal(strikePoint(s.fitFrom, foe), s.fitYaw);
        double cap = maxTurn(id);
        s.fitTurn = Mth.clamp(turnFor(strike, target), -cap, cap);
        refreshSlide(s, foe);
    }

    /** Recompute the slide between the turned strike and the foe, capped per move. */
    private static void refreshSlide(State s, LivingEntity foe) {
        double[] target = toLocal(strikePoint(s.fitFrom, foe), s.fitYaw);
        double[] a = turnLeft(s.fit.forward(), s.fit.right(), s.fitTurn);
        double slideF = target[0] - a[0], slideR = target[1] - a[1];
        // The slide is capped at 1.6 m, or 3.08 m for a far strike, keeping its direction.
        double cap = s.move == Move.FAR_STRIKE ? 3.08 : 1.6;
        double n = Math.hypot(slideF, slideR);
        if (n > cap) { slideF *= cap / n; slideR *= cap / n; }
        s.fitCf = slideF;
        s.fitCr = slideR;
    }

    /** Drive her along the clip's root path, eased into the planned turn and slide by the meet
     *  tick, and set her facing from the turn and the clip's own yaw curve. */
    private static void driveFit(CompanionEntity c, State s, @Nullable LivingEntity foe) {
        TraversalClips k = clips(c);
        double meet = s.fit == null ? 1 : Math.max(1, s.fit.meet());
        double u = Math.min(1, s.t / meet);
        // Smoothstep: example u = 0.5 gives 0.5, u = 0.25 gives 0.156, so the correction eases in
        // and out.
        double ease = s.fit == null ? 0 : u * u * (3 - 2 * u); // smoothstep 0 → 1

        // Keep tracking the foe until the meet tick.
        if (s.fit != null && s.t <= meet && foe != null && foe.isAlive()) refreshSlide(s, foe);

        double fwdNow = k.root(s.clip, "forward", s.t);
        double rightNow = k.root(s.clip, "right", s.t);
        if (Double.isNaN(fwdNow)) { fwdNow = 0; rightNow = 0; } // no root motion
        double[] walked = turnLeft(fwdNow, rightNow, s.fitTurn * ease);
        double wantF = walked[0] + s.fitCf * ease;
        double wantR = walked[1] + s.fitCr * ease;
        // The wanted position is rebuilt from fitFrom every tick, so small step errors never pile
        // up.
        Vec3 want = s.fitFrom.add(toWorld(wantF, wantR, s.fitYaw));
        Vec3 step = new Vec3(want.x - c.getX(), 0, want.z - c.getZ());
        if (step.lengthSqr() > 1.0e-6) c.move(net.minecraft.world.entity.MoverType.SELF, step);

        // Horizontal velocity is zeroed so only the root path moves her; vertical velocity is kept
        // for gravity.
        c.setDeltaMovement(0, c.getDeltaMovement().y, 0);

        double clipYaw = k.hasYaw(s.clip) ? k.root(s.clip, "yaw", s.t) : 0;
        float face = (float) (s.fitYaw - s.fitTurn * ease - clipYaw);
        c.setYRot(face);
        c.yBodyRot = face;
        c.yHeadRot = face;
    }

    /** Turn her to face a foe. */
    public static void faceFoe(CompanionEntity c, Entity foe) { face(c, foe); }

    /** Turn her body to face {@code foe}. */
    private static void face(CompanionEntity c, Entity foe) {
        Vec3 d = foe.position().subtract(c.position());
        if (d.horizontalDistanceSqr() < 1.0e-4) return;
        float yaw = (float) (Mth.atan2(d.z, d.x) * (180.0 / Math.PI)) - 90.0F;
        c.setYRot(yaw);
        c.yBodyRot = yaw;
    }

    // ── clip forks ──────────────────────────────────────────────────────────

    /** A random {@code prefix}N clip (N in 1..{@code count}) she has, else {@code fallback} if
     *  she has it, else {@code prefix}1. */
    private static String pick(CompanionEntity c, String prefix, int count, String fallback) {
        TraversalClips k = clips(c);
        List<String> have = new ArrayList<>();
        for (int i = 1; i <= count; i++) if (k.has(prefix + i)) have.add(prefix + i);
        // With none of the numbered clips present, the fallback is used if she has it, else
        // prefix1 whether or not it exists.
        if (have.isEmpty()) return k.has(fallback) ? fallback : prefix + 1;
        return have.get(c.getRandom().nextInt(have.size()));
    }

    private static int firstHit(CompanionEntity c, String id, int fallback) {
        return clips(c).event(id, "hit", fallback);
    }

    private static int[] hitsOf(CompanionEntity c, String id, Move m) {
        TraversalClips k = clips(c);
        // Hit ticks come from the clip's "hits" list, then its single "hit" event, then the
        // per-move defaults.
        int[] list = k.eventList(id, "hits");
        if (list.length > 0) return list;
        int one = k.event(id, "hit", -1);
        if (one >= 0) return new int[]{one};
        // Default hit ticks per move.
        return switch (m) {
            case STRIKE -> new int[]{7};
            case FAR_STRIKE -> new int[]{14};
            case COUNTER -> new int[]{6};
            case STUN -> new int[]{12};
            case BEATDOWN -> new int[]{5, 12, 19};
            case BEATDOWN_END -> new int[]{8};
            case TAKEDOWN -> new int[]{20};
            case SILENT -> new int[]{6, 33};
            default -> new int[0];
        };
    }

    private static int defaultLength(Move m) {
        return switch (m) {
            case STRIKE -> 16;
            case FAR_STRIKE -> 24;
            case COUNTER -> 20;
            case STUN -> 24;
            case BEATDOWN -> 24;
            case BEATDOWN_END -> 22;
            case TAKEDOWN -> 40;
            case GAS, SNARE -> 26;
            case MAYHEM_IN -> 30;
            default -> 20;
        };
    }
}
