package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.combat.CompanionDamage;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.ElementSystem;
import com.lanvetix.wanderers.companion.combat.HitStun;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.network.RaidenFxPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Raiden Shogun's kit: the naginata chain, the Eye of Stormy Judgment and its coordinated
 * strikes, Resolve gathered from her party's ultimates, Musou Shinsetsu and the Musou Isshin
 * state it opens, the puppet form, the parry and counter, the blink dodge, the rush and the
 * thrown blade.
 *
 * <p>What clients must see (the Musou state, the puppet, the skill clip, the lens look) is read
 * from the synced clip stamps, so both sides answer alike. Everything else lives in a state
 * kept on the server only.
 */
public final class RaidenKit {

    private RaidenKit() {}

    /** True for any companion on the Raiden Shogun profile. */
    public static boolean isHer(CompanionEntity c) {
        // Matches any namespace whose profile id ends in ":raiden_shogun".
        return c.getProfileId().endsWith(":raiden_shogun");
    }

   // the Eye of Stormy Judgment
    /** Her skill clip; the eye opens at {@link #EYE_AT}, and she is held until it does. */
    static final int SKILL_CLIP = 30, EYE_AT = 12;
    static final int SKILL_COOLDOWN = 200;
    /** How long the eye stays open, and the gap between its coordinated strikes. */
    static final int EYE_TICKS = 500, EYE_GAP = 18;
    /** The eye strikes foes this close to her, in a burst of this radius. */
    static final double EYE_RANGE = 24.0, EYE_BURST = 2.5;

   // Musou Shinsetsu and the Musou Isshin state
    /** 900 ticks of cooldown is a cost of 90 energy. */
    static final int ULT_COOLDOWN = 900;
    /** She is held (intangible) for the cast; the slash lands at ULT_SLASH. */
    static final int ULT_HOLD = 40, ULT_SLASH = 28;
    /** Musou Isshin lasts from the slash to this many ticks after the cast. */
    static final int MUSOU_END = ULT_SLASH + 140;
    static final double ULT_RADIUS = 6.0;
    /** Resolve: a fifth of each partner's ultimate cost, up to 60. */
    static final float RESOLVE_MAX = 60F, RESOLVE_SHARE = 0.2F;
    static final double PARTY_RANGE = 32.0;

   // the puppet
    static final int PUPPET_COOLDOWN = 1200;
    /** The transform clip, then the puppet, then the weakness it leaves her in. */
    static final int TRANSFORM_TICKS = 50, PUPPET_TICKS = 400, WEAK_TICKS = 160;
    static final double WEAK_PENALTY = -0.2;
    /** The puppet's ultimate: two bursts, each landing a little after its clip starts. */
    static final int PUPPET_ULT_TICKS = 70, BURST2_AT = 30, BURST1_HIT = 22, BURST2_HIT = 52;
    static final int PUPPET_ULT_COOLDOWN = 700;

   // parry, blink, rush, blade
    static final float GUARD_CHANCE = 0.35F;
    static final int GUARD_TICKS = 20, COUNTER_AT = 10, GUARD_COOLDOWN = 100;
    static final double GUARD_RANGE = 4.0;
    /** Gone from BLINK_OUT_AT until BLINK_IN_AT; a blink-strike lands at BLINK_HIT. */
    static final int BLINK_TICKS = 14, BLINK_OUT_AT = 2, BLINK_IN_AT = 6, BLINK_HIT = 9;
    static final int BLINK_COOLDOWN = 40;
    static final double BLINK_DISTANCE = 4.0;
    static final int RUSH_TICKS = 12, RUSH_OUT_AT = 3, RUSH_IN_AT = 8, RUSH_HIT = 9, RUSH_COOLDOWN = 140;
    static final double RUSH_MIN = 6.0, RUSH_MAX = 14.0;
    static final int BLADE_TICKS = 22, BLADE_RELEASE = 8, BLADE_LAND = 14, BLADE_COOLDOWN = 160;
    static final double BLADE_RANGE = 16.0;
    /** A chain not continued within this many ticks starts again from its first cut. */
    static final int CHAIN_GAP = 50;

    /** One chain of cuts: clip names, hit frames, clip lengths and damage per hit. */
    private record Chain(String[] clips, int[][] frames, int[] lengths, double[] mult) {}

    private static final Chain NAGINATA = new Chain(
            new String[] {"naginata1", "naginata2", "naginata3", "naginata4", "naginata5", "naginata_charged"},
            new int[][] {{5}, {5, 11}, {6}, {4, 9, 14}, {8}, {7, 14}},
            new int[] {14, 18, 14, 22, 18, 24},
            new double[] {0.9, 0.5, 1.1, 0.4, 1.4, 0.9});
    private static final Chain MUSOU = new Chain(
            new String[] {"musou_attack1", "musou_attack2", "musou_attack3", "musou_attack4", "musou_attack5", "musou_charged"},
            new int[][] {{4}, {4, 9}, {5}, {4, 8, 12}, {7}, {12, 16}},
            new int[] {12, 16, 12, 18, 16, 22},
            new double[] {1.2, 0.7, 1.4, 0.55, 1.8, 1.3});
    private static final Chain PUPPET = new Chain(
            new String[] {"puppet_laido", "puppet_multi", "puppet_slam", "puppet_cage", "puppet_swap", "puppet_blade_wave"},
            new int[][] {{10}, {6, 10, 14, 18}, {14}, {12}, {8}, {10}},
            new int[] {22, 26, 24, 24, 18, 22},
            new double[] {2.2, 0.7, 2.6, 1.2, 1.6, 1.8});
    /** The musou charged cut: she vanishes in a flash and returns behind her foe. */
    static final int CHARGE_OUT_AT = 2, CHARGE_IN_AT = 10;

