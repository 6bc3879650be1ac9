package com.lanvetix.wanderers.boss.hypostasis;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.PlayState;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import com.lanvetix.wanderers.lib.geckolib.util.GeckoLibUtil;
import com.lanvetix.wanderers.registry.ModEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hypostasis (Anemo) boss: an arena-bound fight against a core that only takes damage
 * while it is open. While field orbs remain, dropping to 5% health starts the Second Wind
 * ({@link #startSecondWind}), during which he is invulnerable and spinning orbs
 * ({@link WindOrb}) rise on updrafts around the arena centre.
 */
public class HypostasisEntity extends Monster implements GeoEntity {

    /* Synced clip state read by the GeckoLib controller; CLIP_SEQ bumps so the same clip
       can be restarted. */
    private static final EntityDataAccessor<String> CLIP =
            SynchedEntityData.defineId(HypostasisEntity.class, EntityDataSerializers.STRING);
    /**
     * Incremented by every playClip; clients compare this, not CLIP, to spot a restart of the same
     * clip.
     */
    private static final EntityDataAccessor<Integer> CLIP_SEQ =
            SynchedEntityData.defineId(HypostasisEntity.class, EntityDataSerializers.INT);
    /**
     * Starts true so a fresh spawn sleeps; any playClip clears it.
     */
    private static final EntityDataAccessor<Boolean> DORMANT =
            SynchedEntityData.defineId(HypostasisEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set only from startSecondWind until the gale ends; while it is set, hurt() refuses
     * everything but kill damage.
     */
    private static final EntityDataAccessor<Boolean> WIND =
            SynchedEntityData.defineId(HypostasisEntity.class, EntityDataSerializers.BOOLEAN);
    /** Core open: the only state in which ordinary hits do damage. */
    private static final EntityDataAccessor<Boolean> OPEN =
            SynchedEntityData.defineId(HypostasisEntity.class, EntityDataSerializers.BOOLEAN);
    /** Telegraph circle: centre + radius, radius 0 = no warning. */
    private static final EntityDataAccessor<Float> WARN_X =
            SynchedEntityData.defineId(HypostasisEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WARN_Y =
            SynchedEntityData.defineId(HypostasisEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WARN_Z =
            SynchedEntityData.defineId(HypostasisEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WARN_R =
            SynchedEntityData.defineId(HypostasisEntity.class, EntityDataSerializers.FLOAT);

    private static final double WAKE_RANGE = 14.0;
    private static final double HOME_RANGE = 24.0;   // how far from home he moves
    private static final double LEASH = 40.0;        // player search range for forceMove
    /** The arena's radius — target pick, reset check and keep-in all derive from it. */
    static final double ARENA_R = 31.0;
    static final double ARENA_H = 20.0;
    private static final int RESET_TICKS = 40;       // ticks with no foe on the arena before a reset
    /**
     * Radius of the vacuum's warning and damage; its pull reaches 10.
     */
    static final double VORTEX_R = 8.0;
    private static final float SHELL = 0.0f;      // damage multiplier while the core is closed
    private static final float RES = 0.9f;        // damage multiplier applied to every hit
    /**
     * 300 ticks (15 s); the Second Wind updrafts live exactly as long.
     */
    static final int SECOND_WIND_TICKS = 300;
    /**
     * Orbs per Second Wind; orbTaken lowers it and a reset restores it.
     */
    private static final int ORBS = 4;

    /** Attack moves. */
    public enum Move { CRYSTALFLY, VACUUM, CLAP, METEORS, MISSILES, TORNADOES, VACUUM_BURST, BLINK }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final ServerBossEvent bossBar = new ServerBossEvent(
            Component.translatable("entity.wanderers.hypostasis_anemo"),
            BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.NOTCHED_10);

    private int playedSeq = -1;
    private int fxSeq = -1;       // client: the clip-seq we last restarted the effect timer on
    private long fxStart;         // client: tick the current clip's effects began at

    /** The arena centre, set on the first wake. Survives save/load; everything reads this. */
    private Vec3 home;
    private UUID targetId;        // current target, re-validated on every use
    private Move move;            // current move, or null at rest
    /** The last move started. */
    private Move lastMove;
    /** Repositioning before the strike: he flies in to melee, or blinks across. */
    private Lead lead = Lead.NONE;

    private enum Lead { NONE, FLY_NEAR, FLY_AWAY, BLINK_CENTRE, BLINK_NEAR }

    private int leadTick;
    private Vec3 leadTo;
    private int moveTick;
    private int idleTicks = 30; // ticks until the next move is chosen
    private int lostTicks;      // ticks with no foe on the arena — reset home when it adds up
    private Vec3 aim = Vec3.ZERO;
    private final Map<UUID, Integer> lastHit = new HashMap<>();

    /**
     * Saved with the entity. At 0, the health threshold can no longer start a Second Wind.
     */
    private int orbsLeft = ORBS;
    private int windTicks;
    private final java.util.List<UUID> orbs = new java.util.ArrayList<>();

    public HypostasisEntity(EntityType<? extends HypostasisEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true); // he floats; his movement follows the ground height itself
        this.setPersistenceRequired();
        this.xpReward = 120;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CLIP, HypostasisEntity.IDLE);
        builder.define(CLIP_SEQ, 0);
        builder.define(DORMANT, true);
        builder.define(WIND, false);
        builder.define(OPEN, false);
        builder.define(WARN_X, 0.0f);
        builder.define(WARN_Y, 0.0f);
        builder.define(WARN_Z, 0.0f);
        builder.define(WARN_R, 0.0f);
    }

    public boolean isDormant() {
        return this.entityData.get(DORMANT);
    }

    public boolean isSecondWind() {
        return this.entityData.get(WIND);
    }
    public boolean isOpen() {
        return this.entityData.get(OPEN);
    }

    public String clip() {
        return this.entityData.get(CLIP);
    }

    public float warnRadius() {
        return this.entityData.get(WARN_R);
    }
    /** Where the telegraph circle centres — the cast point is not always the caster's feet. */
    public Vec3 warnCentre() {
        return new Vec3(this.entityData.get(WARN_X), this.entityData.get(WARN_Y),
                this.entityData.get(WARN_Z));
    }

    /** Ticks (with partial) into the current clip, measured on this entity's own clock from
     *  the tick a new CLIP_SEQ was first seen. */
    public float clipAge(float partial) {
        int s = this.entityData.get(CLIP_SEQ);
        // Each client starts the clip clock on the tick it first sees a new seq, so effects line
        // up with the animation reset on that client rather than with the server tick.
        if (s != fxSeq) {
            fxSeq = s;
            fxStart = this.tickCount;
        }
        return (this.tickCount - fxStart) + partial;
    }

    public void sleep() {
        this.entityData.set(DORMANT, true);
        this.entityData.set(WIND, false);
        this.entityData.set(OPEN, false);
        this.move = null;
        this.lead = Lead.NONE;
        this.targetId = null;
        warn(null, 0);
        this.bossBar.setVisible(false);
    }

    /** Start a clip; bumping the seq makes the controller replay it even if unchanged. */
    public void playClip(String state) {
        // Any clip clears DORMANT. wake() leaves sleep only through its playClip("Alert"), and the
        // clip in die() clears it as well.
        this.entityData.set(DORMANT, false);
        this.entityData.set(CLIP, state);
        this.entityData.set(CLIP_SEQ, this.entityData.get(CLIP_SEQ) + 1);
    }

    /** The idle loop clip. */
    public static final String IDLE = "Standby";
    private static final String PREFIX = "animation.hypostasis_anemo.";

    /** Run one move for real (warning, telegraph, damage) at the nearest player. */
    public void forceMove(Move m) {
        if (isDormant()) wake();
        if (isSecondWind()) return;
        Player p = level().getNearestPlayer(this, LEASH);
        if (p != null) targetId = p.getUUID();
        // Set before startMove, which reads advance to pick the lead and then clears it. The 7.5
        // matches where the table's close-range VACUUM and CLAP entries end.
        advance = p != null && p.distanceTo(this) > 7.5;  // mirror the skill table's lead rule
        startMove(m);
    }

    /** Loop whichever clip is named. */
    static boolean loops(String clip) {
        // Names ending in Loop (optionally with one digit), Standby, StandbyFree or Move loop;
        // everything else plays once. AreaAtkLoop1 loops, CoreOutAS does not.
        return clip.matches(".*(Loop\\d?|Standby|StandbyFree|Move)$");
    }

    /** Enter the Second Wind without reaching the health threshold. */
    public void forceSecondWind() {
        if (isDormant()) wake();
        if (!isSecondWind()) startSecondWind();
    }

    /** Arm/clear the telegraph circle — synced so clients draw it. */
    private void warn(Vec3 centre, float radius) {
        // A null centre keeps the old centre and only sets the radius; radius 0 means no warning.
        if (centre != null) {
            this.entityData.set(WARN_X, (float) centre.x);
            this.entityData.set(WARN_Y, (float) centre.y);
            this.entityData.set(WARN_Z, (float) centre.z);
        }
        this.entityData.set(WARN_R, radius);
    }
    private void open(boolean open) {
        if (open != isOpen()) this.entityData.set(OPEN, open);
    }

    private Vec3 home() { return home == null ? position() : home; }

    /** Terrain top at a column — every ground-clamp reads it. */
    private double ground(double x, double z) {
        // MOTION_BLOCKING_NO_LEAVES gives the first free y above the column's top block with
        // leaves ignored, so clamps land below tree canopies.
        return this.level().getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // No velocity of his own: all movement goes through move()/teleports.
        this.setDeltaMovement(Vec3.ZERO);

        // Once dead he only plays out his death clip.
        if (this.level().isClientSide || this.isDeadOrDying()) return;
        ServerLevel level = (ServerLevel) this.level();

        if (isDormant()) {
            // Asleep: every half second, wake on a foe within WAKE_RANGE.
            if (this.tickCount % 10 == 0) {
                Player p = nearestFoe(WAKE_RANGE);
                if (p != null) {
                    targetId = p.getUUID();
                    wake();
                }
            }
            return;
        }

        bossBar.setProgress(getHealth() / getMaxHealth());

        // With no foe left on the arena for RESET_TICKS he resets; otherwise he is kept
        // inside the arena radius.
        if (arenaFoes().isEmpty()) {
            // 40 ticks (2 s) with no foe on the arena before the full reset.
            if (++lostTicks >= RESET_TICKS) {
                resetToArena();
                return;
            }
        } else {
            lostTicks = 0;
        }
        // Runs on every awake tick, including the Second Wind and the exposed window.
        keepInArena();

        if (isSecondWind()) {
            tickSecondWind(level);
            return;
        }
        LivingEntity target = target(level);

        // Exposed window after the Second Wind ends.
        if (rebornOpen > 0) {
            // endMove(20) leaves 20–49 ticks before the next move is chosen.
            if (--rebornOpen == 0) endMove(20);
            return;
        }
        if (move != null) {
            if (lead != Lead.NONE) tickLead(level, target);
            else tickMove(level, target);
            return;
        }
        if (target != null) {
            // Face the target even at rest.
            face(target.position());
            drift(target);
            if (--idleTicks <= 0) {
                Move m = choose(target);
                if (m != null) startMove(m);
                else idleTicks = 10;
            }
        }
    }

    /** Turn to face a point. */
    private void face(Vec3 at) {
        double dx = at.x - getX();
        double dz = at.z - getZ();
        // Minecraft yaw 0 faces +Z, hence the 90° shift; the gale and clap use the matching
        // forward vector (-sin, cos).
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        this.setYRot(yaw);
        this.setYHeadRot(yaw);
        this.setYBodyRot(yaw);
    }

    // ---- world-level scaling -------------------------------------------------------

    /** World level: the number of these vanilla advancements a player has completed. */
    private static final String[] MILESTONES = {
            "story/enter_the_nether", "nether/find_fortress", "story/enter_the_end",
            "end/kill_dragon", "nether/summon_wither"};
    private static final float[] HP_MUL = {1.0f, 1.6f, 2.3f, 3.0f, 4.0f, 5.0f};
    private static final float[] ATK_MUL = {1.0f, 1.3f, 1.6f, 2.0f, 2.5f, 3.0f};
    /** Level applied for the current fight — read by damage scaling and the reward. */
    private int worldLevel;
    private float atkMul = 1f;
    /** Divisor on incoming damage: the part of the wanted health multiplier above the
     *  health cap is applied as toughness instead. */
    private float toughness = 1f;
    public int worldLevel() { return worldLevel; }

    static int worldLevelOf(net.minecraft.server.level.ServerPlayer p) {
        // An advancement id the server does not know is simply not counted.
        var adv = p.server.getAdvancements();
        int n = 0;
        for (String m : MILESTONES) {
            var h = adv.get(net.minecraft.resources.ResourceLocation.withDefaultNamespace(m));
            if (h != null && p.getAdvancements().getOrStartProgress(h).isDone()) n++;
        }
        return n;
    }

    /** Scale the fight to the arena's players: the highest world level present sets the
     *  multipliers, each extra player adds half the base health. Health caps at 1024; the
     *  remainder becomes toughness. */
    private void scaleToWorld() {
        java.util.List<Player> here = arenaPlayers();
        // The highest world level among the players on the arena counts.
        int lvl = 0;
        for (Player p : here) {
            if (p instanceof net.minecraft.server.level.ServerPlayer sp)
                lvl = Math.max(lvl, worldLevelOf(sp));
        }
        this.worldLevel = lvl;
        // The level counts five milestones, so it is 0 to 5 and always indexes inside the
        // six-entry tables.
        this.atkMul = ATK_MUL[lvl];
        // Each player beyond the first adds half of the level multiplier. At level 0, one player
        // gives ×1.0 and two give ×1.5; at level 2, two give ×3.45.
        float hpMul = HP_MUL[lvl] * (1.0f + 0.5f * Math.max(0, here.size() - 1));
        var maxHp = this.getAttribute(Attributes.MAX_HEALTH);
        float base = (float) maxHp.getBaseValue();
        float want = base * hpMul;
        float cap = 1024.0f;
        // Toughness stays 1 until the wanted health passes the cap; only the excess ratio moves
        // into damage reduction.
        this.toughness = Math.max(1.0f, want / cap);
        // Worked example: base 300 at world level 2 (×2.3) with three players (×2.0) wants 1380.
        // That caps at 1024, so toughness becomes 1380/1024 ≈ 1.35 and the modifier is +2.41. He
        // gets 1024 health and takes damage divided by 1.35.
        hpMul = Math.min(want, cap) / base;
        // Replace (never stack) the previous modifier.
        var attr = this.getAttribute(Attributes.MAX_HEALTH);
        var id = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "wanderers", "world_level");
        attr.removeModifier(id);
        if (hpMul != 1.0f)
            attr.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    id, hpMul - 1.0f, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Healing to the new max means every wake starts the fight at full scaled health.
        this.setHealth(this.getMaxHealth());
        this.bossBar.setName(barName());
    }

    /** Boss bar name with the world level appended. */
    private Component barName() {
        return Component.translatable("entity.wanderers.hypostasis_anemo")
                .append(Component.literal("  —  "))
                .append(Component.translatable("entity.wanderers.hypostasis_anemo.world_level", worldLevel));
    }

    /** Scale an attack's damage by the fight's world level. */
    float dmg(float base) { return base * atkMul; }

    private void wake() {
        if (home == null) home = this.position();
        scaleToWorld();
        this.bossBar.setVisible(true);
        // The first move can be chosen 50 ticks after waking, but table first-use delays still
        // count from wokeAt.
        this.idleTicks = 50;
        this.wokeAt = this.tickCount;     // the opening beat — nothing fires the moment you land
        playClip("Alert");
        level().playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.HOSTILE, 1.5f, 1.6f);
    }

    private Player nearestFoe(double range) {
        java.util.List<Player> ps = level().getEntitiesOfClass(Player.class,
                this.getBoundingBox().inflate(range),
                p -> foe(p) && p.distanceTo(this) <= range);
        return ps.stream().min((a, b) -> Double.compare(a.distanceToSqr(this), b.distanceToSqr(this))).orElse(null);
    }

    /** Players and recruited companions engage him; anything else is ignored. */
    static boolean foe(LivingEntity e) {
        // Creative and spectator players never count, so they neither wake him nor keep the arena
        // held.
        if (e instanceof Player p) return p.isAlive() && !p.isSpectator() && !p.isCreative();
        return e instanceof CompanionEntity c && c.isAlive() && c.isRecruited() && !c.isDowned();
    }

    private LivingEntity target(ServerLevel level) {
        LivingEntity t = targetId == null ? null
                : (level.getEntity(targetId) instanceof LivingEntity le ? le : null);
        if (t == null || !foe(t) || !onArena(t)) {
            t = arenaFoes().stream().min((a, b) -> Double.compare(
                    a.distanceToSqr(this), b.distanceToSqr(this))).orElse(null);
            targetId = t == null ? null : t.getUUID();
        }
        return t;
    }
    /** Within the arena's radius and height of home. */
    private boolean onArena(LivingEntity p) {
        Vec3 h = home();
        // ARENA_R + 1 = 32 blocks flat, and 20 up or down from home.
        return p.position().subtract(h).horizontalDistance() <= ARENA_R + 1
                && Math.abs(p.getY() - h.y) <= ARENA_H;
    }
    private java.util.List<LivingEntity> arenaFoes() {
        Vec3 h = home();
        return level().getEntitiesOfClass(LivingEntity.class,
                new AABB(h, h).inflate(ARENA_R + 1, ARENA_H, ARENA_R + 1),
                e -> foe(e) && onArena(e));
    }
    /** The players on the arena — the ones his world level is read off. */
    private java.util.List<Player> arenaPlayers() {
        Vec3 h = home();
        return level().getEntitiesOfClass(Player.class,
                new AABB(h, h).inflate(ARENA_R + 1, ARENA_H, ARENA_R + 1),
                p -> foe(p) && onArena(p));
    }

    /** Pull him back horizontally if he has left the inner arena radius. */
    private void keepInArena() {
        Vec3 h = home();
        Vec3 off = position().subtract(h);
        double d = off.horizontalDistance();
        if (d > ARENA_R - 3) {
            // He is clamped to 28 blocks from home horizontally with his height untouched, while
            // foes count as on the arena out to 32.
            Vec3 in = h.add(new Vec3(off.x, 0, off.z).normalize().scale(ARENA_R - 3));
            setPos(in.x, getY(), in.z);
        }
    }

    /** No foe left on the arena: every hazard he summoned despawns, he heals, returns home
     *  and goes back to sleep with clean cooldowns. */
    private void resetToArena() {
        ServerLevel level = (ServerLevel) level();
        Vec3 h = home();
        level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 1.2, getZ(), 20,
                0.6, 0.6, 0.6, 0.02);
        // Sweeps 39 blocks around home, wider than the arena, so hazards that drifted past the
        // edge are removed too.
        for (Entity e : level.getEntitiesOfClass(Entity.class,
                new AABB(h, h).inflate(ARENA_R + 8, ARENA_H, ARENA_R + 8),
                e -> e instanceof WindTornado || e instanceof WindOrb
                        || e instanceof WindUpdraft || e instanceof WindBullet))
            e.discard();
        this.move = null;
        this.lead = Lead.NONE;
        this.rebornOpen = 0;
        this.skillReady.clear();
        this.groupReady.clear();
        this.orbsLeft = ORBS;
        this.orbs.clear();
        this.lostTicks = 0;
        // Teleport and heal come before sleep(), which clears target, move and warning and hides
        // the bar.
        teleportTo(h.x, h.y, h.z);
        setHealth(getMaxHealth());
        level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE, 1.2f, 1.5f);
        sleep();
    }

    private void drift(LivingEntity target) {
        // Slowly hold a distance of ~9 from the target, staying within HOME_RANGE of home.
        Vec3 h = home();
        Vec3 flat = new Vec3(getX() - target.getX(), 0, getZ() - target.getZ());
        double d = flat.length();
        // With the target right on top of him there is no direction to back off in, so he stays
        // put.
        Vec3 want = d < 0.001 ? position()
                : target.position().add(flat.scale(9.0 / d));
        Vec3 off = want.subtract(h);
        if (off.horizontalDistance() > HOME_RANGE)
            want = h.add(new Vec3(off.x, 0, off.z).normalize().scale(HOME_RANGE));
        // Follow the ground height, capped at 0.08 blocks per tick.
        Vec3 step = new Vec3(want.x - getX(), ground(want.x, want.z) - getY(), want.z - getZ());
        // The 0.08 cap applies to the whole 3D step, vertical included.
        if (step.length() > 0.08) step = step.normalize().scale(0.08);
        move(MoverType.SELF, step);
    }

    /** Skill table: lowest priority number wins among the skills that are ready and in
     *  range, ties are picked at random. Cooldown and first-use delay are in seconds;
     *  skills in the same group share a group cooldown. */
    private record Skill(int id, Move move, int priority, int cooldown, int first,
            double min, double max, int group, boolean advance) {}

    private static final Skill[] SKILLS = {
            new Skill(801, Move.TORNADOES,    1, 60, 40,  0, 70, 5, false),
            new Skill(701, Move.VACUUM_BURST, 2, 30, 30,  0, 70, 4, false),
            new Skill(202, Move.CLAP,         4, 30, 0,  10, 25, 0, true),
            new Skill(301, Move.CRYSTALFLY,   4, 15, 0,   5, 12.5, 1, false),
            new Skill(302, Move.CRYSTALFLY,   4, 15, 0, 12.5, 50, 1, true),
            new Skill(401, Move.VACUUM,       4, 15, 0,   0,  7.5, 2, false),
            new Skill(402, Move.VACUUM,       4, 15, 0, 7.5, 50, 2, true),
            new Skill(901, Move.METEORS,      4, 15, 15, 7.5, 70, -1, false),
            new Skill(1001, Move.MISSILES,    4, 15, 15, 15, 70, -1, false),
            new Skill(201, Move.CLAP,         5, 15, 0,   0,  7.5, 0, false),
    };
    /**
     * In seconds like the table: 45 (900 ticks) for groups 4 and 5, 20 (400 ticks) for the rest.
     */
    private static int groupCooldown(int g) { return g == 4 || g == 5 ? 45 : 20; }

    private final Map<Integer, Integer> skillReady = new HashMap<>();
    private final Map<Integer, Integer> groupReady = new HashMap<>();
    private int wokeAt;            // tick he woke — first-use delays count from here
    private boolean advance;       // the chosen move wants us close before it fires
    private static final byte SHOCKWAVE = 61;
    private int rebornOpen;        // ticks left on the open, exposed post-Second-Wind window
    private static final int DEATH_TICKS = 47;

    /** Pick the next move from the skill table — priorities first, then uniform among what fits. */
    private Move choose(LivingEntity target) {
        // Distance is full 3D, so a height difference counts against each skill's range.
        double d = distanceTo(target);
        int now = this.tickCount;
        java.util.List<Skill> ok = new java.util.ArrayList<>();
        int best = Integer.MAX_VALUE;
        for (Skill s : SKILLS) {
            // Table delays are in seconds: a first-use of 40 means 800 ticks after waking, and a
            // cooldown of 60 means 1200 ticks.
            if (now - wokeAt < s.first * 20) continue;       // never the moment you land
            if (now < skillReady.getOrDefault(s.id, 0)) continue;
            // Group -1 means no shared cooldown.
            if (s.group >= 0 && now < groupReady.getOrDefault(s.group, 0)) continue;
            if (d < s.min || d > s.max) continue;
            if (s.move == Move.VACUUM_BURST && fieldOrbs().isEmpty()) continue;  // nothing to draw in
            // A lower priority number drops the candidates found so far. TORNADOES (priority 1)
            // therefore wins whenever it is off cooldown and the target is within 70.
            if (s.priority < best) { best = s.priority; ok.clear(); }
            if (s.priority == best) ok.add(s);
        }
        if (ok.isEmpty()) return null;
        Skill s = ok.get(random.nextInt(ok.size()));
        skillReady.put(s.id, now + s.cooldown * 20);
        if (s.group >= 0) groupReady.put(s.group, now + groupCooldown(s.group) * 20);
        advance = s.advance;
        return s.move;
    }

    private java.util.List<WindOrb> fieldOrbs() {
        return level().getEntitiesOfClass(WindOrb.class, this.getBoundingBox().inflate(40),
                o -> o.kind() == 1 && !o.isDrawn());
    }

    /** Begin a move — fly in, or blink, first for the ones that want a position. */
    private void startMove(Move m) {
        this.move = m;
        this.lastMove = m;
        this.moveTick = 0;
        lastHit.clear();
        warn(null, 0);
        open(false);
        LivingEntity t = target((ServerLevel) level());
        Vec3 tp = t == null ? position() : t.position();
        this.lead = switch (m) {
            // advance comes from the skill picked in choose() or from forceMove; it is consumed
            // here and reset just below.
            case CRYSTALFLY, VACUUM, CLAP -> advance ? Lead.FLY_NEAR : Lead.NONE; // per the chosen skill
            case TORNADOES -> Lead.BLINK_CENTRE;    // cast from the arena centre
            case VACUUM_BURST -> Lead.BLINK_NEAR;   // the ring wants you at his feet
            default -> Lead.NONE;
        };
        this.advance = false;
        this.leadTick = 0;
        this.leadTo = switch (this.lead) {
            case FLY_NEAR -> near(tp, 3.0);
            case FLY_AWAY -> away(tp);
            case BLINK_CENTRE -> home();
            case BLINK_NEAR -> near(tp, 3.5);
            default -> position();
        };
        // A flight shorter than 2 blocks is skipped.
        if (this.lead == Lead.FLY_NEAR || this.lead == Lead.FLY_AWAY) {
            if (leadTo.distanceTo(position()) < 2.0) this.lead = Lead.NONE;
            else playClip("RushMoveBS");            // the flight-to-attack opener
        } else if (this.lead != Lead.NONE) {
            playClip("Blink");
        }
        // With no lead, the move's opening runs on this same tick.
        if (this.lead == Lead.NONE) beginMain();
    }

    private Vec3 near(Vec3 p, double r) {
        Vec3 dir = new Vec3(getX() - p.x, 0, getZ() - p.z);
        // A target exactly on his column falls back to the +X direction.
        dir = dir.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : dir.normalize();
        // The clamp can leave the lead point further than r from the target when the target stands
        // near the HOME_RANGE edge.
        Vec3 at = clampHome(p.add(dir.scale(r)));
        return new Vec3(at.x, ground(at.x, at.z), at.z);
    }
    private Vec3 away(Vec3 p) {
        // A random spot 13-16 blocks from the target within HOME_RANGE of home, else home itself.
        Vec3 best = home();
        for (int i = 0; i < 12; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = 13 + random.nextDouble() * 3;
            Vec3 c = new Vec3(p.x + Math.cos(a) * r, 0, p.z + Math.sin(a) * r);
            // Up to 12 random tries; the first one inside HOME_RANGE wins.
            if (c.subtract(home()).horizontalDistance() <= HOME_RANGE) { best = c; break; }
        }
        return new Vec3(best.x, ground(best.x, best.z), best.z);
    }
    private Vec3 clampHome(Vec3 v) {
        Vec3 off = v.subtract(home());
        Vec3 flat = new Vec3(off.x, 0, off.z);
        return flat.length() > HOME_RANGE ? home().add(flat.normalize().scale(HOME_RANGE)) : v;
    }

    /** Fly to the lead point, or hold the blink windup and teleport halfway through. */
    private void tickLead(ServerLevel level, LivingEntity target) {
        int t = leadTick++;
        if (lead == Lead.FLY_NEAR || lead == Lead.FLY_AWAY) {
            if (t == 13) playClip("RushMoveLoop");
            Vec3 to = leadTo.subtract(position());
            face(target != null ? target.position() : leadTo);
            // A flight ends on arrival within 0.7 blocks or after 60 ticks; at 0.6 blocks per
            // tick, one flight covers at most 36 blocks.
            if (to.length() > 0.7 && t < 60) {
                move(MoverType.SELF, to.length() > 0.6 ? to.normalize().scale(0.6) : to);
                if (t % 8 == 0) level.playSound(null, blockPosition(),
                        SoundEvents.BREEZE_SLIDE, SoundSource.HOSTILE, 0.9f, 1.2f);
                return;
            }
            beginMain();
        } else {
            if (t == 24) {                              // blink at the midpoint of the windup
                teleportTo(leadTo.x, leadTo.y, leadTo.z);
                level.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                        SoundSource.HOSTILE, 1.0f, 1.5f);
            }
            // A blink lead lasts 47 ticks: the teleport happens at 24 and the move's opening at
            // 47.
            if (t >= 47) beginMain();
        }
    }

    /** The move's opening: target captured, warning up, the cast clip starts. */
    private void beginMain() {
        this.lead = Lead.NONE;
        this.moveTick = 0;
        LivingEntity target = target((ServerLevel) level());
        this.aim = target == null ? position() : target.position();
        if (target != null) face(target.position());
        switch (move) {
            case CRYSTALFLY -> { playClip("WindMultiAtk"); warn(aim, 2.5f); }
            case VACUUM -> { playClip("VortexBS"); warn(position(), (float) VORTEX_R); }
            case CLAP -> { playClip("SingleAtk"); warn(aim, 2.5f); }
            case METEORS -> playClip("ElectricDefenceBS");
            case MISSILES -> playClip("RangeAtkBS");
            case TORNADOES -> playClip("TornadoBS");
            case VACUUM_BURST -> playClip("AreaAtkBS");
            case BLINK -> endMove(10);
        }
    }

    private void endMove(int rest) {
        this.move = null;
        this.lead = Lead.NONE;
        // Rest plus 0–29 random ticks.
        this.idleTicks = rest + random.nextInt(30);
        warn(null, 0);
        open(false);
        playClip(IDLE);
    }

    /** Throttle: the same foe can't be hit again inside {@code every} ticks. */
    private boolean hitOnce(LivingEntity p, int every) {
        Integer last = lastHit.get(p.getUUID());
        // lastHit is cleared by startMove, so the throttle never carries over from one move to the
        // next.
        if (last != null && tickCount - last < every) return false;
        lastHit.put(p.getUUID(), tickCount);
        return true;
    }

    /** Foes inside a ground-circle telegraph. */
    private java.util.List<LivingEntity> foesNear(Vec3 at, double r, double h) {
        return level().getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(r, h, r),
                p -> foe(p) && p.position().subtract(at).horizontalDistance() <= r);
    }

    /** Runs the current move; timings are ticks since beginMain. */
    private void tickMove(ServerLevel level, LivingEntity target) {
        int t = moveTick++;
        Vec3 core = position().add(0, 2.2, 0);
        switch (move) {
            case CRYSTALFLY -> {                            // delayed strike on the tracked spot, then a gale line
                // The strike spot follows the target until tick 29 and then freezes, leaving six
                // ticks before the hit at 35 to step out of the 2.5-block circle.
                if (t < 30 && target != null) { aim = target.position(); warn(aim, 2.5f); }
                if (t == 35) {
                    for (LivingEntity p : foesNear(aim, 2.5, 4))
                        { p.hurt(damageSources().mobAttack(this), dmg(4.5f)); knock(p, Vec3.ZERO, 0, 1.1); p.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.SLOW_FALLING, 40, 0, false, false)); } // launched up, slow-falling back down
                    level.playSound(null, BlockPos.containing(aim), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                            SoundSource.HOSTILE, 2.0f, 0.6f);
                    warn(null, 0);
                }
                if (t == 52 && target != null) face(target.position());         // turn AFTER the release, not mid
                if (t == 58) {                                  // THEN the gale fires along his gaze
                    float yaw = getYRot() * (float) (Math.PI / 180);
                    Vec3 dir = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                    // The gale is a 30-block line along his facing; foes within 4 blocks of it,
                    // measured flat, are hit.
                    Vec3 a = position(), b = a.add(dir.scale(30));
                    for (LivingEntity p : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(a, b).inflate(4, 3, 4), HypostasisEntity::foe)) {
                        if (distToSegment(p.position(), a, b) <= 4)
                            { p.hurt(damageSources().mobAttack(this), dmg(6.0f)); knock(p, dir, 0.9, 0.3); }
                    }
                    level.playSound(null, blockPosition(), SoundEvents.BREEZE_SHOOT,
                            SoundSource.HOSTILE, 2.0f, 0.5f);
                }
                if (t == 132) playClip("CoreOutLoop");
                if (t == 172) playClip("CoreOutAS");
                // The core is open from tick 92 until the move ends at 209.
                open(t >= 92);
                if (t >= 209) endMove(30);
            }
            case VACUUM -> {                                // pull, burst, then the core opens
                if (t == 46) playClip("VortexLoop");
                // Pulling runs from tick 30 to 85, with damage ticks at 40, 60 and 80. The pull
                // reaches 10 blocks, but damage reaches only VORTEX_R (8).
                boolean pulling = t >= 30 && t < 86;
                // The core is open for ticks 25–108, shut for 109–132 around the burst at 127,
                // then open again from 133 until the move ends at 230.
                open((t >= 25 && t < 109) || (t >= 133));
                if (t == 153) playClip("CoreOutLoop");
                if (t == 193) playClip("CoreOutAS");
                if (pulling) {
                    pull(position(), 10.0, 0.09);
                    if (t % 20 == 0)
                        for (LivingEntity p : foesNear(position(), VORTEX_R, 3))
                            p.hurt(damageSources().mobAttack(this), dmg(1.5f));
                }
                if (t == 86) playClip("VortexAS");
                if (t == 127) { burst(level, position(), VORTEX_R, 9f, 1.4, 0.5); warn(null, 0); }
                if (t >= 230) endMove(40);
            }
            case CLAP -> {                                  // frontal 150° cone
                if (t == 29) {
                    float yaw = getYRot() * (float) (Math.PI / 180);
                    Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
                    for (LivingEntity p : foesNear(position(), 7, 3)) {
                        Vec3 to = p.position().subtract(position()).multiply(1, 0, 1);
                        // cos 75° ≈ 0.26, so anything more than 75° off his facing on either side
                        // is spared. A foe at his exact position has no direction and is always
                        // hit.
                        if (to.lengthSqr() > 1e-4 && to.normalize().dot(fwd) < Math.cos(Math.toRadians(75)))
                            continue;
                        p.hurt(damageSources().mobAttack(this), dmg(6.0f));
                        knock(p, to, 0.8, 0.4);
                    }
                    warn(null, 0);
                    level.playSound(null, BlockPos.containing(aim), SoundEvents.ANVIL_LAND,
                            SoundSource.HOSTILE, 1.0f, 0.5f);
                }
                open(t >= 51);
                if (t >= 127) endMove(25);
            }
            case METEORS -> {                               // three marked strikes, each leaving an updraft
                if (t == 27) playClip("CoreOutLoop");
                if (t == 67) playClip("CoreOutLoop");
                if (t == 107) playClip("CoreOutAS");
                for (int k = 0; k < 3; k++) {
                    // Marks come at ticks 20, 45 and 70, and falls at 42, 67 and 92. Each fall
                    // lands before the next mark overwrites aim, so one aim field serves all three
                    // strikes. With no target at a mark, that fall reuses the previous aim.
                    int mark = 20 + 25 * k, fall = mark + 22;
                    if (t == mark && target != null) {
                        aim = new Vec3(target.getX(), ground(target.getX(), target.getZ()), target.getZ());
                        warn(aim, 2.0f);
                        level.playSound(null, BlockPos.containing(aim), SoundEvents.BREEZE_INHALE,
                                SoundSource.HOSTILE, 1.4f, 0.8f);
                    }
                    if (t == fall) {
                        for (LivingEntity p : foesNear(aim, 2.0, 2.5)) {
                            if (p.getY() > aim.y + 2.5) continue;
                            p.hurt(damageSources().mobAttack(this), dmg(6.0f));
                            knock(p, p.position().subtract(aim), 0.7, 0.5);
                        }
                        level.playSound(null, BlockPos.containing(aim),
                                SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.HOSTILE, 2.0f, 0.7f);
                        WindUpdraft u = new WindUpdraft(ModEntities.WIND_UPDRAFT.get(), level);
                        // Each fall leaves an 80-tick updraft at the impact point.
                        u.setPos(aim.x, ground(aim.x, aim.z), aim.z);
                        u.setLife(80);
                        level.addFreshEntity(u);
                        warn(null, 0);
                    }
                }
                if (t >= 144) endMove(30);
            }
            case MISSILES -> {                              // three wind bullets at the target
                if (t == 30) playClip("RangeAtkLoop");
                // Three shots 12 ticks apart, fired from the core 2.2 blocks above his feet.
                if (t == 32 || t == 44 || t == 56) {
                    if (target != null) {
                        WindBullet b = new WindBullet(ModEntities.WIND_BULLET.get(), level);
                        b.setOwner(this);
                        b.setPos(core);
                        Vec3 dir = target.getEyePosition().subtract(core).normalize();
                        b.shoot(dir.x, dir.y, dir.z, 0.9f, 1.5f);
                        level.addFreshEntity(b);
                        level.playSound(null, blockPosition(), SoundEvents.BREEZE_SHOOT,
                                SoundSource.HOSTILE, 1.4f, 0.8f);
                    }
                }
                if (t == 72) playClip("RangeAtkAS");
                if (t >= 202) endMove(20);
            }
            case TORNADOES -> {                             // eight wild tornadoes + one on him
                if (t == 55) {
                    playClip("TornadoLoop");
                    for (LivingEntity p : foesNear(position(), 5, 3))
                        p.hurt(damageSources().mobAttack(this), dmg(1.5f)); // close-range hit on cast
                    for (int i = 0; i < 8; i++) {            // one per 45° around home, jittered
                        // One tornado per 45° sector, jittered by up to 0.5 rad and placed 6–18
                        // blocks from home rather than from him.
                        double a = i * Math.PI / 4 + random.nextDouble() * 0.5;
                        double r = 6 + random.nextDouble() * 12;
                        spawnTornado(level, home().x + Math.cos(a) * r, home().z + Math.sin(a) * r, false);
                    }
                    spawnTornado(level, getX(), getZ(), true);
                    level.playSound(null, blockPosition(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                            SoundSource.HOSTILE, 2.0f, 0.6f);
                }
                // down = 215: the tornado phase lasts 160 ticks, the core opens at 228 and the
                // move ends at 329.
                int down = 55 + 160;
                if (t == down) playClip("TornadoAS");
                if (t == down + 37) playClip("CoreOutLoop");
                if (t == down + 77) playClip("CoreOutAS");
                open(t >= down + 13);
                if (t >= down + 114) endMove(40);
            }
            case VACUUM_BURST -> {                          // draw the field orbs in while the ring hits
                if (t == 43) playClip("AreaAtkAS1");
                if (t == 51) playClip("AreaAtkLoop1");
                if (t >= 51 && t < 151) {
                    if (t % 10 == 0)
                        for (LivingEntity p : foesNear(position(), 4, 3)) {
                            p.hurt(damageSources().mobAttack(this), dmg(0.6f));
                            knock(p, p.position().subtract(position()), 0.5, 0.15);
                        }
                    // An orb is drawn every 18 ticks from tick 51 (51, 69, 87 …). The t > 60 guard
                    // keeps the first check from cutting the move short. From tick 69 on, an empty
                    // field jumps moveTick to 151, so AreaAtkAS2 plays on the next tick and the
                    // move ends 30 ticks later.
                    if ((t - 51) % 18 == 0) {
                        java.util.List<WindOrb> left = fieldOrbs();
                        if (!left.isEmpty()) left.get(random.nextInt(left.size())).drawIn();
                        else if (t > 60) moveTick = 151;    // stripped the field: close the window
                    }
                }
                if (t == 151) playClip("AreaAtkAS2");
                if (t >= 181) endMove(35);
            }
            case BLINK -> endMove(10);
        }
    }

    /** An orb reached him during the vacuum burst: a shockwave hits everyone close. */
    void orbAbsorbed() {
        // Shockwaves fire only during the vacuum burst; an orb arriving at any other time does
        // nothing here.
        if (move != Move.VACUUM_BURST || !(level() instanceof ServerLevel level)) return;
        for (LivingEntity p : foesNear(position(), 6.5, 3)) {
            p.hurt(damageSources().mobAttack(this), dmg(6f));
            knock(p, p.position().subtract(position()), 1.0, 0.35);
        }
        level.playSound(null, blockPosition(), SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
                SoundSource.HOSTILE, 2.0f, 0.9f);
        level.broadcastEntityEvent(this, SHOCKWAVE);
    }
    @Override
    public void handleEntityEvent(byte id) {
        if (id == SHOCKWAVE) HypostasisFx.shockwave(this);
        else super.handleEntityEvent(id);
    }

    private void spawnTornado(ServerLevel level, double x, double z, boolean centre) {
        WindTornado w = new WindTornado(ModEntities.WIND_TORNADO.get(), level);
        w.setup(this, home(), centre);
        w.setPos(x, ground(x, z), z);
        level.addFreshEntity(w);
    }

    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = new Vec3(b.x - a.x, 0, b.z - a.z);
        Vec3 ap = new Vec3(p.x - a.x, 0, p.z - a.z);
        // Flat distance to the clamped projection; the 1e-6 floor covers a zero-length segment.
        double t = Mth.clamp(ap.dot(ab) / Math.max(1e-6, ab.lengthSqr()), 0, 1);
        return ap.subtract(ab.scale(t)).length();
    }

    /** Drift foes horizontally toward a point; those within 1.2 blocks are left alone. */
    private void pull(Vec3 at, double r, double strength) {
        for (LivingEntity p : foesNear(at, r, 4)) {
            Vec3 in = at.subtract(p.position()).multiply(1, 0, 1);
            if (in.length() < 1.2) continue;
            p.setDeltaMovement(p.getDeltaMovement().add(in.normalize().scale(strength)));
            p.hurtMarked = true;
        }
    }

    /** Shove-burst everyone near a point. */
    private void burst(ServerLevel level, Vec3 at, double r, float damage, double out, double up) {
        for (LivingEntity p : foesNear(at, r, 3)) {
            p.hurt(damageSources().mobAttack(this), dmg(damage));
            knock(p, p.position().subtract(at), out, up);
        }
        level.playSound(null, BlockPos.containing(at),
                SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.HOSTILE, 2.0f, 0.7f);
    }

    static void knock(LivingEntity p, Vec3 dir, double out, double up) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        Vec3 v = flat.lengthSqr() < 1e-4 ? new Vec3(0, up, 0)
                : flat.normalize().scale(out).add(0, up, 0);
        // This replaces the current velocity rather than adding to it; with no horizontal
        // direction only the upward part applies. hurtMarked has the new motion sent to players.
        p.setDeltaMovement(v);
        p.hurtMarked = true;
    }

    /** A tornado brushed a foe. */
    void tornadoHit(LivingEntity p, float damage) {
        // Each foe takes tornado damage at most once per 20 ticks, whichever tornado touches it;
        // the throttle map is cleared on every startMove.
        if (hitOnce(p, 20)) {
            p.hurt(damageSources().mobAttack(this), dmg(damage));
            knock(p, p.position().subtract(position()), 0.4, 0.5);
        }
    }

    // ---------- second wind ----------

    private void startSecondWind() {
        ServerLevel level = (ServerLevel) level();
        this.move = null;
        this.lead = Lead.NONE;
        warn(null, 0);
        open(false);
        this.entityData.set(WIND, true);
        this.windTicks = 0;
        // Back to the arena centre; one orb with an updraft under it per remaining orb.
        Vec3 h = home();
        teleportTo(h.x, h.y, h.z);
        bossBar.setName(Component.translatable("entity.wanderers.hypostasis_anemo.second_wind"));
        playClip("ElectricDefenceBS");
        orbs.clear();
        for (int i = 0; i < orbsLeft; i++) {
            // Remaining orbs are spread evenly on a 6.5-block circle around home, 90° apart for
            // four and offset by 0.4 rad. Each orb floats 8 blocks above a 9-high updraft that
            // lasts the whole Second Wind.
            double a = i * Math.PI * 2 / Math.max(1, orbsLeft) + 0.4;
            double x = h.x + Math.cos(a) * 6.5, z = h.z + Math.sin(a) * 6.5;
            double g = ground(x, z);
            WindOrb o = new WindOrb(ModEntities.WIND_ORB.get(), level);
            o.setup(this, 0);
            o.setPos(x, g + 8, z);          // up in the air, reached by riding the updraft
            level.addFreshEntity(o);
            orbs.add(o.getUUID());
            WindUpdraft u = new WindUpdraft(ModEntities.WIND_UPDRAFT.get(), level);
            u.setPos(x, g, z);
            u.setLife(SECOND_WIND_TICKS);
            u.setHeight(9f);
            level.addFreshEntity(u);
        }
        level.playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE, 2.0f, 1.2f);
    }

    /** An orb was taken — one fewer orb for the next Second Wind. */
    void orbTaken(UUID orb) {
        // Only orbs from the current Second Wind count, and each only once: a repeat or unknown
        // UUID is not in the list and changes nothing.
        if (orbs.remove(orb)) orbsLeft = Math.max(0, orbsLeft - 1);
    }

    private void tickSecondWind(ServerLevel level) {
        int t = windTicks++;
        // The core cycles while the gale runs.
        if (t == 27) playClip("CoreOutLoop");
        // CoreOutLoop restarts every 40 ticks (27, 67, … 227), then CoreOutAS plays at 263; the
        // gale ends at 300.
        if (t > 27 && (t - 27) % 40 == 0 && t < 215 + 48) playClip("CoreOutLoop");
        if (t == 215 + 48) playClip("CoreOutAS");
        if (t < SECOND_WIND_TICKS) return;
        // The gale ran out: every orb still in play is removed and heals him 12.5% of max health.
        int kept = 0;
        for (UUID id : orbs) {
            Entity o = level.getEntity(id);
            if (o != null) { o.discard(); kept++; }
        }
        orbs.clear();
        this.entityData.set(WIND, false);
        // Each orb still in the world heals 12.5% of max health; four kept orbs at a 300 max
        // restore 150. Orbs already gone don't count.
        setHealth(Math.min(getMaxHealth(), getHealth() + getMaxHealth() * 0.125f * kept));
        bossBar.setName(barName());
        // Core open for rebornOpen ticks before the fight resumes.
        this.move = Move.BLINK;       // marker move; aiStep counts down rebornOpen instead
        this.lead = Lead.NONE;
        this.moveTick = 0;
        // The core stays exposed for 80 ticks (4 s). aiStep returns before the move dispatch while
        // this counts down, then calls endMove(20).
        this.rebornOpen = 80;
        open(true);
        playClip("CoreOutAS");
        level.playSound(null, blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.HOSTILE, 2.0f, 1.3f);
    }

    // ---------- immunity / defence ----------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Wall, fall and drowning damage are ignored.
        if (source.is(net.minecraft.world.damagesource.DamageTypes.IN_WALL)
                || source.is(net.minecraft.world.damagesource.DamageTypes.FALL)
                || source.is(net.minecraft.world.damagesource.DamageTypes.DROWN)) return false;
        // Clients take the vanilla path; every rule below runs only on the server.
        if (this.level().isClientSide) return super.hurt(source, amount);
        // /kill and the void bypass the gale, toughness, the shell and the Second Wind.
        boolean kill = source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypes.FELL_OUT_OF_WORLD);
        // Attacking the dormant boss wakes it.
        if (isDormant() && source.getEntity() instanceof LivingEntity p && foe(p)) {
            targetId = p.getUUID();
            wake();
        }
        if (isSecondWind() && !kill) return false;   // invulnerable in the gale — only the orbs
        // Damage order: ×0.9, then ÷toughness, then ×SHELL (0) while the core is closed. For
        // example, 10 damage at toughness 1.35 with the core open lands as about 6.7.
        amount *= RES;
        if (!kill) amount /= toughness;
        if (!isOpen() && !kill) {                        // closed core: blocked
            amount *= SHELL;
            if (source.getEntity() instanceof LivingEntity le && foe(le))
                level().playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK,
                        SoundSource.HOSTILE, 0.8f, 1.4f);
        }
        // A hit that would leave him at or below 5% of max health while orbs remain never lands.
        // Health is pinned at exactly 5% (15 of a 300 max) and the Second Wind starts. Returning
        // true without calling super skips the normal hurt handling, so hurtTime is set here by
        // hand.
        if (!kill && orbsLeft > 0 && getHealth() - amount <= getMaxHealth() * 0.05f) {
            setHealth(getMaxHealth() * 0.05f);
            this.hurtTime = 10;
            startSecondWind();
            return true;
        }
        return super.hurt(source, amount);
    }

    /** Heal back the given amount of damage while alive. */
    public void refundAnemo(float damage) {
        if (damage > 0 && this.isAlive()) this.heal(damage);
    }

    @Override
    public void die(DamageSource source) {
        // Super runs first, then combat state is cleared so no move, warning or open core lasts
        // into the death animation.
        super.die(source);
        if (this.level().isClientSide) return;
        this.move = null;
        warn(null, 0);
        open(false);
        this.entityData.set(WIND, false);
        bossBar.setProgress(0);
        // DyingBS plays while the death timer runs out.
        playClip("DyingBS");
        level().playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.HOSTILE, 2.0f, 0.8f);
    }

    @Override
    protected void tickDeath() {
        // After DEATH_TICKS he is removed and a Trounce Blossom carrying the reward takes his place.
        this.deathTime++;
        if (this.level().isClientSide) return;
        ServerLevel level = (ServerLevel) this.level();
        if (this.deathTime % 4 == 0)
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.2, getZ(),
                    3, 0.4, 0.4, 0.4, 0.02);
        if (this.deathTime >= DEATH_TICKS && !this.isRemoved()) {
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 1.2, getZ(),
                    60, 0.3, 0.3, 0.3, 0.25);
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 1.2, getZ(),
                    20, 0.6, 0.4, 0.6, 0.05);
            level.playSound(null, blockPosition(),
                    SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), SoundSource.HOSTILE, 2.0f, 1.0f);
            // The reward is 120 + 60 × world level: 120 at level 0, 420 at level 5.
            TrounceBlossom b = new TrounceBlossom(ModEntities.TROUNCE_BLOSSOM.get(), level);
            b.setReward(120 + 60 * worldLevel, worldLevel);    // paid where he stood, at his level
            b.setPos(getX(), ground(getX(), getZ()), getZ());
            b.setYRot(getYRot());
            level.addFreshEntity(b);
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    /** XP is paid through the blossom instead. */
    @Override
    public boolean shouldDropExperience() { return false; }
    /**
     * Vanilla knockback does nothing; together with the zeroed velocity in aiStep, he stays
     * wherever his own movement puts him.
     */
    @Override
    public void knockback(double strength, double x, double z) {}

    // ---------- networking / boss bar / save ----------

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Restart the clip whenever CLIP_SEQ changes: looping clips loop, the rest play once
        // and then fall back to the idle loop.
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            // While asleep nothing plays, and playedSeq is reset so whatever seq arrives after
            // waking starts its clip.
            if (isDormant()) { playedSeq = -1; return PlayState.STOP; }
            int seq = this.entityData.get(CLIP_SEQ);
            if (seq != playedSeq) {
                playedSeq = seq;
                String clip = this.entityData.get(CLIP);
                state.getController().forceAnimationReset();
                // A one-shot clip falls back into the Standby loop by itself, with no further sync
                // needed.
                state.getController().setAnimation(loops(clip)
                        ? RawAnimation.begin().thenLoop("animation.hypostasis_anemo." + clip)
                        : RawAnimation.begin().thenPlay("animation.hypostasis_anemo." + clip)
                                .thenLoop("animation.hypostasis_anemo." + IDLE));
            }
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
    @Override
    public AABB getBoundingBoxForCulling() {
        return this.getBoundingBox().inflate(30);
    }
    @Override
    public boolean isPushable() {
        return false;
    }
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Dormant", isDormant());
        // The orb count survives reloads, so taken orbs stay taken; world level and toughness are
        // recomputed on the next wake.
        tag.putInt("Orbs", orbsLeft);
        if (home != null) {
            tag.putDouble("HomeX", home.x);
            tag.putDouble("HomeY", home.y);
            tag.putDouble("HomeZ", home.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Without the tag, the constructor's ORBS stays.
        if (tag.contains("Orbs")) orbsLeft = tag.getInt("Orbs");
        // Without a saved home it stays null and is set again on the next wake.
        if (tag.contains("HomeX"))
            home = new Vec3(tag.getDouble("HomeX"), tag.getDouble("HomeY"), tag.getDouble("HomeZ"));
        // Combat state is not saved: always load asleep, the next wake re-enters combat.
        sleep();
    }
}
