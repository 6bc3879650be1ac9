package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.companion.combat.ChillSystem;
import com.lanvetix.wanderers.companion.combat.ColumbinaCharged;
import com.lanvetix.wanderers.companion.combat.FrostField;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.companion.combat.HitStun;
import com.lanvetix.wanderers.companion.combat.MoonlitMelancholy;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.combat.UltimateEnergy;
import com.lanvetix.wanderers.companion.social.CombatBarks;
import com.lanvetix.wanderers.companion.stat.StatBlock;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.companion.traversal.Traversal;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

public class CompanionEntity extends TamableAnimal implements GeoEntity {

    /** Game time at which the ice shell was formed. */
    private static final EntityDataAccessor<Long> ICE_SHELL_START = SynchedEntityData.defineId(CompanionEntity.class,
            EntityDataSerializers.LONG);
    /** Where the ice shell was formed. */
    private static final EntityDataAccessor<Vector3f> ICE_SHELL_POS = SynchedEntityData.defineId(CompanionEntity.class,
            EntityDataSerializers.VECTOR3);

    private int pendingKurageSpawn = -1; // >=0 = a kurage spawn is pending
    private int shardStormTick = -1;      // >=0 = Drip Drop Shard Storm in progress (counts up)
    private double shardStormGroundY = 0; // ground Y where the storm was cast; ice rises from here
    private boolean shardStormHovering = false; // currently in the brief no-gravity hover
    private final List<IceShard> stormShards = new ArrayList<>();
    private int pendingSpiritBeam = -1; // >=0 = Great Spirit's Wrath wind-up
    private final UltimateEnergy ultimateEnergy = new UltimateEnergy();
    private int pendingUltimateBurst = -1; // >=0 = ultimate cast wind-up
    private int ultimateActiveTicks = 0;   // while > 0 the Nereid's Ascension window is open
    private int ultimateIntangibleTicks = 0; // while > 0 she's intangible
    private int burstFxTicks = 0;          // countdown for the ultimate burst VFX
    private int ultHitStacks = 0;          // reset whenever the ultimate opens
    private int contractCooldown = 0;

    private int contractShellTicks = 0;
    private boolean spiritResting;
    private final Traversal traversal = new Traversal(this);
    private int ultimateWings = 0;        // wings-out window after the ultimate

    private int ultimateWingTick = 0;

    private int elFuraTick = -1;      // >=0 = El-Fura in progress

    private int shatterTick = -1;      // >=0 = shatter in progress

    private int elHumaTick = -1;