    enum Move { NONE, BLINK, RUSH, BLADE, PUPPET_ULT }

    static final class State {
        int skillCd, skillT = -1, eyeTicks, eyeGap;
        float resolve, shownResolve = -1F, spentResolve;
        int ultT = -1;
        int puppetCd, puppetUltCd;
        boolean wasPuppet;
        // the chain
        int step, lastSwing = -1000;
        Chain chain = NAGINATA;
        int swingStep, swingAt = -1000;
        @Nullable LivingEntity swingFoe;
        int chargeT = -1;
        // one-off moves
        Move move = Move.NONE;
        int t;
        @Nullable Entity moveFoe;
        Vec3 moveTo = Vec3.ZERO;
        String moveClip = "";
        int guardT = -1, guardCd, rushCd, bladeCd;
        @Nullable LivingEntity guardFoe;
        int energyGate;
    }

    /**
     * Server-side state, weakly keyed on the companion. The queries use STATES.get, so asking
     * about a companion never makes state for her.
     */
    private static final Map<CompanionEntity, State> STATES = new WeakHashMap<>();

    private static final boolean TRACE = DevHooks.tracing();

    private static State state(CompanionEntity c) {
        return STATES.computeIfAbsent(c, k -> new State());
    }

    // ── the synced windows (both sides) ────────────────────────────────────

    /** Ticks since a stamp, or -1 for no stamp (or one ahead of the clock). */
    private static int since(CompanionEntity c, int stamp) {
        // The sentinel is tested first: the clock minus Integer.MIN_VALUE would overflow.
        if (stamp == Integer.MIN_VALUE) return -1;
        int d = c.animClock() - stamp;
        return d < 0 ? -1 : d;
    }

    /** The skill clip is playing: her sword is put away for it. */
    public static boolean isSkillPlaying(CompanionEntity c) {
        int d = since(c, c.getSkillAnimTick());
        return isHer(c) && d >= 0 && d < SKILL_CLIP;
    }

    /** The melee goal waits for the whole skill clip, not only the held part of it. */
    public static boolean isSkillClipRunning(CompanionEntity c) {
        return isSkillPlaying(c);
    }

    /** The transform clip, from the transformation stamp. */
    public static boolean isTransforming(CompanionEntity c) {
        int d = since(c, c.getTransformAnimTick());
        return isHer(c) && d >= 0 && d < TRANSFORM_TICKS;
    }

    /** The puppet stands in her place from the end of the transform for its whole span. */
    public static boolean isPuppet(CompanionEntity c) {
        int d = since(c, c.getTransformAnimTick());
        return isHer(c) && d >= TRANSFORM_TICKS && d < TRANSFORM_TICKS + PUPPET_TICKS;
    }

    /** Musou Isshin: from the slash of her ultimate to its end, never as the puppet. */
    public static boolean isMusou(CompanionEntity c) {
        return isHer(c) && !isPuppet(c) && c.isUltimateWithin(MUSOU_END) && !c.isUltimateWithin(ULT_SLASH);
    }

    /** During the ultimate's cast she looks into the lens, as her cut-in does. */
    public static boolean isWatchingLens(CompanionEntity c) {
        return isHer(c) && !isPuppet(c) && c.isUltimateWithin(ULT_SLASH);
    }

    /** How freely her head follows what she looks at: 1 free, 0 held still. */
    public static float headFreedom(CompanionEntity c) {
        if (!isHer(c)) return 1F;
        // The casts hold her head to the clip; the puppet moves stiffly.
        if (isWatchingLens(c) || isSkillPlaying(c) || isTransforming(c)) return 0F;
        return isPuppet(c) ? 0.3F : 1F;
    }

    /** After the puppet she is spent for a while: her damage is lowered by a fifth. */
    public static double attackPenalty(CompanionEntity c) {
        int d = since(c, c.getTransformAnimTick());
        int from = TRANSFORM_TICKS + PUPPET_TICKS;
        return isHer(c) && d >= from && d < from + WEAK_TICKS ? WEAK_PENALTY : 0.0;
    }

    // ── the server's states ────────────────────────────────────────────────

    /** Held by the skill cast until the eye opens. */
    public static boolean isCastingSkill(CompanionEntity c) {
        State s = STATES.get(c);
        return s != null && s.skillT >= 0 && s.skillT < EYE_AT;
    }

    public static boolean isGuarding(CompanionEntity c) {
        State s = STATES.get(c);
        return s != null && s.guardT >= 0;
    }

    public static boolean isBlinking(CompanionEntity c) {
        return moving(c, Move.BLINK);
    }

    /** Between the flash out and the flash in of a blink nothing can reach her. */
    public static boolean isBlinkGone(CompanionEntity c) {
        State s = STATES.get(c);
        return s != null && s.move == Move.BLINK && s.t >= BLINK_OUT_AT && s.t < BLINK_IN_AT;
    }

    public static boolean isRushing(CompanionEntity c) {
        return moving(c, Move.RUSH);
    }

    public static boolean isRushGone(CompanionEntity c) {
        State s = STATES.get(c);
        return s != null && s.move == Move.RUSH && s.t >= RUSH_OUT_AT && s.t < RUSH_IN_AT;
    }

    public static boolean isBlading(CompanionEntity c) {
        return moving(c, Move.BLADE);
    }

