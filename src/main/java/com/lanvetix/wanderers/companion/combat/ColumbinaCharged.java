package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.stat.StatBlock;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.registry.ModParticles;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Columbina's charged attack: a normal strike, or a dew-spending special followed by moon flares.
 */
public final class ColumbinaCharged {

    private ColumbinaCharged() {}

    // timeline in server ticks: the target point is marked at MARK (MOON_MARK for the special), the special vanishes at VANISH and reappears at APPEAR, the strike lands at STRIKE
    public static final int LENGTH  = 109;
    /**
     * Must stay below CANCEL so the normal can't be broken off before its blow lands.
     */
    static final        int STRIKE  = 18;
    /**
     * Also the tick where the root wave leaves ROOT_BS, for both variants, so ROOT_BS needs MARK +
     * 1 entries.
     */
    static final        int MARK    = 4;
    static final        int MOON_MARK = 6;
    static final        int VANISH  = 4;
    static final        int APPEAR  = 11;
    /**
     * Checked against the move tick itself, so they land 2, 5 and 11 ticks after STRIKE; the last
     * (29) must stay below MOON_CANCEL and all below LENGTH.
     */
    static final int[] MOON_HITS = {20, 23, 29};   // moon flare ticks after the strike

    // hit radii around the marked point
    static final double STRIKE_RADIUS = 3.5;
    static final double MOON_RADIUS   = 3.3;

    // normal = attack damage x ability power x NORMAL_MULT; each moon flare = MOON_SHARE of the Lunar base
    static final double NORMAL_MULT = 2.2;
    static final double MOON_SHARE  = 0.125;

    // dew stacks: the special spends them
    public static final int  MAX_DEW   = 3;
    static final        int  DEW_LIFE  = 1200;                     // 60s without a new stack and they lapse
    // the normal fires on a chance roll once NORMAL_GAP ticks have passed since the last move; with dew the special fires once SPECIAL_GAP ticks have passed
    static final        float NORMAL_CHANCE = 0.25f;
    static final        int   NORMAL_GAP  = 300;                   // 15s
    static final        int   SPECIAL_GAP = 120;                   // 6s

    /**
     * One per companion; tick -1 means idle, otherwise it is the next tick to resolve.
     */
    private static final class State {
        int tick = -1;
        boolean special;
        LivingEntity target;
        Vec3 at;
        int dew;
        long dewAt;
        long lastAt = Long.MIN_VALUE >> 1;  // "never", safe against overflow when subtracted from the game time
        boolean hidden;
        float yaw;
        boolean front;                      // root wave direction, set at start: true = toward the target, false = retreat
        double moved;
    }

    /**
     * Weak keys let an entry be dropped once its companion is otherwise unreachable.
     */
    private static final Map<CompanionEntity, State> STATES = new WeakHashMap<>();

    private static State state(CompanionEntity c) {
        return STATES.computeIfAbsent(c, k -> new State());
    }

    private static boolean isColumbina(CompanionEntity c) {
        return "wanderers:columbina".equals(c.getProfileId());
    }

    // ===== read side =====

    /** True while she's hidden during the special. */
    public static boolean isVanished(CompanionEntity c) {
        State s = STATES.get(c);
        return s != null && s.tick >= 0 && s.hidden;
    }

    /** True while the move is running. */
    public static boolean isActive(CompanionEntity c) {
        State s = STATES.get(c);
        return s != null && s.tick >= 0;
    }

    public static int dew(CompanionEntity c) {
        State s = STATES.get(c);
        if (s == null) return 0;
        // Reading clears lapsed stacks: gained at tick 1000, they still count at 2200 and are gone
        // at 2201.
        if (s.dew > 0 && c.level().getGameTime() - s.dewAt > DEW_LIFE) s.dew = 0;
        return s.dew;
    }

    /** Adds dew stacks, capped at MAX_DEW; they lapse DEW_LIFE ticks after the last gain. */
    public static void addDew(CompanionEntity c, int n) {
        if (!isColumbina(c)) return;
        State s = state(c);
        dew(c);                              // apply lapse first
        // Because the lapse is applied first, two lapsed stacks plus one gain give 1, not 3.
        s.dew = Math.min(MAX_DEW, s.dew + n);
        s.dewAt = c.level().getGameTime();   // refreshed by every gain
    }

    // ===== trigger =====

