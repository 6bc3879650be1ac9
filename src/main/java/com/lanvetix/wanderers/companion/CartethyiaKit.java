package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.combat.CompanionDamage;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.ElementSystem;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.companion.combat.HitStun;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.stat.StatKey;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cartethyia's kit, one per companion (built by {@link CompanionEntity#cartethyia()}).
 *
 * <p>As Cartethyia she fights with a short sword and plants her three swords around her; each
 * sword stands and buffets the foes near it with wind. The manifest: with swords out, her
 * ultimate absorbs them and she becomes Fleurdelys, the tall knight, immune to control, whose
 * every cut erodes. Fleurdelys ends in her finisher, which lifts her into the sky, seals the
 * field and cuts it, and sets her down as Cartethyia again.
 *
 * <p>Her wind is {@link AeroErosion}: her hits stack it, her swords spread it, the recall
 * detonates it, the plunge and the finisher strip it for damage.
 *
 * <p>Synced through the carte state (bit 0 Fleurdelys, bits 1-3 the swords out, bits 4-6 the
 * swords absorbed) and the carte swing (serial, cut, moving).
 */
public final class CartethyiaKit {

    /** True for any companion on the Cartethyia profile. */
    public static boolean isHer(CompanionEntity c) {
        return c.getProfileId().endsWith(":cartethyia");
    }

    /** Her clips triggered by name on the action controller. */
    public static final String[] TRIGGERED = {"transformation", "sword_throw", "sword_recall", "gale", "plunge", "dash", "hope"};
    /** Cartethyia's cuts, in chain order; the carte swing names them by number from 1. */
    public static final String[] GAME_STAND = {"carte_cut1", "carte_cut2", "carte_cut3", "carte_cut4"};
    /** Fleurdelys' cuts. */
    public static final String[] FLEUR_STAND = {"fleur_cut1", "fleur_cut2", "fleur_cut3"};

    /** What her skill goal may cast. */
    public enum Skill { NONE, THROW, RECALL, GALE, PLUNGE }

    private enum Move { NONE, THROW, RECALL, GALE, PLUNGE, TRANSFORM, ULTIMATE, DASH, HOPE }

   // the cuts: hit frames, clip lengths and damage per hit
    private static final int[][] CARTE_FRAMES = {{5}, {6}, {4, 9}, {9}};
    private static final int[] CARTE_TICKS = {14, 15, 18, 20};
    private static final double[] CARTE_MULT = {0.9, 1.0, 0.6, 1.5};
    private static final int[][] FLEUR_FRAMES = {{6}, {5, 10}, {10}};
    private static final int[] FLEUR_TICKS = {16, 18, 22};
    private static final double[] FLEUR_MULT = {1.3, 0.8, 2.0};
    /** A chain not continued within this many ticks starts again from its first cut. */
    private static final int CHAIN_GAP = 50;

   // the swords
    /** Where each sword stands from where she threw it, as the client draws it. */
    private static final double[][] SWORD_OFFSET = {{-1.96875, 2.625}, {0.0, 3.45625}, {1.96875, 2.625}};
    private static final int SWORD_TICKS = 400, SWORD_PULSE = 40;
    private static final double SWORD_RADIUS = 3.0;
    private static final int THROW_TICKS = 20, THROW_AT = 10, THROW_COOLDOWN = 100;
    private static final int RECALL_TICKS = 24, RECALL_AT = 14, RECALL_COOLDOWN = 200;

   // Fleurdelys
    /** Her span as Fleurdelys, and what each absorbed sword adds to it. */
    private static final int FLEUR_SPAN = 600, FLEUR_PER_SWORD = 100;
    private static final int TRANSFORM_TICKS = 60, TRANSFORM_AT = 40;
    private static final int GALE_TICKS = 20, GALE_AT = 10, GALE_COOLDOWN = 100;
    private static final double GALE_RANGE = 7.0;
    private static final int PLUNGE_TICKS = 30, PLUNGE_TOP = 12, PLUNGE_LAND = 18, PLUNGE_COOLDOWN = 240;
    private static final double PLUNGE_RADIUS = 3.5;
    /** Her divinity: foes this close to Fleurdelys erode faster and harder. */
    private static final double DIVINITY = 12.0;