    public static boolean isPuppetUlt(CompanionEntity c) {
        return moving(c, Move.PUPPET_ULT);
    }

    /** The musou charged cut takes her out of the world until she returns behind her foe. */
    public static boolean isVanishedInCharge(CompanionEntity c) {
        State s = STATES.get(c);
        return s != null && s.chargeT >= CHARGE_OUT_AT && s.chargeT < CHARGE_IN_AT;
    }

    private static boolean moving(CompanionEntity c, Move m) {
        State s = STATES.get(c);
        return s != null && s.move == m;
    }

    /** The puppet fights through the melee goal, except while it casts its ultimate. */
    public static boolean fightsAsPuppet(CompanionEntity c) {
        return isPuppet(c) && !isPuppetUlt(c);
    }

    /** The puppet's long arms reach further than her naginata. */
    public static double puppetReach(CompanionEntity c, LivingEntity t) {
        return 4.0 + t.getBbWidth() * 0.5;
    }

    /** Her kit always carries Musou Shinsetsu. */
    public static boolean hasUltimate(CompanionEntity c) {
        return isHer(c);
    }

    /** Development hook: clear her cooldowns. */
    public static void devReady(CompanionEntity c) {
        if (!isHer(c)) return;
        State s = state(c);
        s.skillCd = 0;
        s.puppetCd = 0;
        s.puppetUltCd = 0;
        s.guardCd = 0;
        s.rushCd = 0;
        s.bladeCd = 0;
    }

    /** Turn her to her target at once, body and head. */
    public static void faceTarget(CompanionEntity c) {
        LivingEntity t = c.getTarget();
        if (t != null) face(c, t);
    }

    private static void face(CompanionEntity c, Entity foe) {
        Vec3 d = foe.position().subtract(c.position());
        if (d.horizontalDistanceSqr() < 1.0e-4) return;
        float yaw = (float) (Mth.atan2(d.z, d.x) * (180.0 / Math.PI)) - 90.0F;
        c.setYRot(yaw);
        c.yBodyRot = yaw;
        c.yHeadRot = yaw;
    }

    // ── the eye ────────────────────────────────────────────────────────────

    public static boolean skillReady(CompanionEntity c) {
        State s = STATES.get(c);
        return isHer(c) && !isPuppet(c) && !isTransforming(c) && (s == null || s.skillCd <= 0 && s.skillT < 0);
    }

    /** She casts the eye when none is open, or when the open one is about to close. */
    public static boolean wantsEye(CompanionEntity c) {
        State s = STATES.get(c);
        return s == null || s.eyeTicks < 60;
    }

    public static void castSkill(CompanionEntity c) {
        if (!(c.level() instanceof ServerLevel) || !skillReady(c)) return;
        State s = state(c);
        s.skillCd = SKILL_COOLDOWN;
        // playActionAnim stamps the clip and hands back to startSkillStep.
        c.playActionAnim("skill");
        RaidenFxPayload.send(c, RaidenFxPayload.SKILL_CAST, c.position(), c.getYRot(), 1F, 0);
    }

    /** The skill clip has started: count it toward the eye. */
    public static void startSkillStep(CompanionEntity c) {
        state(c).skillT = 0;
    }

    private static void openEye(CompanionEntity c, State s, ServerLevel server) {
        s.eyeTicks = EYE_TICKS;
        s.eyeGap = 0;
        c.setRingEyeOpen(true);
        // The eye opens with a strike on her target, or around her without one.
        LivingEntity t = c.getTarget();
        Vec3 at = t != null && t.isAlive() ? t.position() : c.position();
        eyeBurst(c, server, at, 1.4);
    }

    /** One eye strike: electro damage to every foe in a small burst at {@code at}. */
    private static void eyeBurst(CompanionEntity c, ServerLevel server, Vec3 at, double mult) {
        double dmg = c.computeStats().get(StatKey.ATTACK_DAMAGE) * mult;
        RaidenFxPayload.send(c, RaidenFxPayload.EYE_STRIKE, at, c.getYRot(), (float) EYE_BURST, 0);
        for (LivingEntity foe : foesNear(c, at, EYE_BURST)) {
            foe.invulnerableTime = 0;
            if (foe.hurt(CompanionDamage.magic(server, c, c), (float) dmg)) {
                ElementSystem.applyElement(c, foe, Element.ELECTRO, (float) dmg);
            }
        }
    }

    /** While the eye is open, it strikes the foes her party is fighting, one every {@link #EYE_GAP}. */
    private static void tickEye(CompanionEntity c, State s, ServerLevel server) {
        if (s.eyeTicks <= 0) return;
        // The ring eye closes on the tick the count runs out.
        if (--s.eyeTicks == 0) {
            c.setRingEyeOpen(false);
            return;
        }
        if (--s.eyeGap > 0) return;
        LivingEntity foe = partyFoe(c);
        if (foe == null) return;
        s.eyeGap = EYE_GAP;
        eyeBurst(c, server, foe.position(), 0.75);
    }

    /** A living foe within the eye's range that she or an ally is fighting, or null. */
    @Nullable
    private static LivingEntity partyFoe(CompanionEntity c) {
        List<LivingEntity> fighting = new ArrayList<>();
        fighting.add(c.getTarget());
        for (LivingEntity ally : c.fightingAllies()) {
            // Companions name their target; the owner what they last struck.
            fighting.add(ally instanceof CompanionEntity o ? o.getTarget()
                    : ally instanceof Player p ? p.getLastHurtMob() : null);
        }
        for (LivingEntity f : fighting) if (inEyeRange(c, f)) return f;
        return null;
    }