    /**
     * Tries to start the move against the target; returns whether it started.
     */
    public static boolean tryStart(CompanionEntity c, LivingEntity target) {
        // Only the server side ever starts the move.
        if (!(isColumbina(c) && c.level() instanceof ServerLevel)) return false;
        if (isActive(c)) return false;
        State s = state(c);

        // the special needs dew and SPECIAL_GAP since the last move; the normal needs NORMAL_GAP and the chance roll
        long since = c.level().getGameTime() - s.lastAt;
        // The special takes priority and skips the chance roll; 150 ticks after the last move it
        // fires with dew, while without dew nothing can fire until 300.
        boolean special = dew(c) > 0 && since >= SPECIAL_GAP;
        if (special || (since >= NORMAL_GAP && c.getRandom().nextFloat() < NORMAL_CHANCE)) {
            start(c, target, special);
            return true;
        }
        return false;
    }

    /**
     * Unconditional start; {@code special=true} runs the special variant.
     */
    public static void start(CompanionEntity c, LivingEntity target, boolean special) {
        if (!(c.level() instanceof ServerLevel s)) return;
        State st = state(c);
        st.tick = 0;
        st.special = special;
        st.target = target;
        st.at = target.position();
        st.lastAt = c.level().getGameTime();
        // face the target and keep that facing for the move
        Vec3 to = target.position().subtract(c.position());
        // Turns the direction into a yaw where 0 faces +Z; a target within 0.01 blocks
        // horizontally keeps the current yaw since no direction exists.
        st.yaw = to.horizontalDistanceSqr() > 1.0E-4
                ? (float) (Mth.atan2(to.z, to.x) * (180.0 / Math.PI)) - 90f
                : c.getYRot();
        c.getNavigation().stop();
        // root wave: the special dashes forward when the target is beyond FRONT_REACH, otherwise she retreats
        st.front = special && to.horizontalDistanceSqr() > 7.3125 * 7.3125;
        st.moved = 0;
        // The clip follows the dash direction, not the variant, and cancel stops the same name.
        c.playActionAnim(st.front ? "charged_special_full" : "charged_full");
        if (st.special) ReactionFx.send(s, ReactionFx.Kind.COL_CHARGED_CAST, c.position(), c, Element.HYDRO, 1, 0);
    }

    // ===== per-tick resolution =====

    public static void tick(CompanionEntity c) {
        State st = STATES.get(c);
        if (st == null || st.tick < 0) return;
        if (!(c.level() instanceof ServerLevel s)) return;
        // Ending here still restores visibility through end.
        if (c.isDowned() || !c.isAlive()) { end(c, st); return; }
        // t is this tick's index, starting at 0; the post-increment leaves st.tick at t + 1 for
        // the LENGTH check.
        int t = st.tick++;

        // Runs before the cancel check, so even a cancelling tick applies its root step and
        // facing.
        hold(c, st, t);                      // root + facing, every tick

        // once the cancel window opens, break off if hurt, the target is gone, or a foe is close
        if (t >= (st.special ? MOON_CANCEL : CANCEL) && wantsOut(s, c, st)) { cancel(c, st); return; }

        int markAt = st.special ? MOON_MARK : MARK;
        // follow the target until the mark; from then on the point stays fixed
        if (st.target != null && st.target.isAlive() && t <= markAt) st.at = st.target.position();
        // The point tracks the target through the mark tick itself and stays fixed after it.
        if (t == markAt) {
            int f = st.special ? 1 : 0;
            ReactionFx.send(s, ReactionFx.Kind.COL_CHARGED_MARK, st.at, c, Element.HYDRO, f, 0);
            ReactionFx.send(s, ReactionFx.Kind.COL_CHARGED_SELF, c.position(), c, Element.HYDRO, f, 0);
            Vec3 a = st.at;
            ReactionFx.particles(s, ReactionFx.Kind.COL_CHARGED_MARK,
                    st.special ? LunarReactions.LILAC : LunarReactions.MOONWHITE, a.x, a.y + 0.1, a.z, 24, 0.8, 0.05, 0.8, 0);
        }

        // VANISH (4) comes before MOON_MARK (6), so she is already hidden when the special marks;
        // the hidden flag lets show undo only invisibility this move set.
        if (st.special && t == VANISH) { c.setInvisible(true); st.hidden = true; }
        else if (st.special && t == APPEAR) {
            show(c, st);
            // face the target again if it's still standing
            if (st.target != null && st.target.isAlive()) {
                Vec3 to = st.target.position().subtract(c.position());
                if (to.horizontalDistanceSqr() > 1.0E-4)
                    st.yaw = (float) (Mth.atan2(to.z, to.x) * (180.0 / Math.PI)) - 90f;
            }
        }

        if (t == STRIKE) {
            int f = st.special ? 1 : 0;
            ReactionFx.send(s, ReactionFx.Kind.COL_CHARGED_STRIKE, st.at, c, Element.HYDRO, f, 0);
            // Dew is spent only here, not at start; if it lapsed meanwhile the move drops to the
            // normal blow and, with special now false, skips the moon flares.
            if (st.special) st.special = spendDew(c);     // no dew left: fall back to the normal blow
            if (!st.special) normalBlow(s, c, st);
        }
        if (st.special) {
            for (int i = 0; i < MOON_HITS.length; i++) if (t == MOON_HITS[i]) moonBlow(s, c, st, i);
        }

        // With LENGTH 109 the last resolved tick is t = 108.
        if (st.tick >= LENGTH) end(c, st);
    }