   // the finisher; its timeline is the one GaleSkyFx draws
    private static final int ULT_IMPACT = 65, ULT_HIT = 94, ULT_REVERT = 112, ULT_TICKS = 132;
    private static final int ULT_COOLDOWN = 800;
    private static final double ULT_RADIUS = 10.0;
    /** How high the finisher lifts her, in blocks. */
    private static final double LIFT = 1.6;

   // the dash and hope
    private static final int DASH_TICKS = 8, DASH_COOLDOWN = 40;
    private static final int HOPE_TICKS = 30, HOPE_COOLDOWN = 6000;
    private static final float HOPE_HEALTH = 0.3F;

    private static final boolean TRACE = DevHooks.tracing();

    private final CompanionEntity c;

    private int out, absorbed;
    private final Vec3[] swordAt = new Vec3[3];
    private final int[] swordLeft = new int[3];
    private int fleurLeft;

    private int step, lastSwing = -1000, swingCut, swingAt = -1000, serial;
    private boolean swingFleur;

    private Move move = Move.NONE;
    private int t, length;
    @Nullable private LivingEntity foe;
    private Vec3 from = Vec3.ZERO, to = Vec3.ZERO;
    private int throwCd, recallCd, galeCd, plungeCd, dashCd, hopeCd;
    private boolean dashStruck;

    public CartethyiaKit(CompanionEntity c) {
        this.c = c;
    }

    /** Debug trace, when tracing is on. */
    public void trace(String line) {
        if (TRACE) Wanderers.LOGGER.info("[cartethyia] {}", line);
    }

    // ── state ──────────────────────────────────────────────────────────────

    /** Read from the synced state, so the client's kit answers too. */
    public boolean isFleurdelys() {
        return (c.getCarteState() & 1) != 0;
    }

    /** The manifest is at hand: swords out to absorb, or Fleurdelys already manifest. */
    public boolean hasManifest() {
        return out != 0 || isFleurdelys();
    }

    public boolean isBusy() {
        return move != Move.NONE;
    }

    /** The form change, the finisher and hope cannot be touched. */
    public boolean isUntouchable() {
        return move == Move.TRANSFORM || move == Move.ULTIMATE || move == Move.HOPE;
    }

    /** Held off the ground by her own move: the plunge's leap, or the finisher (gravity stays off throughout). */
    public boolean isAirborne() {
        return move == Move.PLUNGE && t < PLUNGE_LAND || move == Move.ULTIMATE;
    }

    /** Fleurdelys' heavy blows break guards: the plunge, the finisher and her last cut. */
    public boolean isBreakingGuards() {
        if (!isFleurdelys()) return false;
        return move == Move.PLUNGE || move == Move.ULTIMATE
                || swingFleur && swingCut == FLEUR_STAND.length && c.tickCount - swingAt < FLEUR_TICKS[swingCut - 1];
    }

    /** The knight walks; so does she while a move holds her. */
    public boolean walksOnly() {
        return isFleurdelys() || isBusy();
    }

    public boolean divinityReaches(LivingEntity target) {
        return isFleurdelys() && target.distanceToSqr(c) <= DIVINITY * DIVINITY;
    }

    /** The finisher's height above the ground at {@code t} ticks: up by tick 40, held to the hit, down by 112. */
    public static double finisherLift(float t) {
        if (t <= 20f || t >= ULT_REVERT) return 0.0;
        if (t < 40f) return LIFT * ease((t - 20f) / 20f);
        if (t <= ULT_HIT) return LIFT;
        return LIFT * (1.0 - ease((t - ULT_HIT) / (ULT_REVERT - ULT_HIT)));
    }

    private static double ease(float p) {
        // Smoothstep: slow out, slow in.
        return p * p * (3f - 2f * p);
    }

    // ── the chain ──────────────────────────────────────────────────────────