    private static boolean inEyeRange(CompanionEntity c, @Nullable LivingEntity f) {
        return f != null && f.isAlive() && f.distanceToSqr(c) <= EYE_RANGE * EYE_RANGE && Threat.isFoeOf(c, f);
    }

    /**
     * Any companion's skill or ultimate: a partner's ultimate gives every Raiden of the party
     * Resolve, and a partner's skill, under an open eye, draws an eye strike on its target.
     */
    public static void onPartyCast(CompanionEntity caster, boolean ultimate) {
        if (!(caster.level() instanceof ServerLevel server) || caster.getOwnerUUID() == null) return;
        for (CompanionEntity her : server.getEntitiesOfClass(CompanionEntity.class,
                caster.getBoundingBox().inflate(PARTY_RANGE),
                r -> r != caster && isHer(r) && caster.getOwnerUUID().equals(r.getOwnerUUID()))) {
            State s = state(her);
            if (ultimate) {
                // Read before the caster spends: the cost of the ultimate now being paid, e.g.
                // 70 energy gives 14 Resolve.
                s.resolve = Math.min(RESOLVE_MAX, s.resolve + caster.ultimateEnergy().cost() * RESOLVE_SHARE);
            } else if (s.eyeTicks > 0 && inEyeRange(her, caster.getTarget())) {
                eyeBurst(her, server, caster.getTarget().position(), 0.75);
            }
        }
    }

    // ── the ultimate ───────────────────────────────────────────────────────

    public static boolean ultimateReady(CompanionEntity c) {
        State s = STATES.get(c);
        return hasUltimate(c) && c.ultimateEnergy().ready() && !isMusou(c) && !isTransforming(c)
                && (s == null || s.ultT < 0 && s.move != Move.PUPPET_ULT && (!isPuppet(c) || s.puppetUltCd <= 0));
    }

    /** She spends it as the puppet at once; herself, on a crowd, a strong foe, full Resolve or in danger. */
    public static boolean wantsUltimate(CompanionEntity c) {
        LivingEntity t = c.getTarget();
        if (t == null || !t.isAlive() || !ultimateReady(c)) return false;
        if (isPuppet(c)) return c.distanceTo(t) < 6.0F;
        State s = STATES.get(c);
        return s != null && s.resolve >= RESOLVE_MAX * 0.5F
                || foesNear(c, c.position(), 8.0).size() >= 2
                || t.getMaxHealth() >= 40.0F
                || c.getHealth() < c.getMaxHealth() * 0.5F;
    }

    public static void castUltimate(CompanionEntity c) {
        if (!(c.level() instanceof ServerLevel) || !ultimateReady(c)) return;
        State s = state(c);
        if (isPuppet(c)) {
            castPuppetUlt(c, s);
            return;
        }
        // The whole Resolve goes into this Musou.
        s.spentResolve = s.resolve;
        s.resolve = 0F;
        s.ultT = 0;
        s.step = 0;
        c.startRaidenUltimate(ULT_COOLDOWN, ULT_HOLD);
        RaidenFxPayload.send(c, RaidenFxPayload.ULT_CAST, c.position(), c.getYRot(), 1F, (int) s.spentResolve);
        if (TRACE) Wanderers.LOGGER.info("[raiden] musou with {} resolve", s.spentResolve);
    }

    /** The slash: every foe around her, scaled by the Resolve spent on it. */
    private static void ultSlash(CompanionEntity c, State s, ServerLevel server) {
        var stats = c.computeStats();
        // Example: attack 10 with 30 Resolve gives 10 × (4 + 1.2) = 52 before a crit.
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * (4.0 + 0.04 * s.spentResolve);
        boolean crit = stats.canCrit() && c.getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        RaidenFxPayload.send(c, RaidenFxPayload.MUSOU_CUT, c.position(), c.getYRot(), (float) ULT_RADIUS, 9);
        server.playSound(null, c.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 0.8F, 1.2F);
        for (LivingEntity foe : foesNear(c, c.position(), ULT_RADIUS)) {
            foe.invulnerableTime = 0;
            c.strike(server, foe, (float) dmg, crit);
            ElementSystem.applyElement(c, foe, Element.ELECTRO, (float) dmg);
        }
    }

    // ── the puppet ─────────────────────────────────────────────────────────

    /** In a hard fight, when the puppet is ready: a crowd, a strong foe, or her own health low. */
    public static boolean wantsPuppet(CompanionEntity c) {
        State s = STATES.get(c);
        LivingEntity t = c.getTarget();
        if (t == null || !t.isAlive() || c.distanceTo(t) > 16.0F || (s != null && s.puppetCd > 0)) return false;
        if (isPuppet(c) || isMusou(c) || isTransforming(c) || c.isCasting()) return false;
        return foesNear(c, c.position(), 10.0).size() >= 3 || t.getMaxHealth() >= 60.0F
                || c.getHealth() < c.getMaxHealth() * 0.4F;
    }

    public static void castPuppet(CompanionEntity c) {
        if (!(c.level() instanceof ServerLevel) || isTransforming(c) || isPuppet(c)) return;
        State s = state(c);
        s.puppetCd = PUPPET_COOLDOWN;
        s.step = 0;
        // playActionAnim stamps the transformation (the windows above read it); the clip on her
        // rig is "transform", triggered after it so it is the one that plays.
        c.playActionAnim("transformation");
        c.triggerAnim(CompanionEntity.ACTION_CONTROLLER, "transform");
        RaidenFxPayload.send(c, RaidenFxPayload.PUPPET_SWAP, c.position(), c.getYRot(), 1F, 0);
        CompanionSounds.speak(c, "transform");
    }