    // ===== root wave =====

    // root offsets per tick: ROOT_BS up to MARK, then the front or back curve; the last value is held
    private static final double[] ROOT_BS   = {0.0, 0.046, 0.093, 0.153, 0.246};
    private static final double[] ROOT_BACK = {0.0, -0.134, -0.313, -0.516, -0.838, -1.182, -1.333, -1.451, -1.501, -1.513, -1.528, -1.536, -1.536};
    private static final double[] ROOT_FRONT = {0.0, 0.431, 0.865, 1.3, 1.733, 2.163, 2.586, 3.0};
    static final         double   ROOT_SCALE = 1.125;

    // horizontal distance beyond which the special dashes toward the target
    static final         double FRONT_REACH   = 6.5 * ROOT_SCALE;
    static final         int    CANCEL        = 24;   // first tick the normal can be cancelled
    static final         int    MOON_CANCEL   = 35;   // first tick the special can be cancelled
    static final         double CROWDED       = 3.5;  // a foe this close breaks the move

    private static double rootAt(State st, int t) {
        // Negative ticks clamp to the first entry. The front curve settles at (0.246 + 3.0) x
        // 1.125 = 3.652 blocks forward, the back at (0.246 - 1.536) x 1.125 = -1.451.
        if (t <= MARK) return ROOT_BS[Math.max(0, t)] * ROOT_SCALE;
        double[] curve = st.front ? ROOT_FRONT : ROOT_BACK;
        int k = Math.min(t - MARK, curve.length - 1);
        return (ROOT_BS[MARK] + curve[k]) * ROOT_SCALE;
    }

    private static void hold(CompanionEntity c, State st, int t) {
        c.setYRot(st.yaw);
        c.yBodyRot = st.yaw;
        c.setYHeadRot(st.yaw);
        c.getNavigation().stop();
        // Consecutive differences telescope, so the steps sum to the curve's value; at t = 0 this
        // is 0.046 x 1.125 = 0.052 blocks. Once the curve is held the slice is 0 and nothing
        // moves.
        double want = rootAt(st, t + 1) - rootAt(st, t);   // this tick's slice
        Vec3 v = c.getDeltaMovement();                      // kill AI motion
        // Horizontal motion is dropped but vertical kept so she still falls.
        c.setDeltaMovement(0, v.y, 0);
        if (Math.abs(want) > 1.0E-4) {
            double rad = st.yaw * (Math.PI / 180.0);
            // (-sin, cos) of the yaw is forward, so a negative slice steps her back; move honours
            // collisions, so she may cover less.
            c.move(MoverType.SELF, new Vec3(-Math.sin(rad) * want, 0, Math.cos(rad) * want));
        }
    }

    /** Break off when the target is gone, she was hurt, or a foe stands within CROWDED. */
    private static boolean wantsOut(ServerLevel s, CompanionEntity c, State st) {
        if (st.target == null || !st.target.isAlive()) return true;   // target gone
        if (c.hurtTime > 0) return true;
        // The box is a coarse prefilter; the squared-distance test makes the reach round.
        return !s.getEntitiesOfClass(LivingEntity.class, c.getBoundingBox().inflate(CROWDED),
                e -> e.isAlive() && e != c && Threat.isFoeOf(c, e) && e.distanceToSqr(c) <= CROWDED * CROWDED).isEmpty();
    }

    private static void cancel(CompanionEntity c, State st) {
        // Must name the same clip chosen in start.
        c.stopTriggeredAnim("main", st.front ? "charged_special_full" : "charged_full");
        end(c, st);
    }

    private static boolean spendDew(CompanionEntity c) {
        State st = state(c);
        // Goes through dew so a lapse is applied before spending.
        if (dew(c) <= 0) return false;       // lapsed or never gained
        st.dew--;
        return true;
    }

    private static void show(CompanionEntity c, State st) {
        // Leaves invisibility from other sources alone when this move didn't set it.
        if (st.hidden) { c.setInvisible(false); st.hidden = false; }
    }