    private int nextStep() {
        int cuts = isFleurdelys() ? FLEUR_STAND.length : GAME_STAND.length;
        // The chain lapses after a pause, or when the form changed under it.
        return c.tickCount - lastSwing > CHAIN_GAP || step >= cuts || swingFleur != isFleurdelys() ? 0 : step;
    }

    public int[] hitFrames() {
        return isFleurdelys() ? FLEUR_FRAMES[nextStep()] : CARTE_FRAMES[nextStep()];
    }

    public int comboTicks() {
        return isFleurdelys() ? FLEUR_TICKS[nextStep()] : CARTE_TICKS[nextStep()];
    }

    public int cadenceTicks() {
        return comboTicks() + (isFleurdelys() ? 8 : 6);
    }

    /** Fleurdelys' long blade reaches further. */
    public double swingReach(LivingEntity target) {
        return (isFleurdelys() ? 3.8 : 2.6) + target.getBbWidth() * 0.5;
    }

    /** Starts the next cut: the carte swing carries a new serial, the cut and whether she moves. */
    public void startSwing() {
        int cut = nextStep();
        swingFleur = isFleurdelys();
        step = cut + 1;
        lastSwing = c.tickCount;
        swingCut = cut + 1;
        swingAt = c.tickCount;
        boolean moving = c.getDeltaMovement().horizontalDistanceSqr() > 1.0e-3;
        // The serial is kept within the bits the packed int leaves it.
        serial = (serial + 1) & 0x7FFFFFF;
        c.setCarteSwing(serial << 4 | swingCut << 1 | (moving ? 1 : 0));
        c.noteSwordSwing();
    }