    private static void castPuppetUlt(CompanionEntity c, State s) {
        begin(c, s, Move.PUPPET_ULT, "puppet_burst1", c.getTarget());
        s.puppetUltCd = PUPPET_ULT_COOLDOWN;
        c.ultimateEnergy().spend(ULT_COOLDOWN);
        RaidenFxPayload.send(c, RaidenFxPayload.PUPPET_ULT, c.position(), c.getYRot(), 1F, 0);
        CompanionSounds.speak(c, "ultimate");
    }

    /** A puppet burst: a wide blast around the puppet. */
    private static void puppetBurst(CompanionEntity c, ServerLevel server, int which) {
        double dmg = c.computeStats().get(StatKey.ATTACK_DAMAGE) * (which == 1 ? 2.5 : 3.5);
        double r = which == 1 ? 5.0 : 7.0;
        RaidenFxPayload.send(c, RaidenFxPayload.PUPPET_BLAST, c.position(), c.getYRot(), (float) r, which);
        for (LivingEntity foe : foesNear(c, c.position(), r)) {
            foe.invulnerableTime = 0;
            c.strike(server, foe, (float) dmg, false);
            ElementSystem.applyElement(c, foe, Element.ELECTRO, (float) dmg);
            if (which == 2) HitStun.stun(foe, 30);
        }
    }

    // ── the parry ──────────────────────────────────────────────────────────

    /**
     * Parries a blow from a foe in front of her: by chance when it comes, and every blow while
     * the guard holds. A parried blow lands nothing; the guard ends in a counter.
     */
    public static boolean tryGuard(CompanionEntity c, DamageSource source, float amount) {
        if (!isHer(c) || c.level().isClientSide() || amount <= 0F || !c.isRecruited()) return false;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (!(source.getEntity() instanceof LivingEntity foe) || foe == c.getOwner()
                || c.distanceTo(foe) > GUARD_RANGE || !inFront(c, foe)) return false;
        State s = state(c);
        if (s.guardT >= 0) {
            // Held: this blow rings off the naginata too.
            c.triggerAnim(CompanionEntity.ACTION_CONTROLLER, "naginata_defend_hit");
            RaidenFxPayload.send(c, RaidenFxPayload.GUARD_HIT, c.position(), c.getYRot(), 1F, 1);
            return true;
        }
        if (s.guardCd > 0 || isPuppet(c) || isMusou(c) || s.move != Move.NONE || s.skillT >= 0
                || c.getRandom().nextFloat() >= GUARD_CHANCE) return false;
        s.guardT = 0;
        s.guardCd = GUARD_COOLDOWN;
        s.guardFoe = foe;
        face(c, foe);
        c.triggerAnim(CompanionEntity.ACTION_CONTROLLER, "naginata_defend");
        RaidenFxPayload.send(c, RaidenFxPayload.GUARD_ON, c.position(), c.getYRot(), 1F, 0);
        if (c.level() instanceof ServerLevel server) {
            server.playSound(null, c.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.NEUTRAL, 0.8F, 1.3F);
        }
        return true;
    }