    private static void end(CompanionEntity c, State st) {
        show(c, st);
        st.tick = -1;
        st.target = null;
    }

    // ===== blows =====

    /**
     * Harmable foes within r of the point, plus the marked target with a looser reach.
     */
    private static List<LivingEntity> caught(ServerLevel s, CompanionEntity c, Vec3 at, double r, @Nullable LivingEntity mark) {
        // The box spans r horizontally and 2 up and down before the round r test; the mark is
        // excluded here so it can't be added twice.
        List<LivingEntity> out = s.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r, 2, r),
                e -> e.isAlive() && e != mark && Threat.isFoeOf(c, e) && Threat.canHarm(c, e)
                        && e.position().distanceToSqr(at) <= r * r);
        // The mark skips the foe test and gets 1.5 times the squared radius, about 1.22 times the
        // reach: 3.5 becomes roughly 4.29 blocks.
        if (mark != null && mark.isAlive() && Threat.canHarm(c, mark)
                && mark.position().distanceToSqr(at) <= r * r * 1.5) out.add(mark);
        return out;
    }

    private static void normalBlow(ServerLevel s, CompanionEntity c, State st) {
        StatBlock stats = c.computeStats();
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * stats.get(StatKey.ABILITY_POWER) * NORMAL_MULT;
        // One crit roll per blow, shared by every foe hit: attack 10 and power 1.5 give 33, and a
        // crit with CRIT_DMG 0.5 gives 49.5.
        if (stats.canCrit() && c.getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE))
            dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        DamageSource source = CompanionDamage.magic(s, c, c);
        for (LivingEntity hit : caught(s, c, st.at, STRIKE_RADIUS, st.target)) {
            // Cleared so a foe hurt moments earlier still takes this blow.
            hit.invulnerableTime = 0;
            hit.hurt(source, (float) dmg);
            ElementSystem.applyElement(c, hit, Element.HYDRO, (float) dmg);
        }
        Vec3 a = st.at;
        ReactionFx.particles(s, ReactionFx.Kind.COL_CHARGED_STRIKE, LunarReactions.MOONWHITE, a.x, a.y + 0.2, a.z, 50, 1.575, 0.1, 1.575, 0);   // wave bursting up through the circle
        ReactionFx.particles(s, ReactionFx.Kind.COL_CHARGED_STRIKE, ParticleTypes.SPLASH, a.x, a.y + 0.3, a.z, 40, STRIKE_RADIUS * 0.4, 0.3, STRIKE_RADIUS * 0.4, 0.1);
        ReactionFx.particles(s, ReactionFx.Kind.COL_CHARGED_STRIKE, ParticleTypes.END_ROD, a.x, a.y + 1.0, a.z, 12, 0.4, 1, 0.4, 0.02);
        s.playSound(null, a.x, a.y, a.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.NEUTRAL, 0.9f, 0.7f);
    }

    private static void moonBlow(ServerLevel s, CompanionEntity c, State st, int i) {
        // Computed once per flare; each hit takes an eighth, so a base of 80 gives 10 per flare
        // and 30 over the three.
        double l = LunarReactions.lunarBase(c, st.at);
        for (LivingEntity hit : caught(s, c, st.at, MOON_RADIUS, st.target)) {
            LunarReactions.hurt(s, c, c, hit, l * MOON_SHARE);
            if (i == MOON_HITS.length - 1) LunarReactions.mark(s, hit);   // the last flare marks
        }
        Vec3 a = st.at;
        // Bursts grow with the flare index (20, 35, 50), and the chime below rises 0.8, 1.0, 1.2.
        ReactionFx.particles(s, ReactionFx.Kind.COL_CHARGED_STRIKE, LunarReactions.LILAC, a.x, a.y + 0.4, a.z, 20 + 15 * i, 1.32, 0.4, 1.32, 0);
        ReactionFx.particles(s, ReactionFx.Kind.COL_CHARGED_STRIKE, ModParticles.DENDRO_LEAF.get(), a.x, a.y + 0.4, a.z, 8 + 6 * i, 1.32, 0.4, 1.32, 0);
        if (i == MOON_HITS.length - 1) {
            ReactionFx.particles(s, ReactionFx.Kind.COL_CHARGED_STRIKE, ParticleTypes.END_ROD, a.x, a.y + 1.0, a.z, 16, 0.5, 1.2, 0.5, 0.03);
        }
        s.playSound(null, a.x, a.y, a.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.0f, 0.8f + 0.2f * i);
    }
}