    /** One hit of the cut in flight; her hits are what put the wind on a foe. */
    public void hit(ServerLevel server, LivingEntity target, int hitIndex, int totalHits) {
        var stats = c.computeStats();
        int i = Math.max(0, swingCut - 1);
        boolean fleur = swingFleur;
        boolean last = hitIndex == totalHits - 1;
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * (fleur ? FLEUR_MULT[i] : CARTE_MULT[i]);
        if (fleur) dmg *= absorbedBonus();
        boolean crit = stats.canCrit() && c.getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        // Fleurdelys' last cut sweeps her whole front.
        List<LivingEntity> caught = fleur && last && swingCut == FLEUR_STAND.length
                ? c.frontalFoes(server, swingReach(target) + 1.0, 0.3) : new ArrayList<>();
        if (!caught.contains(target)) caught.add(target);
        for (LivingEntity e : caught) {
            if (fleur) {
                wind(server, e, dmg * divinity(e), isBreakingGuards());
                ElementSystem.applyElement(c, e, Element.ANEMO, (float) dmg);
            } else {
                c.strike(server, e, (float) dmg, crit && e == target);
            }
            // A cut's last hit erodes; Fleurdelys' last cut twice.
            if (last) AeroErosion.apply(e, c, fleur && swingCut == FLEUR_STAND.length ? 2 : 1);
        }
        if (crit && fleur) server.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6), target.getZ(), 8, 0.3, 0.3, 0.3, 0.1);
    }

    /** +10% for each sword Fleurdelys absorbed. */
    private double absorbedBonus() {
        return 1.0 + 0.1 * Integer.bitCount(absorbed);
    }

    /** Her divinity bites deeper into eroded foes: 8% per stack. */
    private double divinity(LivingEntity e) {
        return divinityReaches(e) ? 1.0 + 0.08 * AeroErosion.stacks(e) : 1.0;
    }

    /** Wind damage from her; a guard-breaking blow uses the damage that goes through shields. */
    private void wind(ServerLevel server, LivingEntity e, double dmg, boolean breaker) {
        DamageSource src = breaker ? CompanionDamage.shieldBreaker(server, c, c) : CompanionDamage.wind(server, c, c);
        e.invulnerableTime = 0;
        e.hurt(src, (float) dmg);
    }

    // ── skills ─────────────────────────────────────────────────────────────

    /** The skill she would cast on {@code target} now, or NONE. */
    public Skill chooseSkill(LivingEntity target) {
        if (isBusy() || !target.isAlive()) return Skill.NONE;
        double d = c.distanceTo(target);
        if (isFleurdelys()) {
            // The plunge for an eroded foe or one a little away; the gale for anything ahead.
            if (plungeCd <= 0 && d <= 12.0 && (AeroErosion.stacks(target) >= 3 || d >= 4.0)) return Skill.PLUNGE;
            if (galeCd <= 0 && d <= GALE_RANGE) return Skill.GALE;
            return Skill.NONE;
        }
        // Recall all three, or any once the foe is well eroded; else plant the next sword.
        if (recallCd <= 0 && out != 0 && (out == 7 || AeroErosion.stacks(target) >= 3)) return Skill.RECALL;
        if (throwCd <= 0 && out != 7 && d <= 6.0) return Skill.THROW;
        return Skill.NONE;
    }

    public void cast(Skill skill, ServerLevel server) {
        LivingEntity target = c.getTarget();
        switch (skill) {
            case THROW -> {
                throwCd = THROW_COOLDOWN;
                begin(Move.THROW, "sword_throw", THROW_TICKS, target);
            }
            case RECALL -> {
                recallCd = RECALL_COOLDOWN;
                begin(Move.RECALL, "sword_recall", RECALL_TICKS, target);
            }
            case GALE -> {
                galeCd = GALE_COOLDOWN;
                begin(Move.GALE, "gale", GALE_TICKS, target);
            }
            case PLUNGE -> {
                if (target == null) return;
                plungeCd = PLUNGE_COOLDOWN;
                begin(Move.PLUNGE, "plunge", PLUNGE_TICKS, target);
                from = c.position();
                c.setNoGravity(true);
            }
            default -> { return; }
        }
        CompanionSounds.speak(c, "skill");
        trace("casts " + skill);
    }

    private void begin(Move m, String clip, int ticks, @Nullable LivingEntity target) {
        move = m;
        t = 0;
        length = ticks;
        foe = target;
        c.getNavigation().stop();
        if (target != null) HarleyKit.faceFoe(c, target);
        if (clip != null) c.triggerAnim(CompanionEntity.ACTION_CONTROLLER, clip);
    }

    private void end() {
        if (move == Move.PLUNGE || move == Move.ULTIMATE) c.setNoGravity(false);
        move = Move.NONE;
        t = 0;
        foe = null;
    }

    /** Plants the first sword not yet out where the client shows it. */
    private void plant(ServerLevel server) {
        for (int i = 0; i < 3; i++) {
            if ((out & 1 << i) != 0) continue;
            out |= 1 << i;
            swordAt[i] = c.position().add(SWORD_OFFSET[i][0], 0, SWORD_OFFSET[i][1]);
            swordLeft[i] = SWORD_TICKS;
            server.playSound(null, c.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.NEUTRAL, 0.8F, 0.7F);
            // It lands with a first gust.
            gust(server, i, 1.0);
            return;
        }
    }

    /** A sword's gust: wind damage and a stack of erosion on every foe around it. */
    private void gust(ServerLevel server, int i, double mult) {
        Vec3 at = swordAt[i];
        if (at == null) return;
        double dmg = c.computeStats().get(StatKey.ATTACK_DAMAGE) * 0.4 * mult;
        server.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.3, at.z, 6, SWORD_RADIUS * 0.4, 0.1, SWORD_RADIUS * 0.4, 0.02);
        for (LivingEntity e : foesNear(at, SWORD_RADIUS)) {
            wind(server, e, dmg, false);
            AeroErosion.apply(e, c, 1);
        }
    }

    /** The recall: every sword out comes home, detonating the erosion on the foes around it. */
    private void recall(ServerLevel server) {
        for (int i = 0; i < 3; i++) {
            if ((out & 1 << i) == 0) continue;
            for (LivingEntity e : foesNear(swordAt[i], SWORD_RADIUS + 1.0)) {
                AeroErosion.detonate(e);
                wind(server, e, c.computeStats().get(StatKey.ATTACK_DAMAGE) * 0.8, false);
            }
            server.sendParticles(ParticleTypes.SWEEP_ATTACK, swordAt[i].x, swordAt[i].y + 0.5, swordAt[i].z, 2, 0.3, 0.2, 0.3, 0);
            swordAt[i] = null;
        }
        out = 0;
    }

    private void gale(ServerLevel server) {
        double dmg = c.computeStats().get(StatKey.ATTACK_DAMAGE) * 1.6 * absorbedBonus();
        float yr = c.yBodyRot * Mth.DEG_TO_RAD;
        server.sendParticles(ParticleTypes.SWEEP_ATTACK, c.getX() - Mth.sin(yr) * 2.0, c.getY(0.5), c.getZ() + Mth.cos(yr) * 2.0,
                4, 0.8, 0.2, 0.8, 0);
        server.playSound(null, c.blockPosition(), SoundEvents.BREEZE_SHOOT, SoundSource.NEUTRAL, 1F, 0.8F);
        for (LivingEntity e : c.frontalFoes(server, GALE_RANGE, 0.5)) {
            wind(server, e, dmg * divinity(e), false);
            ElementSystem.applyElement(c, e, Element.ANEMO, (float) dmg);
            AeroErosion.apply(e, c, 2);
        }
    }

    /** The plunge lands: each foe around pays for the erosion it carried, which is stripped. */
    private void land(ServerLevel server) {
        double base = c.computeStats().get(StatKey.ATTACK_DAMAGE) * absorbedBonus();
        server.sendParticles(ParticleTypes.EXPLOSION, c.getX(), c.getY() + 0.2, c.getZ(), 1, 0, 0, 0, 0);
        server.sendParticles(ParticleTypes.CLOUD, c.getX(), c.getY() + 0.1, c.getZ(), 20, PLUNGE_RADIUS * 0.4, 0.1, PLUNGE_RADIUS * 0.4, 0.05);
        for (LivingEntity e : foesNear(c.position(), PLUNGE_RADIUS)) {
            // Example: three stacks add 1.5 to the 2.0 of the blow.
            int stripped = AeroErosion.strip(e);
            wind(server, e, base * (2.0 + 0.5 * stripped), true);
            ElementSystem.applyElement(c, e, Element.ANEMO, (float) base);
        }
    }

    // ── the ultimate: the manifest, then the finisher ──────────────────────

    /**
     * As Cartethyia, with swords out to absorb and a foe at hand. As Fleurdelys, with the meter
     * full, when her time runs short, the foe is strong or the field crowded.
     */
    public boolean wantsUltimate(ServerLevel server, @Nullable LivingEntity target) {
        if (isBusy() || target == null || !target.isAlive() || !hasManifest()) return false;
        if (!isFleurdelys()) return Integer.bitCount(out) >= 2 && c.distanceTo(target) < 12.0F;
        return c.ultimateEnergy().ready() && (fleurLeft < 200 || target.getMaxHealth() >= 40.0F
                || foesNear(c.position(), ULT_RADIUS).size() >= 3);
    }

    public void castUltimate(ServerLevel server) {
        if (isBusy() || !hasManifest()) return;
        if (!isFleurdelys()) {
            // playActionAnim stamps the transformation the star body follows.
            begin(Move.TRANSFORM, null, TRANSFORM_TICKS, c.getTarget());
            c.playActionAnim("transformation");
            CompanionSounds.speak(c, "transform");
            trace("manifests with swords " + out);
            return;
        }
        begin(Move.ULTIMATE, null, ULT_TICKS, c.getTarget());
        from = c.position();
        c.setNoGravity(true);
        c.playActionAnim("ultimate");
        c.ultimateEnergy().spend(ULT_COOLDOWN);
        trace("finisher");
    }

    /** Becomes Fleurdelys, absorbing every sword out. */
    private void manifest(ServerLevel server) {
        absorbed = out;
        out = 0;
        for (int i = 0; i < 3; i++) swordAt[i] = null;
        fleurLeft = FLEUR_SPAN + FLEUR_PER_SWORD * Integer.bitCount(absorbed);
        server.sendParticles(ParticleTypes.END_ROD, c.getX(), c.getY(0.5), c.getZ(), 30, 0.6, 1.0, 0.6, 0.05);
        // The manifest's gust erodes every foe around her by the swords she took in.
        for (LivingEntity e : foesNear(c.position(), 6.0)) AeroErosion.apply(e, c, Integer.bitCount(absorbed));
    }

    /** Back to Cartethyia: the knight's form and her absorbed swords are gone. */
    private void revert(ServerLevel server) {
        absorbed = 0;
        fleurLeft = 0;
        step = 0;
        server.sendParticles(ParticleTypes.CLOUD, c.getX(), c.getY(0.5), c.getZ(), 20, 0.5, 0.8, 0.5, 0.03);
    }

    /** The finisher's impact: the field is sealed, every foe in it held and eroded to the full. */
    private void seal(ServerLevel server) {
        server.playSound(null, c.blockPosition(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.NEUTRAL, 1F, 0.6F);
        for (LivingEntity e : foesNear(ground(), ULT_RADIUS)) {
            HitStun.stun(e, ULT_HIT - ULT_IMPACT);
            AeroErosion.setStacks(e, c, AeroErosion.MAX_STACKS);
        }
    }

    /** The finisher's cut: the stacks are stripped into it. */
    private void cut(ServerLevel server) {
        var stats = c.computeStats();
        double base = stats.get(StatKey.ATTACK_DAMAGE) * absorbedBonus();
        for (LivingEntity e : foesNear(ground(), ULT_RADIUS)) {
            // Five stacks make it 3 + 3 = 6 times her attack.
            int stripped = AeroErosion.strip(e);
            double dmg = base * (3.0 + 0.6 * stripped);
            wind(server, e, dmg, true);
            ElementSystem.applyElement(c, e, Element.ANEMO, (float) dmg);
        }
    }

    private Vec3 ground() {
        return new Vec3(c.getX(), from.y, c.getZ());
    }

    // ── the dash and hope ──────────────────────────────────────────────────

    public boolean canDashDodge() {
        return isFleurdelys() && move == Move.NONE && dashCd <= 0;
    }

    /** Dashes through {@code target} to {@code dest}, cutting it on the way. */
    public void dashDodge(LivingEntity target, Vec3 dest) {
        begin(Move.DASH, "dash", DASH_TICKS, target);
        from = c.position();
        to = dest;
        dashCd = DASH_COOLDOWN;
        dashStruck = false;
    }

    /** The dash's ticks still to run, which are her dodge frames. */
    public int dodgeTicksLeft() {
        return move == Move.DASH ? length - t : 0;
    }

    /**
     * Hope: a blow that would down her leaves her standing at three tenths of her health,
     * untouchable for a moment. Once in five minutes.
     */
    public boolean tryHope() {
        if (hopeCd > 0 || c.isDowned() || !(c.level() instanceof ServerLevel server)) return false;
        hopeCd = HOPE_COOLDOWN;
        if (move == Move.PLUNGE || move == Move.ULTIMATE) c.setNoGravity(false);
        begin(Move.HOPE, "hope", HOPE_TICKS, null);
        c.setHealth(Math.max(c.getHealth(), c.getMaxHealth() * HOPE_HEALTH));
        server.sendParticles(ParticleTypes.END_ROD, c.getX(), c.getY(0.5), c.getZ(), 24, 0.4, 0.8, 0.4, 0.08);
        server.playSound(null, c.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.NEUTRAL, 0.6F, 1.4F);
        CompanionSounds.speak(c, "hope");
        return true;
    }

    // ── tick ───────────────────────────────────────────────────────────────

    public void tick(ServerLevel server) {
        if (throwCd > 0) throwCd--;
        if (recallCd > 0) recallCd--;
        if (galeCd > 0) galeCd--;
        if (plungeCd > 0) plungeCd--;
        if (dashCd > 0) dashCd--;
        if (hopeCd > 0) hopeCd--;
        tickSwords(server);
        boolean fleur = isFleurdelys();
        // Her time as Fleurdelys runs out unless the finisher ends it first.
        if (fleur && move != Move.ULTIMATE && --fleurLeft <= 0 && move == Move.NONE) {
            fleur = false;
            revert(server);
        }
        if (move != Move.NONE) {
            t++;
            if (foe != null && foe.isAlive() && move != Move.DASH && move != Move.ULTIMATE) HarleyKit.faceFoe(c, foe);
            switch (move) {
                case THROW -> { if (t == THROW_AT) plant(server); }
                case RECALL -> { if (t == RECALL_AT) recall(server); }
                case GALE -> { if (t == GALE_AT) gale(server); }
                case PLUNGE -> tickPlunge(server);
                case TRANSFORM -> {
                    if (t == TRANSFORM_AT) {
                        manifest(server);
                        fleur = true;
                    }
                }
                case ULTIMATE -> {
                    // The body follows the lift; the ground under her stays where she stood.
                    c.setPos(c.getX(), from.y + finisherLift(t), c.getZ());
                    c.setDeltaMovement(Vec3.ZERO);
                    if (t == ULT_IMPACT) seal(server);
                    if (t == ULT_HIT) cut(server);
                    if (t == ULT_REVERT) {
                        fleur = false;
                        revert(server);
                    }
                }
                case DASH -> tickDash(server);
                default -> {}
            }
            if (t >= length) end();
        }
        c.setCarteState((fleur ? 1 : 0) | out << 1 | (fleur ? absorbed : 0) << 4);
    }

    /** Standing swords pulse their gust, and go when their time is up. */
    private void tickSwords(ServerLevel server) {
        for (int i = 0; i < 3; i++) {
            if ((out & 1 << i) == 0) continue;
            if (--swordLeft[i] <= 0) {
                out &= ~(1 << i);
                swordAt[i] = null;
            } else if (swordLeft[i] % SWORD_PULSE == 0) {
                gust(server, i, 1.0);
            }
        }
    }

    private void tickPlunge(ServerLevel server) {
        LivingEntity f = foe;
        Vec3 aim = f != null && f.isAlive() ? f.position() : from;
        if (t <= PLUNGE_TOP) {
            // Up three blocks above where she leapt, drifting over the foe.
            double p = (double) t / PLUNGE_TOP;
            Vec3 over = from.add(aim.subtract(from).scale(p * 0.7));
            c.setPos(over.x, from.y + 3.0 * ease((float) p), over.z);
        } else if (t <= PLUNGE_LAND) {
            double p = (double) (t - PLUNGE_TOP) / (PLUNGE_LAND - PLUNGE_TOP);
            Vec3 top = from.add(aim.subtract(from).scale(0.7)).add(0, 3.0, 0);
            Vec3 at = top.add(new Vec3(aim.x, from.y, aim.z).subtract(top).scale(p));
            c.setPos(at.x, at.y, at.z);
            if (t == PLUNGE_LAND) {
                c.setNoGravity(false);
                land(server);
            }
        }
        c.setDeltaMovement(Vec3.ZERO);
    }

    private void tickDash(ServerLevel server) {
        Vec3 at = from.add(to.subtract(from).scale((double) t / length));
        c.setPos(at.x, at.y, at.z);
        c.setDeltaMovement(Vec3.ZERO);
        server.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.8, at.z, 2, 0.2, 0.3, 0.2, 0.01);
        // The foe is cut as she passes it.
        LivingEntity f = foe;
        if (!dashStruck && f != null && f.isAlive() && at.distanceToSqr(from) >= f.position().distanceToSqr(from)) {
            dashStruck = true;
            wind(server, f, c.computeStats().get(StatKey.ATTACK_DAMAGE) * 1.2 * absorbedBonus(), false);
            AeroErosion.apply(f, c, 1);
        }
    }

    private List<LivingEntity> foesNear(Vec3 at, double r) {
        // The box reaches 2 blocks above and below; the distance check trims it to a sphere.
        return c.level().getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(r, 2, r),
                e -> e.isAlive() && e != c && e.distanceToSqr(at) <= r * r && Threat.isFoeOf(c, e));
    }
}