    private static boolean inFront(CompanionEntity c, Entity e) {
        float yr = c.yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yr), fz = Mth.cos(yr);
        double ex = e.getX() - c.getX(), ez = e.getZ() - c.getZ();
        double el = Math.sqrt(ex * ex + ez * ez);
        // Within about 72° to either side of her facing; a foe on top of her counts as in front.
        return el < 1.0e-4 || (ex * fx + ez * fz) / el >= 0.3;
    }

    private static void counter(CompanionEntity c, State s, ServerLevel server) {
        LivingEntity foe = s.guardFoe;
        c.triggerAnim(CompanionEntity.ACTION_CONTROLLER, "naginata_defend_atk");
        if (foe == null || !foe.isAlive() || c.distanceTo(foe) > GUARD_RANGE + 1.0) return;
        face(c, foe);
        var stats = c.computeStats();
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * 1.6;
        RaidenFxPayload.send(c, foe.getId(), RaidenFxPayload.COUNTER, foe.position(), c.getYRot(), 1F, 0);
        foe.invulnerableTime = 0;
        c.strike(server, foe, (float) dmg, true);
        HitStun.stun(foe, 20);
    }

    // ── the blink ──────────────────────────────────────────────────────────

    public static boolean blinksToDodge(CompanionEntity c) {
        return isHer(c) && c.isRecruited() && !isTransforming(c);
    }

    public static int blinkDodgeCooldown(CompanionEntity c) {
        // Musou quickens her; the puppet is slower.
        return isMusou(c) ? BLINK_COOLDOWN / 2 : isPuppet(c) ? BLINK_COOLDOWN * 2 : BLINK_COOLDOWN;
    }

    /**
     * Blinks aside (or back) from the threat; against a living foe still in reach after the
     * blink she strikes as she returns. False when no landing is clear.
     */
    public static boolean blinkDodge(CompanionEntity c, Entity threat) {
        State s = state(c);
        if (s.move != Move.NONE) return false;
        Vec3 away = c.position().subtract(threat.position());
        away = new Vec3(away.x, 0, away.z);
        if (away.lengthSqr() < 1.0e-4) away = c.getLookAngle().reverse().multiply(1, 0, 1);
        away = away.normalize();
        Vec3 right = new Vec3(-away.z, 0, away.x);
        // Sideways first, in a random order, then straight back.
        boolean rightFirst = c.getRandom().nextBoolean();
        Vec3[] dirs = rightFirst ? new Vec3[] {right, right.reverse(), away} : new Vec3[] {right.reverse(), right, away};
        String[] sides = rightFirst ? new String[] {"r", "l", "b"} : new String[] {"l", "r", "b"};
        for (int i = 0; i < dirs.length; i++) {
            Vec3 to = c.position().add(dirs[i].scale(BLINK_DISTANCE));
            if (!clear(c, to)) continue;
            boolean strike = threat instanceof LivingEntity le && le.isAlive() && Threat.isFoeOf(c, le)
                    && to.distanceTo(le.position()) < 3.5;
            // blink_r / blink_l / blink_b, or the striking blink_ras / blink_las / blink_as.
            String clip = isPuppet(c) ? "puppet_blink"
                    : strike ? "blink_" + ("b".equals(sides[i]) ? "" : sides[i]) + "as" : "blink_" + sides[i];
            begin(c, s, Move.BLINK, clip, strike ? threat : null);
            s.moveTo = to;
            return true;
        }
        return false;
    }

    /** A landing she fits into, over ground, not into fire or lava. */
    private static boolean clear(CompanionEntity c, Vec3 to) {
        AABB box = c.getBoundingBox().move(to.subtract(c.position()));
        if (!c.level().noCollision(c, box)) return false;
        BlockPos below = BlockPos.containing(to.x, to.y - 0.1, to.z);
        // Solid ground within two blocks under the landing.
        for (int i = 0; i < 2; i++) {
            if (c.level().getBlockState(below.below(i)).blocksMotion()) return true;
        }
        return false;
    }

    private static void teleport(CompanionEntity c, ServerLevel server, Vec3 to) {
        c.moveTo(to.x, to.y, to.z, c.getYRot(), c.getXRot());
        c.setDeltaMovement(Vec3.ZERO);
        c.hasImpulse = true;
        // Clients snap to her rather than sliding across.
        server.getChunkSource().broadcastAndSend(c, new ClientboundTeleportEntityPacket(c));
    }

    // ── the chain ──────────────────────────────────────────────────────────

    private static Chain chainNow(CompanionEntity c) {
        return fightsAsPuppet(c) ? PUPPET : isMusou(c) ? MUSOU : NAGINATA;
    }

    /** The step of the next swing: the chain lapses after a pause, or when its kind changed. */
    private static int nextStep(CompanionEntity c, @Nullable State s) {
        if (s == null || c.tickCount - s.lastSwing > CHAIN_GAP || s.chain != chainNow(c)) return 0;
        return s.step;
    }

    public static int[] hitFrames(CompanionEntity c) {
        return chainNow(c).frames()[nextStep(c, STATES.get(c))];
    }

    public static int comboTicks(CompanionEntity c) {
        return chainNow(c).lengths()[nextStep(c, STATES.get(c))];
    }

    /** A short breath after each cut; Musou leaves none. */
    public static int cadenceTicks(CompanionEntity c) {
        return comboTicks(c) + (isMusou(c) ? 0 : isPuppet(c) ? 8 : 4);
    }

    /** Starts the next cut of the chain the melee goal asked for. */
    public static void startSwing(CompanionEntity c) {
        State s = state(c);
        Chain chain = chainNow(c);
        int step = nextStep(c, s);
        s.chain = chain;
        s.swingStep = step;
        s.swingAt = c.tickCount;
        s.swingFoe = c.getTarget();
        s.lastSwing = c.tickCount;
        s.step = (step + 1) % chain.clips().length;
        c.triggerAnim(CompanionEntity.ACTION_CONTROLLER, chain.clips()[step]);
        if (s.swingFoe != null) face(c, s.swingFoe);
        if (chain == MUSOU && step == chain.clips().length - 1) {
            s.chargeT = 0;
            RaidenFxPayload.send(c, RaidenFxPayload.MUSOU_CHARGE, c.position(), c.getYRot(), 1F, 0);
        }
        if (chain == PUPPET && "puppet_laido".equals(chain.clips()[step]) && s.swingFoe != null) {
            RaidenFxPayload.send(c, s.swingFoe.getId(), RaidenFxPayload.PUPPET_MARK, s.swingFoe.position(), c.getYRot(), 1F, 0);
        }
    }

    /** One hit of the cut in flight. */
    public static void hit(CompanionEntity c, ServerLevel server, LivingEntity target, int hitIndex) {
        State s = state(c);
        Chain chain = s.chain;
        String clip = chain.clips()[s.swingStep];
        var stats = c.computeStats();
        // Musou cuts carry the Resolve spent on them: 30 Resolve is 30% more.
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * chain.mult()[s.swingStep]
                * (chain == MUSOU ? 1.0 + 0.01 * s.spentResolve : 1.0);
        boolean crit = stats.canCrit() && c.getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        boolean finisher = s.swingStep == chain.clips().length - 1;
        List<LivingEntity> caught = switch (clip) {
            case "puppet_slam" -> foesNear(c, target.position(), 3.5);
            case "puppet_cage" -> foesNear(c, target.position(), 3.0);
            case "puppet_blade_wave" -> c.frontalFoes(server, 6.0, 0.5);
            default -> finisher || chain == MUSOU ? c.frontalFoes(server, 3.5, 0.3) : new ArrayList<>();
        };
        // The aimed foe is always struck, even outside the gathered area.
        if (!caught.contains(target)) caught.add(target);
        for (LivingEntity foe : caught) {
            // Multi-hit cuts must land every hit.
            foe.invulnerableTime = 0;
            c.strike(server, foe, (float) dmg, crit && foe == target);
            if (chain != NAGINATA) ElementSystem.applyElement(c, foe, Element.ELECTRO, (float) dmg);
            if ("puppet_cage".equals(clip)) foe.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2));
        }
        switch (clip) {
            case "puppet_slam" -> RaidenFxPayload.send(c, RaidenFxPayload.PUPPET_BLAST, target.position(), c.getYRot(), 3.5F, 0);
            case "puppet_cage" -> RaidenFxPayload.send(c, target.getId(), RaidenFxPayload.PUPPET_HANDS, target.position(), c.getYRot(), 3F, 0);
            case "puppet_swap" -> swap(c, server, target);
            case "musou_charged" -> RaidenFxPayload.send(c, RaidenFxPayload.MUSOU_CROSS, target.position(), c.getYRot(), 1F, hitIndex);
            default -> {
                if (chain == MUSOU) RaidenFxPayload.send(c, RaidenFxPayload.MUSOU_CUT, target.position(), c.getYRot(), 1F, s.swingStep);
                else if (finisher) server.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY(0.5), target.getZ(), 2, 0.3, 0.1, 0.3, 0);
            }
        }
        // Musou cuts give the party energy, at most once a second.
        if (chain == MUSOU && c.tickCount >= s.energyGate) {
            s.energyGate = c.tickCount + 20;
            for (LivingEntity ally : c.fightingAllies()) {
                if (ally instanceof CompanionEntity o) o.ultimateEnergy().gain(1.6F);
            }
        }
    }

    /** The puppet trades places with its foe. */
    private static void swap(CompanionEntity c, ServerLevel server, LivingEntity foe) {
        Vec3 mine = c.position(), theirs = foe.position();
        RaidenFxPayload.send(c, foe.getId(), RaidenFxPayload.PUPPET_SWAP, theirs, c.getYRot(), 1F, 1);
        teleport(c, server, theirs);
        foe.teleportTo(mine.x, mine.y, mine.z);
        face(c, foe);
    }

    // ── one-off moves ──────────────────────────────────────────────────────

    private static void begin(CompanionEntity c, State s, Move m, String clip, @Nullable Entity foe) {
        s.move = m;
        s.t = 0;
        s.moveFoe = foe;
        s.moveClip = clip;
        c.getNavigation().stop();
        c.triggerAnim(CompanionEntity.ACTION_CONTROLLER, clip);
        if (foe != null) face(c, foe);
    }

    private static void end(State s) {
        s.move = Move.NONE;
        s.t = 0;
        s.moveFoe = null;
    }

    /** Closes on a far foe with the rush, or throws the blade at one she cannot reach. */
    private static void tryOpen(CompanionEntity c, State s) {
        LivingEntity t = c.getTarget();
        if (t == null || !t.isAlive() || !c.isRecruited() || s.move != Move.NONE || s.guardT >= 0
                || s.skillT >= 0 || s.ultT >= 0 || c.isCasting()
                || !c.hasLineOfSight(t)) return;
        double d = c.distanceTo(t);
        double dy = Math.abs(t.getY() - c.getY());
        if (dy > 2.5 && d < BLADE_RANGE && s.bladeCd <= 0) {
            s.bladeCd = BLADE_COOLDOWN;
            begin(c, s, Move.BLADE, "naginata_blade", t);
        } else if (dy <= 1.5 && d >= RUSH_MIN && d <= RUSH_MAX && s.rushCd <= 0) {
            // The rush stops a little short of the foe, on her side.
            Vec3 to = t.position().subtract(t.position().subtract(c.position()).multiply(1, 0, 1).normalize().scale(1.5));
            if (!clear(c, to)) return;
            s.rushCd = RUSH_COOLDOWN;
            begin(c, s, Move.RUSH, isPuppet(c) ? "puppet_rush" : "naginata_rush", t);
            s.moveTo = to;
        }
    }

    // ── tick ───────────────────────────────────────────────────────────────

    public static void tick(CompanionEntity c) {
        if (!isHer(c) || !(c.level() instanceof ServerLevel server)) return;
        State s = state(c);
        if (s.skillCd > 0) s.skillCd--;
        if (s.puppetCd > 0) s.puppetCd--;
        if (s.puppetUltCd > 0) s.puppetUltCd--;
        if (s.guardCd > 0) s.guardCd--;
        if (s.rushCd > 0) s.rushCd--;
        if (s.bladeCd > 0) s.bladeCd--;
        // The meter is written only when the value moved.
        if (s.resolve != s.shownResolve) {
            s.shownResolve = s.resolve;
            c.setResolveShown(s.resolve);
        }
        tickEye(c, s, server);

        if (s.skillT >= 0) {
            s.skillT++;
            faceTarget(c);
            if (s.skillT == EYE_AT) openEye(c, s, server);
            if (s.skillT >= SKILL_CLIP) s.skillT = -1;
        }
        if (s.ultT >= 0) {
            s.ultT++;
            faceTarget(c);
            if (s.ultT == ULT_SLASH) ultSlash(c, s, server);
            if (s.ultT >= ULT_HOLD) s.ultT = -1;
        }
        boolean musou = isMusou(c);
        if (musou && c.tickCount % 5 == 0) {
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.getX(), c.getY(0.6), c.getZ(), 3, 0.3, 0.5, 0.3, 0.05);
        }
        // Once the Musou is over, the Resolve spent on it is gone.
        if (!musou && s.ultT < 0) s.spentResolve = 0F;

        // The puppet's end: it sags, and she is left spent (see attackPenalty).
        boolean puppet = isPuppet(c);
        if (s.wasPuppet && !puppet) {
            c.triggerAnim(CompanionEntity.ACTION_CONTROLLER, "puppet_weak");
            RaidenFxPayload.send(c, RaidenFxPayload.PUPPET_SWAP, c.position(), c.getYRot(), 1F, 2);
            if (s.move == Move.PUPPET_ULT) end(s);
        }
        s.wasPuppet = puppet;

        if (s.guardT >= 0) {
            s.guardT++;
            if (s.guardT == COUNTER_AT) counter(c, s, server);
            if (s.guardT >= GUARD_TICKS) {
                s.guardT = -1;
                s.guardFoe = null;
            }
        }
        tickCharge(c, s, server);
        tickMove(c, s, server);
        if (s.move == Move.NONE) tryOpen(c, s);
    }

    /** The musou charged cut: out in a flash, back behind the foe. */
    private static void tickCharge(CompanionEntity c, State s, ServerLevel server) {
        if (s.chargeT < 0) return;
        s.chargeT++;
        LivingEntity foe = s.swingFoe;
        if (s.chargeT == CHARGE_IN_AT) {
            if (foe != null && foe.isAlive()) {
                // Behind the foe, on the line from her through it.
                Vec3 through = foe.position().subtract(c.position()).multiply(1, 0, 1);
                Vec3 to = through.lengthSqr() < 1.0e-4 ? c.position()
                        : foe.position().add(through.normalize().scale(1.5));
                if (clear(c, to)) teleport(c, server, to);
                face(c, foe);
            }
            RaidenFxPayload.send(c, RaidenFxPayload.MUSOU_RETURN, c.position(), c.getYRot(), 1F, 0);
        }
        if (s.chargeT >= CHARGE_IN_AT) s.chargeT = -1;
    }

    private static void tickMove(CompanionEntity c, State s, ServerLevel server) {
        if (s.move == Move.NONE) return;
        // The clock advances before anything reads it, so the first ticked frame is t = 1.
        s.t++;
        Entity foe = s.moveFoe;
        switch (s.move) {
            case BLINK -> {
                if (s.t == BLINK_OUT_AT) RaidenFxPayload.send(c, RaidenFxPayload.BLINK_OUT, c.position(), c.getYRot(), 1F, 0);
                if (s.t == BLINK_IN_AT) {
                    teleport(c, server, s.moveTo);
                    if (foe != null) face(c, foe);
                    RaidenFxPayload.send(c, RaidenFxPayload.BLINK_IN, c.position(), c.getYRot(), 1F, 0);
                }
                if (s.t == BLINK_HIT && foe instanceof LivingEntity le && le.isAlive() && c.distanceTo(le) < 3.5F) {
                    moveHit(c, server, le, 1.3);
                }
                if (s.t >= BLINK_TICKS) end(s);
            }
            case RUSH -> {
                if (s.t == RUSH_OUT_AT) RaidenFxPayload.send(c, RaidenFxPayload.RUSH, c.position(), c.getYRot(), 1F, 0);
                if (s.t == RUSH_IN_AT) {
                    teleport(c, server, s.moveTo);
                    if (foe != null) face(c, foe);
                }
                if (s.t == RUSH_HIT && foe instanceof LivingEntity le && le.isAlive() && c.distanceTo(le) < 3.5F) {
                    moveHit(c, server, le, 1.5);
                }
                if (s.t >= RUSH_TICKS) end(s);
            }
            case BLADE -> {
                if (foe != null && foe.isAlive()) face(c, foe);
                if (s.t == BLADE_RELEASE) RaidenFxPayload.send(c, RaidenFxPayload.BLADE, c.position(), c.getYRot(), 1F, 0);
                if (s.t == BLADE_LAND && foe instanceof LivingEntity le && le.isAlive()) {
                    RaidenFxPayload.send(c, le.getId(), RaidenFxPayload.BLADE_FLY, le.position(), c.getYRot(), 1F, 0);
                    moveHit(c, server, le, 1.2);
                }
                if (s.t >= BLADE_TICKS) end(s);
            }
            case PUPPET_ULT -> {
                c.getNavigation().stop();
                if (foe != null && foe.isAlive()) face(c, foe);
                if (s.t == BURST1_HIT) puppetBurst(c, server, 1);
                if (s.t == BURST2_AT) c.triggerAnim(CompanionEntity.ACTION_CONTROLLER, "puppet_burst2");
                if (s.t == BURST2_HIT) puppetBurst(c, server, 2);
                if (s.t >= PUPPET_ULT_TICKS) end(s);
            }
            default -> end(s);
        }
    }

    /** A one-off move's strike on its foe, electro as the puppet or in Musou. */
    private static void moveHit(CompanionEntity c, ServerLevel server, LivingEntity foe, double mult) {
        var stats = c.computeStats();
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * mult;
        boolean crit = stats.canCrit() && c.getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        foe.invulnerableTime = 0;
        c.strike(server, foe, (float) dmg, crit);
        if (isMusou(c) || isPuppet(c)) ElementSystem.applyElement(c, foe, Element.ELECTRO, (float) dmg);
    }

    private static List<LivingEntity> foesNear(CompanionEntity c, Vec3 at, double r) {
        // The box reaches 2 blocks above and below; the distance check trims it to a sphere.
        return c.level().getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r, 2, r),
                e -> e.isAlive() && e != c && e.distanceToSqr(at) <= r * r && Threat.isFoeOf(c, e));
    }
}