    /** The Great Spirit's Wrath -- throw a large ice energy ball that bursts on contact, optionally
     *  chilling. */
    private void throwSpiritBeam(ServerLevel server) {
        net.minecraft.world.entity.LivingEntity target = getTarget();
        // The current target is kept only if alive and within 16 blocks (compared squared: 256).
        // Otherwise the nearest live foe inside a 16-block box is picked instead. The box corners
        // reach past 16 blocks, so a corner foe can be chosen.
        if (target == null || !target.isAlive() || this.distanceToSqr(target) > 16 * 16) {
            target = server.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                            getBoundingBox().inflate(16),
                            e -> e.isAlive() && Threat.isFoeOf(this, e)).stream()
                    .min(java.util.Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        }
        // With no target at all the cast does nothing, and no ball is spawned.
        if (target == null) return;
        StatBlock stats = computeStats();
        boolean wrath = traitValue("great_spirits_wrath") > 0;
        // Big flashy ball -- wrath multiplies it by 1.5. Params resolve the upgrade tiers.
        double dmg = (4.0 + stats.get(StatKey.ATTACK_DAMAGE) * identityScalingPower(stats) * 3.0)
                * (1 + abilityParam("skill", "damage_mult")) * (wrath ? 1.5 : 1.0);
        // Crit is rolled once, so the whole ball either crits or doesn't.
        if (stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE)) dmg *= 1 + stats.get(StatKey.CRIT_DMG);
        float radius = 2.5f + (float) abilityParam("skill", "radius") + (wrath ? 2f : 0f); // big ball
        // The ball chills harder than storm shards do: 3 + potency here, against 1 + potency
        // there.
        int chill = traitValue("apply_chill") > 0 ? 3 + (int) traitValue("chill_potency") : 0;
        IceShard ball = new IceShard(server, this, frontCastPos(), target, (float) dmg, chill);
        ball.setSkillBurst(radius);
        server.addFreshEntity(ball);
    }

    /** Drip Drop Shard Storm: a 12-tick wind-up, then the shards are conjured (with a hover when
     *  there is room overhead); at tick 40 they are loosed, at tick 62 the move ends. */
    private void tickShardStorm(ServerLevel server) {
        // This check runs before the hover block, so the hover starts on the same tick the shards
        // are filed.
        if (shardStormTick == 12) {                    // wind-up done → rise
            // Hover only if there's room overhead; otherwise conjure at her feet.
            boolean open = hasHeadroom(3);
            if (open) {
                shardStormHovering = true;
                setNoGravity(true);                        // hover for the conjuration
            }
            summonShardStorm(server, open);                // file the storm into an arc (open) or ring (cave)
        }
        // Navigation, velocity and gravity are all cancelled every tick, so only the lerp moves
        // her. Otherwise pathing or falling would fight the lift.
        if (shardStormHovering) {                          // pinned aloft through the channel
            getNavigation().stop();
            // The lift fraction is added directly in blocks, so she rises at most one block above
            // the cast height.
            double desiredY = shardStormGroundY + shardLiftAmount(shardStormTick);
            // Each tick closes 35% of the remaining gap, which smooths out the kinks in the lift
            // curve.
            setPos(getX(), net.minecraft.util.Mth.lerp(0.35, getY(), desiredY), getZ());
            setDeltaMovement(0, 0, 0);
        }
        if (shardStormTick == 40) {                    // mid-channel → the storm is unleashed
            // At tick 40 the lift is in its hang (1.0), so the volley leaves from her highest
            // point.
            if (stormShards.isEmpty()) launchShardStorm(server);   // conjure + fire
            else releaseShardStorm(server);                        // filed shards → homing volley
        }
        // Ending returns before the increment, so shardStormTick rests at -1 and isCasting()
        // releases her.
        if (shardStormTick >= 62) {                    // ~3 s total — comes back down
            setNoGravity(false);
            shardStormHovering = false;
            shardStormTick = -1;
            // Shards already loosed were cleared from the list at release, so only shards that
            // were never loosed are despawned here.
            discardHeldShards();                       // drop any shards still held
            return;
        }
        shardStormTick++;
    }

    /** The storm's shard count: 6 plus the skill tree's shard_count upgrade. */
    private int shardStormCount() { return 6 + (int) abilityParam("shard_storm", "shard_count"); }

    /** File the storm's shards around her -- a wide arc behind her in the open, a full 360°
     *  ring low around her when there's a ceiling. */
    private void summonShardStorm(ServerLevel server, boolean spread) {
        // If count is zero or less, neither loop runs, and there is no division by zero in the
        // ring.
        int count = shardStormCount();
        int chill = traitValue("apply_chill") > 0 ? 1 + (int) traitValue("chill_potency") : 0;
        com.lanvetix.wanderers.companion.stat.StatBlock stats = computeStats();
        double yaw = getYHeadRot() * Mth.DEG_TO_RAD;
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);   // forward (on the horizontal)
        double px = Math.cos(yaw), pz = Math.sin(yaw);    // perpendicular
        for (int i = 0; i < count; i++) {
            double ox, oz, holdY;
            if (spread) {  // a wide arc held up behind her
                // The count > 1 guard keeps a single shard from dividing by zero. With 6 shards,
                // lat steps -0.5, -0.3 … +0.5, so the arc spans 6.5 blocks side to side.
                double lat = count > 1 ? ((double) i / (count - 1)) - 0.5 : 0;   // -0.5 .. +0.5
                // The depth cycles 1.2, 1.9, 2.6 blocks behind her, and the height cycles 3.0,
                // 3.6, 4.2, so neighbouring shards don't overlap.
                double back = 1.2 + (i % 3) * 0.7;
                ox = px * lat * 6.5 - fx * back;
                oz = pz * lat * 6.5 - fz * back;
                holdY = 3.0 + (i % 3) * 0.6;
            } else {       // cave: a full 360° ring
                double angle = (Math.PI * 2) * i / count;
                // Alternate shards sit at radius 1.1 and 1.4, staggering the ring.
                double r = 1.1 + (i % 2) * 0.3;
                ox = Math.cos(angle) * r;
                oz = Math.sin(angle) * r;
                holdY = 1.2 + (i % 3) * 0.2;
            }
            Vec3 hold = new Vec3(getX() + ox, getY() + holdY, getZ() + oz);
            // Each shard spawns just above her feet and drifts up at 0.35 per tick toward its hold
            // point.
            Vec3 spawn = new Vec3(getX() + ox, getY() + 0.1, getZ() + oz);
            IceShard shard = new IceShard(server, this, spawn, new Vec3(0, 0.35, 0), shardStormDamage(stats), chill);
            shard.setHold(hold);                       // held in place until released
            server.addFreshEntity(shard);
            stormShards.add(shard);
        }
    }

    /** The follow-up beat: every filed shard is loosed to home on a random foe in LOS. */
    private void releaseShardStorm(ServerLevel server) {
        List<net.minecraft.world.entity.LivingEntity> targets = hostileTargets(server);
        for (IceShard shard : stormShards) {
            if (!shard.isAlive()) continue;
            // With no foe in sight, the shard gets no homing target, but it still leaves the held
            // list.
            if (!targets.isEmpty()) shard.setHoming(targets.get(getRandom().nextInt(targets.size())));
        }
        // Clearing here hands the loosed shards off, so discardHeldShards() at tick 62 no longer
        // touches them.
        stormShards.clear();
    }

    /** Every shard still held comes off the books and despawns. */
    private void discardHeldShards() {
        for (IceShard shard : stormShards) if (shard.isAlive()) shard.discard();
        stormShards.clear();
    }

    /** Storm targets: foes within 16 blocks that she has line of sight to. */
    private List<net.minecraft.world.entity.LivingEntity> hostileTargets(ServerLevel server) {
        // The search is a box inflated by 16, so foes a little past 16 blocks in its corners still
        // count.
        return server.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                getBoundingBox().inflate(16), m -> m.isAlive()
                && com.lanvetix.wanderers.companion.combat.Threat.isFoeOf(this, m)
                && hasLineOfSight(m));
    }

    /** Per-shard storm damage: her AD x AP, a chance to crit, and the move's own multiplier. */
    private float shardStormDamage(com.lanvetix.wanderers.companion.stat.StatBlock stats) {
        // Crit is rolled per call, so each shard crits independently even when they share one
        // stats read.
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * stats.get(StatKey.ABILITY_POWER)
                * (1 + abilityParam("shard_storm", "damage_mult"));
        if (stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE))
            dmg *= 1 + stats.get(StatKey.CRIT_DMG);
        return (float) dmg;
    }

    /** Lift (0→1 as fraction of the rise): a 12-tick ascent, a 30-tick hang and an 8-tick descent. */
    private double shardLiftAmount(int t) {
        if (t < 12) return 0.0;       // wind-up -- still planted
        if (t < 24) return (t - 12) / 12.0;  // ascent (12 ticks)
        if (t < 54) return 1.0;       // hang (30 ticks = ~1.5 s)
        if (t < 62) return 1.0 - (t - 54) / 8.0;  // descent (8 ticks)
        return 0.0;
    }

    /** Is there room for her bounding box in each of the {@code blocks} blocks straight above her? */
    private boolean hasHeadroom(int blocks) {
        for (int i = 1; i <= blocks; i++) {
            // The whole bounding box is shifted up one block at a time. Any collision at any step
            // rules out the hover.
            if (!level().noCollision(getBoundingBox().move(0, i, 0))) return false;
        }
        return true;
    }

    private void launchShardStorm(ServerLevel server) {
        List<net.minecraft.world.entity.LivingEntity> targets = hostileTargets(server);
        int count = shardStormCount();
        int chill = traitValue("apply_chill") > 0 ? 1 + (int) traitValue("chill_potency") : 0;
        var stats = computeStats();               // one read for the whole storm
        // The shards burst upward from just above her head.
        Vec3 origin = position().add(0, getBbHeight() + 0.4, 0);
        for (int i = 0; i < count; i++) {
            // The spawn jitter is ±0.3 blocks horizontally and 0 to 0.3 upward. The launch speed
            // is 0.6 to 0.8 up with ±0.125 sideways drift.
            Vec3 spawn = origin.add((getRandom().nextDouble() - 0.5) * 0.6,
                    getRandom().nextDouble() * 0.3, (getRandom().nextDouble() - 0.5) * 0.6);
            Vec3 up = new Vec3((getRandom().nextDouble() - 0.5) * 0.25, 0.6 + getRandom().nextDouble() * 0.2,
                    (getRandom().nextDouble() - 0.5) * 0.25);
            IceShard shard = new IceShard(server, this, spawn, up, shardStormDamage(stats), chill);
            if (!targets.isEmpty())   // home on a random foe in range, if there is one
                shard.setHoming(targets.get(getRandom().nextInt(targets.size())));
            server.addFreshEntity(shard);
        }
    }

    /* --- Ultimate: Nereid's Ascension ---------------------------------------------- */

    /** Not re-castable while the burst is winding up, the Ascension is running, or she's
     *  still intangible. */
    public boolean isUltimateReady() {
        // Her kit decides readiness and casting on its own, so none of the checks below apply to
        // her.
        if (RaidenKit.isHer(this)) return RaidenKit.ultimateReady(this);
        return hasAbility("nereids_ascension") && ultimateEnergy.ready() && pendingUltimateBurst < 0
                && ultimateActiveTicks <= 0 && ultimateIntangibleTicks <= 0 && !isCasting();
    }

    public boolean isUltimateActive() { return ultimateActiveTicks > 0; }

    public boolean isIntangible() { return ultimateIntangibleTicks > 0; }

    public void castUltimate() {
        if (RaidenKit.isHer(this)) {
            RaidenKit.castUltimate(this);
            return;
        }
        if (level() instanceof ServerLevel && isUltimateReady()) {
            playActionAnim("ultimate");
            pendingUltimateBurst = 25;
            // Intangibility (43 ticks) outlasts the 25-tick wind-up by 18 ticks, so she is still
            // untouchable just after the burst lands.
            ultimateIntangibleTicks = 43;
            // The gauge is spent at cast time, not when the burst lands.
            ultimateEnergy.spend(700);
            CombatBarks.ultimate(this);
        }
    }

    /** The ultimate lands: nearby foes are knocked back, the Ascension window opens and
     *  nearby allies are cleansed. */
    private void ultimateBurst(ServerLevel server) {
        List<LivingEntity> foes = server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(5.0),
                e -> e.isAlive() && Threat.isFoeOf(this, e));
        for (LivingEntity foe : foes) {
            // The vector points from the foe toward her. knockback() pushes opposite to the vector
            // it is given, so foes are thrown away from her.
            double dx = getX() - foe.getX();
            double dz = getZ() - foe.getZ();
            // A foe at her exact position would give a zero-length direction, so a tiny random one
            // is used so the push still has a heading.
            if (dx * dx + dz * dz < 0.0001) {   // standing on top of her: pick a tiny random direction
                dx = (Math.random() - 0.5) * 0.01;
                dz = (Math.random() - 0.5) * 0.01;
            }
            foe.knockback(1.5, dx, dz);
        }
        burstFxTicks = 30;
        // The base window is 260 ticks (13 s), plus the upgrade's extra ticks.
        ultimateActiveTicks = 260 + (int) abilityParam("nereids_ascension", "duration_ticks");
        ultHitStacks = 0;
        // "Not a foe" covers herself and any living entity Threat doesn't mark hostile, so
        // neutrals inside 8 blocks are cleansed too.
        for (LivingEntity ally : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(8.0),
                e -> e.isAlive() && !Threat.isFoeOf(this, e))) {
            HarleyKit.cleanse(ally);
        }
        UltimateHaloEntity.spawnFor(server, this);
    }

    /* --- Moonlit Melancholy ---------------------------------------------------------- */

    private int melancholyTicks = 0;
    private double melancholyRadius = 0.0;
    private List<Entity> melancholyFlowers = List.of();
    /**
     * The same radius sizes both the damage search and the particle spread, so the visuals match
     * the hit area.
     */
    private static final double SHATTER_RADIUS = 3.5;
    /**
     * At 20 ticks per second, 48000 ticks is 40 minutes.
     */
    private static final int CONTRACT_COOLDOWN = 48000;
    private static final int CONTRACT_SHELL_TICKS = 80;
    private static final float CONTRACT_REVIVE_FRACTION = 0.3F;
    private static final int CONTRACT_BREATH_REFUND = 20;
    private String voiceWhenAlone;
    private CartethyiaKit cartethyiaKit;
    private int emojiTicks;
    private int faceTicks;
    private static final long CONVERSATION_WINDOW_TICKS = 7200L;
    private static final int CONVERSATION_WINDOW_CAP = 3;
    private static final double FROZEN_FOCUS_RADIUS = 10.0;

    public List<Entity> getMoonlitFlowers() { return melancholyFlowers; }

    public void setMoonlitFlowers(List<Entity> flowers) { melancholyFlowers = flowers; }

    public boolean isMoonlitMelancholyActive() { return melancholyTicks > 0; }

    public boolean isMoonlitMelancholyReady() {
        return hasAbility("trilune_blessing") && ultimateEnergy.ready() && pendingUltimateBurst < 0
                && melancholyTicks <= 0 && ultimateIntangibleTicks <= 0 && !isCasting();
    }

    public void castMoonlitMelancholy() {
        if (level() instanceof ServerLevel && isMoonlitMelancholyReady()) {
            playActionAnim("ultimate");
            // The eyes stay revealed for the 27-tick wind-up plus the field's duration, plus 100
            // ticks more.
            int span = 27 + MoonlitMelancholy.durationFor(this);
            pendingUltimateBurst = 27;
            ultimateIntangibleTicks = 40;
            // This costs more than Nereid's Ascension (1200 against 700).
            ultimateEnergy.spend(1200);
            revealEyes(span + 100);
            ultimateWings = 70;
            ultimateWingTick = hasWingsOut() ? 20 : 0;
        }
    }

    private void moonlitMelancholyEnd(ServerLevel server) {
        melancholyTicks = 0;
        MoonlitMelancholy.close(this, server, melancholyRadius);
        veilEyes();
        ultimateWings = 0;
        ultimateWingTick = 0;
        // Wings are stowed only if they are still in phase 6 at the close.
        if (getWingPhase() == 6) stowWings();
    }

    private void moonlitMelancholyOpen(ServerLevel server) {
        melancholyRadius = MoonlitMelancholy.radiusFor(this);
        melancholyTicks = MoonlitMelancholy.durationFor(this);
        MoonlitMelancholy.open(this, server, melancholyRadius, melancholyTicks);
    }

    /** Counts the field down, blessing the area once a second and closing it at the end. */
    private void tickMoonlitMelancholy(ServerLevel server) {
        if (melancholyTicks <= 0) return;
        // The decrement comes first, so the close fires on the tick the count reaches zero, and
        // the bless never fires on that same tick.
        if (--melancholyTicks <= 0) {
            moonlitMelancholyEnd(server);
            return;
        }
        // Worked example: a 100-tick field blesses at 80, 60, 40 and 20 remaining, but not at 100
        // or 0.
        if (melancholyTicks % 20 == 0) MoonlitMelancholy.bless(this, server, melancholyRadius, melancholyTicks);
    }

    /* --- Frozen World ------------------------------------------------------------------ */

    public boolean isFrozenWorldReady() {
        return hasAbility("frozen_world") && ultimateEnergy.ready() && pendingUltimateBurst < 0
                && ultimateIntangibleTicks <= 0 && !isCasting();
    }

    /** True while any action, cast, stun or movement locks her out of starting another. */
    public boolean isCasting() {
        // && binds tighter than ||, so each cartethyia() check runs only when cartethyia() is
        // non-null.
        return isDowned() || isStaggered() || HitStun.isStunned(this)
                || cartethyia() != null && cartethyia().dodgeTicksLeft() > 0 || isEscaping() || isConsuming()
                || isCastingBubble() || isThrowingShield() || isRising() || isGettingUp() || spiritResting
                || isRevealing() || isOniTransforming() || pendingKurageSpawn >= 0 || shardStormTick >= 0
                || elFuraTick >= 0 || elHumaTick >= 0 || shatterTick >= 0 || pendingSpiritBeam >= 0
                || pendingUltimateBurst >= 0 || ultimateIntangibleTicks > 0 || RaidenKit.isCastingSkill(this)
                || RaidenKit.isBlinking(this) || RaidenKit.isGuarding(this) || RaidenKit.isRushing(this)
                || traversal.inMotion() || RaidenKit.isBlading(this) || RaidenKit.isTransforming(this)
                || RaidenKit.isPuppetUlt(this) || isAuthorityBusy() || isChangingForm() || isDodging()
                || ColumbinaCharged.isActive(this) || cartethyia() != null && cartethyia().isBusy();
    }

    /** Spends the gauge on cast. */
    public void castFrozenWorld() {
        if (level() instanceof ServerLevel && isFrozenWorldReady()) {
            playActionAnim("ultimate");
            pendingUltimateBurst = 20;
            ultimateIntangibleTicks = 30;
            // Worked example: a cooldown_mult of -0.3 gives a cost of 700. The 40 floor keeps the
            // cost positive even when the multiplier reaches -0.96 or lower.
            ultimateEnergy.spend((int) Math.max(40,
                    1000.0 * (1 + abilityParam("frozen_world", "cooldown_mult"))));
        }
    }

    /** The Frozen World lands -- a wide magic hit that freezes every surviving foe, leaving
     *  an icy-ground field behind. */
    private void frozenWorldBurst(ServerLevel server) {
        // One radius drives the hit box, the frost field and the VFX ring. The hit search is a
        // box, so foes in its corners beyond the round field are hit too.
        double radius = 5 + abilityParam("frozen_world", "radius");
        double dmgMult = 1 + abilityParam("frozen_world", "damage_mult");
        // One read for the whole burst -- consistent scaling.
        var stats = computeStats();
        double atkAp = stats.get(StatKey.ATTACK_DAMAGE) * stats.get(StatKey.ABILITY_POWER);
        for (net.minecraft.world.entity.LivingEntity foe : server.getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class, getBoundingBox().inflate(radius), e -> e.isAlive()
                && com.lanvetix.wanderers.companion.combat.Threat.isFoeOf(this, e))) {
            double dmg = (6.0 + atkAp * 4.0) * dmgMult;
            // Crit is rolled per foe.
            if (stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE)) dmg *= 1 + stats.get(StatKey.CRIT_DMG);
            foe.hurt(com.lanvetix.wanderers.companion.combat.CompanionDamage.magic(level(), this, this), (float) dmg);
            // Only foes that survive the hit are frozen, so a foe killed by the burst is never
            // frozen.
            if (foe.isAlive()) ChillSystem.forceFreeze(this, foe);
        }
        // The icy ground, optionally chilling whoever stands in it.
        int icyTicks = 60 + (int) abilityParam("frozen_world", "icy_ground_ticks");
        boolean icyChills = traitValue("icy_ground_chills") > 0;
        FrostField.spawn(server, position(), radius, icyTicks, icyChills, this);
        frozenWorldVfx(server, radius);
    }

    /** Snow burst over the whole area plus a ring of snowflakes at its edge. */
    private void frozenWorldVfx(ServerLevel server, double radius) {
        double x = getX(), y = getY(), z = getZ();
        server.sendParticles(ParticleTypes.SNOWFLAKE, x, y + 1.0, z, 140, radius * 0.5, 1.0, radius * 0.5, 0.06);
        server.sendParticles(ParticleTypes.ITEM_SNOWBALL, x, y + 0.6, z, 70, radius * 0.5, 0.6, radius * 0.5, 0.03);
        int pts = 44;
        for (int i = 0; i < pts; i++) {
            // 44 points put the snowflakes about 8.2° apart around the edge.
            double a = (Math.PI * 2) * i / pts;
            server.sendParticles(ParticleTypes.SNOWFLAKE, x + Math.cos(a) * radius, y + 0.3, z + Math.sin(a) * radius,
                    2, 0.05, 0.12, 0.05, 0.02);
        }
    }

    /** A frozen foe shatters: its freeze breaks and every foe around it takes a magic hit. */
    public void shatterFrozen(net.minecraft.world.entity.LivingEntity shattered) {
        if (!(level() instanceof ServerLevel server)) return;
        // The freeze is broken before the hits land.
        ChillSystem.breakFreeze(shattered);
        var stats = computeStats();
        double atkAp = stats.get(StatKey.ATTACK_DAMAGE) * stats.get(StatKey.ABILITY_POWER);
        // The center is read before any damage, so a shattered foe that gets knocked back doesn't
        // shift the burst's particles.
        var burstCenter = shattered.getBoundingBox().getCenter();
        // The search centres on the shattered foe's box, so that foe takes the hit too if it is
        // still alive.
        for (net.minecraft.world.entity.LivingEntity foe : server.getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class, shattered.getBoundingBox().inflate(SHATTER_RADIUS), e -> e.isAlive()
                && com.lanvetix.wanderers.companion.combat.Threat.isFoeOf(this, e))) {
            // Worked example: atkAp 2 gives 4 + 2 × 2.5 = 9 before crit.
            double dmg = 4.0 + atkAp * 2.5;
            if (stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE)) dmg *= 1 + stats.get(StatKey.CRIT_DMG);
            foe.hurt(com.lanvetix.wanderers.companion.combat.CompanionDamage.magic(level(), this, this), (float) dmg);
        }
        shatterVfx(server, burstCenter);
    }

    /** Particle spread scales with the shatter radius. */
    private void shatterVfx(ServerLevel server, Vec3 c) {
        server.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 60, SHATTER_RADIUS * 0.4, 0.5,
                SHATTER_RADIUS * 0.4, 0.18);
        server.sendParticles(ParticleTypes.ITEM_SNOWBALL, c.x, c.y, c.z, 40, SHATTER_RADIUS * 0.35, 0.4,
                SHATTER_RADIUS * 0.35, 0.12);
        server.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 20, 0.3, 0.3, 0.3, 0.25);
    }

    /* --- Contract of Life: lifeline -- seal in a shell of ice ------------------- */

    /** Contract of Life: on a long cooldown, she is sealed in ice instead of going down.
     *  Returns true when the contract was honored. */
    public boolean tryContractOfLife() {
        if (level() instanceof ServerLevel server && !(traitValue("contract_of_life") <= 0.0)
                && contractCooldown <= 0) {
            // The cooldown starts as soon as the contract is honored, before the seal runs.
            contractCooldown = CONTRACT_COOLDOWN;
            sealInIce(server);
            DevHooks.server.noteContract(this);
            // Returning true tells the caller that going down was replaced by the seal.
            return true;
        }
        return false;
    }

    public void devSealInIce() {
        // This skips both the trait check and the cooldown, and never starts the cooldown.
        if (level() instanceof ServerLevel server) sealInIce(server);
    }

    /** Restores part of her health, freezes her and forms the synced ice shell. */
    private void sealInIce(ServerLevel server) {
        contractShellTicks = CONTRACT_SHELL_TICKS;
        // Worked example: at 40 max health she comes back with 12. The floor of 1 keeps her alive
        // even when 30% of max health would fall below 1.
        setHealth(Math.max(1.0F, getMaxHealth() * CONTRACT_REVIVE_FRACTION));
        // Frozen ticks are set 200 past the freeze threshold, so she stays fully frozen for a
        // while as they thaw back down.
        setTicksFrozen(getTicksRequiredToFreeze() + 200);
        // The position is fixed at seal time, so the shell stays where it formed even if she
        // moves.
        entityData.set(ICE_SHELL_POS, new Vector3f((float) getX(), (float) getY(), (float) getZ()));
        // The start time and the shell length from iceShellTicks() let clients work out how far
        // along the shell is without further syncing.
        entityData.set(ICE_SHELL_START, server.getGameTime());
        server.playSound(null, getX(), getY(), getZ(), SoundEvents.POWDER_SNOW_PLACE, getSoundSource(), 1.2F, 0.55F);
        server.playSound(null, getX(), getY() + 1.0, getZ(), SoundEvents.AMETHYST_CLUSTER_BREAK, getSoundSource(), 1.0F,
                1.35F);
        addMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 5, 30, "Sealed in ice"));
    }

    private void shatterIce(ServerLevel server) {
        // This only plays sounds; nothing in the shell's synced data is changed here.
        server.playSound(null, getX(), getY() + 1.0, getZ(), SoundEvents.GLASS_BREAK, getSoundSource(), 1.1F, 0.75F);
        server.playSound(null, getX(), getY() + 1.0, getZ(), SoundEvents.AMETHYST_BLOCK_BREAK, getSoundSource(), 1.0F,
                1.5F);
    }

    public Vec3 getIceShellPos() {
        Vector3f v = entityData.get(ICE_SHELL_POS);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public long getIceShellStart() {
        return entityData.get(ICE_SHELL_START);
    }

    public static int iceShellTicks() {
        return CONTRACT_SHELL_TICKS;
    }
}
