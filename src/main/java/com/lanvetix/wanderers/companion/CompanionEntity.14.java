package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.combat.RevealMarkSystem;
import com.lanvetix.wanderers.companion.home.HomeBase;
import com.lanvetix.wanderers.companion.social.CombatState;
import com.lanvetix.wanderers.companion.stat.StatBlock;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The entity side of a companion. One entity class serves every wanderer; what sets them apart is
 * their profile.
 *
 * <p>It extends {@link TamableAnimal} so follow/teleport/sit behavior comes free.
 */
public class CompanionEntity extends TamableAnimal implements GeoEntity {
    /** Synced pact state: the pact partner -- "" none, "@player", or a companion profile id --
     *  and the player's refusal count. */
    private static final EntityDataAccessor<String> PACT =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> PACT_REFUSALS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Synced Oni state as an {@link OniPhase} ordinal. */
    private static final EntityDataAccessor<Integer> ONI =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Synced Oni-Trance spent state; above 0 while exhausted, 0 = fresh. */
    private static final EntityDataAccessor<Integer> ONI_SPENT =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Synced clairvoyance state: the revealed-enemy highlight radius, 0 = off. */
    private static final EntityDataAccessor<Integer> REVEAL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Synced clock stamp of the last in-combat attack swing; Integer.MIN_VALUE = none. */
    private static final EntityDataAccessor<Integer> ATTACK_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Synced clock stamp of the last active dodge. */
    private static final EntityDataAccessor<Integer> DODGE_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Synced dodge target entity id; -1 = none. */
    private static final EntityDataAccessor<Integer> DODGE_TARGET_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Synced clock stamp of a skill cast. */
    private static final EntityDataAccessor<Integer> SKILL_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Synced clock stamp of an ultimate cast. */
    private static final EntityDataAccessor<Integer> ULTIMATE_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Synced clock stamp of a battle-form transformation cast. */
    private static final EntityDataAccessor<Integer> TRANSFORM_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Synced clock stamp of this companion's one-shot recruitment cinematic. */
    private static final EntityDataAccessor<Integer> RECRUIT_CINE_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Synced weapon-draw state: true while the morningstar is drawn. */
    private static final EntityDataAccessor<Boolean> WEAPON_DRAWN =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);

    /** Remaining skill cooldown in ticks; 0 = ready. */
    private int skillCooldown = 0;
    /** Ticks until a pending Bake Kurage spawn fires (the cast wind-up); -1 = not casting. */
    private int pendingKurageSpawn = -1;
    /** Shard Storm cast clock: counts up from 0; -1 = not casting. */
    private int shardStormTick = -1;
    /** Y position where the Shard Storm cast started. */
    private double shardStormGroundY = 0.0;
    /** Whether the caster has lifted off during the current Shard Storm cast. */
    private boolean shardStormHovering = false;
    /** Ticks until a pending Spirit Beam fires; -1 = not winding up. */
    private int pendingSpiritBeam = -1;

    /** Attack-power bonus granted by the anchoring spirit's traits, capped at +18%. */
    private double anchoredSpiritApBuff() {
        CompanionEntity spirit = getAnchoredSpirit();
        if (spirit == null) return 0.0;
        double ap = 0.0;
        double share = spirit.traitValue("anchor_ap_share");
        if (share > 0.0) {
            // Only healing power above 1.0 feeds the share. For example, share 20 with healing
            // power 1.5 gives 0.20 * 0.5 = +0.10 AP.
            double healBonus = Math.max(0.0, spirit.computeStats().get(StatKey.HEALING_POWER) - 1.0);
            ap += share / 100.0 * healBonus;
        }
        ap += spirit.traitValue("anchor_ice_damage") / 100.0;
        if (spirit.traitValue("contract_of_power") > 0.0) ap += 0.15;
        // The total is capped at 0.18. For example, contract_of_power (0.15) plus
        // anchor_ice_damage 5 (0.05) gives 0.20, which is capped to 0.18.
        return Math.min(ap, 0.18);
    }

    /** Extra chill potency granted by the anchoring spirit's traits. */
    private int anchoredSpiritChillBonus() {
        CompanionEntity spirit = getAnchoredSpirit();
        if (spirit == null) return 0;
        // The trait value is truncated toward zero, so 2.9 gives 2.
        int bonus = (int) spirit.traitValue("anchor_chill_potency");
        // contract_of_power adds a flat 2 potency on top of the trait.
        if (spirit.traitValue("contract_of_power") > 0.0) bonus += 2;
        return bonus;
    }

    /** Cached anchor-spirit lookup, re-resolved at most once per second by
     *  {@link #anchoredSpiritCooldownFraction}. */
    private CompanionEntity cachedAnchorSpirit;
    /** Tick of the last anchor-spirit lookup; starts far in the past (but not so far that
     *  {@code tickCount - anchorSpiritCheckedAt} overflows) so the first call resolves. */
    private int anchorSpiritCheckedAt = Integer.MIN_VALUE / 2;

    /** Cooldown reduction from the anchoring spirit: her {@code anchor_cooldown} trait plus +15% for
     *  contract_of_power. 0 when no spirit anchors this companion. */
    private double anchoredSpiritCooldownFraction() {
        // The second test re-resolves when tickCount has fallen below the stamp, so a reset or
        // wrapped counter cannot leave a stale spirit cached indefinitely. Otherwise the lookup
        // runs at most once every 20 ticks.
        if (tickCount - anchorSpiritCheckedAt >= 20 || tickCount < anchorSpiritCheckedAt) {
            cachedAnchorSpirit = getAnchoredSpirit();
            anchorSpiritCheckedAt = tickCount;
        }
        CompanionEntity spirit = cachedAnchorSpirit;
        // The cached spirit can be removed from the world between lookups, so a removed one counts
        // as no spirit.
        if (spirit == null || spirit.isRemoved()) return 0.0;
        double f = spirit.traitValue("anchor_cooldown") / 100.0;
        // contract_of_power adds a flat 15% to the anchor_cooldown reduction.
        if (spirit.traitValue("contract_of_power") > 0.0) f += 0.15;
        return f;
    }
    private static final int SKILL_COOLDOWN = 300;        // 15s @ 20tps
    /** Wind-up before the kurage spawns. */
    private static final int KURAGE_CAST_DELAY = 11;
    /** Preferred spawn distance in front of the caster. */
    private static final double KURAGE_DISTANCE = 2.0;
    /** Closest distance tried when the preferred spot is blocked. */
    private static final double KURAGE_MIN_DISTANCE = 0.75;

    /** 30s @ 20tps, scaled by {@code cooldown_mult} but floored at 1s. */
    private static final int SHARD_STORM_COOLDOWN = 600;
    /** Tick the shards start rising, and how long they take to reach hover height. */
    private static final int SHARD_LIFT_AT = 12;
    private static final int SHARD_RISE_TICKS = 12;
    /** Tick the shards launch. */
    private static final int SHARD_LAUNCH_AT = 40;
    /** Tick the shards start their descent. */
    private static final int SHARD_DESCEND_AT = 54;
    /** Tick the shards land. */
    private static final int SHARD_LAND_AT = 62;
    private static final int SHARD_STORM_BASE_SHARDS = 6;
    private static final double SHARD_STORM_RANGE = 16.0;
    private static final int SPIRIT_BEAM_COOLDOWN = 500;           // 25s @ 20tps

    private static final int SPIRIT_BEAM_DELAY = 8;
    private static final double SPIRIT_BEAM_RANGE = 16.0;
    private static final float SPIRIT_BEAM_BASE_RADIUS = 2.5f;

    // --- El Fura ------------------------------------------------------------

    private static final int EL_FURA_COOLDOWN = 400;               // 20s @ 20tps
    private static final int EL_FURA_GATHER_END = 5;
    private static final int EL_FURA_SEAL_AT = 9;
    /** Burst tick and total cast length. */
    private static final int EL_FURA_BURST_AT = 14;
    private static final int EL_FURA_END = 23;
    private static final double EL_FURA_INNER = 2.6;
    private static final double EL_FURA_OUTER = 4.6;
    private static final double EL_FURA_OUTER_FRACTION = 0.25;
    private static final double EL_FURA_BASE_MULT = 2.6;

    public static final double EL_FURA_CAST_RANGE = 14.0;

    /** The companion this spirit anchors to if there is one, otherwise the owner. */
    public LivingEntity spiritGuardTarget() {
        CompanionEntity anchor = findAnchorCompanion();
        return anchor != null ? anchor : getOwner();
    }

    /** Chance to shield a ward: 30% plus the shield ability's bonus. */
    public float shieldChance() {
        return 0.3F + (float) abilityParam("shield", "shield_chance");
    }

    /** Fraction of damage a shield blocks, at most all of it. */
    public float shieldBlock() {
        // The base block is 50%, and the ability's bonus is added with the total capped at 100%.
        return Math.min(1.0F, 0.5F + (float) abilityParam("shield", "shield_block"));
    }

    public void spawnShieldVfx(LivingEntity ward) {
        // Particles are sent from the server so nearby clients see them; on the client side this
        // method does nothing.
        if (level() instanceof ServerLevel server) {
            Vec3 c = ward.getBoundingBox().getCenter();
            server.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 30, 0.4, 0.5, 0.4, 0.05);
            server.sendParticles(ParticleTypes.ITEM_SNOWBALL, c.x, c.y, c.z, 16, 0.35, 0.45, 0.35, 0.03);
            server.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 0.2, c.z, 8, 0.35, 0.4, 0.35, 0.02);
        }
    }

    /** Nudges this companion back and slightly up, away from the target it just hit. */
    public void applyAttackRecoil(LivingEntity target) {
        Vec3 away = position().subtract(target.position());
        away = new Vec3(away.x, 0.0, away.z);
        // Skips the recoil when she stands directly over or under the target, since normalizing a
        // near-zero horizontal vector would give NaN or a huge push.
        if (away.lengthSqr() < 0.0001) return;
        boolean gentle = "emilia".equals(profile().id().getPath());
        double push = gentle ? 0.07 : 0.18;
        double lift = gentle ? 0.03 : 0.1;
        away = away.normalize().scale(push);
        setDeltaMovement(getDeltaMovement().add(away.x, lift, away.z));
        // Marks the velocity change so it is sent to clients.
        hasImpulse = true;
    }

    public boolean isSkillReady() {
        // skillCooldown is shared by Bake Kurage, Shard Storm and Spirit Beam, so casting any one
        // of them blocks the others. The pending check stops a second cast during the wind-up.
        return hasAbility("bake_kurage") && skillCooldown <= 0 && pendingKurageSpawn < 0 && !isCasting();
    }

    public void castBakeKurage() {
        // Runs only on the server; clients learn of the cast through the synced animation stamp.
        if (!(level() instanceof ServerLevel) || !isSkillReady()) return;
        playActionAnim("skill");
        pendingKurageSpawn = KURAGE_CAST_DELAY;
        // The cooldown starts at the cast, not when the kurage appears 11 ticks later.
        skillCooldown = SKILL_COOLDOWN;
    }

    private void spawnBakeKurage(ServerLevel server) {
        BakeKurageEntity kurage = ModEntities.BAKE_KURAGE.get().create(server);
        if (kurage == null) return;
        StatBlock stats = computeStats();
        double maxHp = stats.get(StatKey.MAX_HEALTH);
        double healingPower = stats.get(StatKey.HEALING_POWER);
        double healBonus = abilityParam("bake_kurage", "heal_bonus");
        // Example: maxHp 40, healing power 1.0 and no heal_bonus give (2 + 2.4) * 1 * 1 = 4.4 per
        // pulse.
        float healPerPulse = (float) ((2.0 + 0.06 * maxHp) * healingPower * (1.0 + healBonus));
        int duration = 240 + (int) abilityParam("bake_kurage", "duration_ticks");
        // Converts the head yaw from degrees to radians; (-sin, cos) is the horizontal facing
        // direction in Minecraft's yaw convention.
        float yawRad = getYHeadRot() * 0.017453292F;
        double dirX = -Mth.sin(yawRad);
        double dirZ = Mth.cos(yawRad);
        double x = getX();
        double y = getY();
        double z = getZ();
        // Try spots in front of her, moving closer until one is clear; else spawn on her.
        for (double dist = KURAGE_DISTANCE; dist >= KURAGE_MIN_DISTANCE; dist -= 0.25) {
            double cx = getX() + dirX * dist;
            double cz = getZ() + dirZ * dist;
            double cy = clearRestingY(cx, cz);
            if (!Double.isNaN(cy)) {
                x = cx;
                y = cy;
                z = cz;
                break;
            }
        }
        kurage.moveTo(x, y, z, getYHeadRot(), 0.0F);
        boolean triage = traitValue("prioritize_low_ally") > 0.0;
        boolean overflowPulse = traitValue("overflow_heal_pulse") > 0.0;
        kurage.configure(getOwnerUUID(), getProfileId(), healPerPulse, 8.0, duration, triage, overflowPulse);
        server.addFreshEntity(kurage);
    }

    /** Lowest Y up to two blocks above the ground where a kurage fits at (x, z); NaN if none does. */
    private double clearRestingY(double x, double z) {
        // When no ground lies within three blocks below, this is her own Y, and the fit is then
        // tested at that height and up to two blocks above it.
        double groundY = restingGroundY(x, getY(), z);
        EntityDimensions dim = ModEntities.BAKE_KURAGE.get().getDimensions();
        for (int up = 0; up <= 2; up++) {
            double y = groundY + up;
            if (level().noCollision(dim.makeBoundingBox(x, y, z))) return y;
        }
        return Double.NaN;
    }

    /** Top of the first solid block up to three blocks below startY, or startY if there is none. */
    private double restingGroundY(double x, double startY, double z) {
        BlockPos.MutableBlockPos cursor = BlockPos.containing(x, startY, z).mutable();
        for (int drop = 0; drop <= 2; drop++) {
            BlockPos below = cursor.below();
            // Any block with a non-empty collision shape counts as ground, slabs included, but the
            // returned height is always the top of the full block cell.
            if (!level().getBlockState(below).getCollisionShape(level(), below).isEmpty()) {
                return cursor.getY();
            }
            cursor.move(0, -1, 0);
        }
        return startY;
    }

    public boolean isShardStormReady() {
        return hasAbility("shard_storm") && skillCooldown <= 0 && shardStormTick < 0 && !isCasting();
    }

    public boolean isCastingShardStorm() {
        return shardStormTick >= 0;
    }

    public void castShardStorm() {
        if (!(level() instanceof ServerLevel) || !isShardStormReady()) return;
        playActionAnim("skill");
        shardStormTick = 0;
        shardStormGroundY = getY();
        shardStormHovering = false;
        // Example: cooldown_mult -0.5 gives 300 ticks. A multiplier of -0.99 would give 6 ticks,
        // which is raised to the 20-tick floor.
        skillCooldown = (int) Math.max(20.0, SHARD_STORM_COOLDOWN * (1.0 + abilityParam("shard_storm", "cooldown_mult")));
    }

    private int elFuraTick = -1;
    private Vec3 elFuraCentre = null;

    public boolean isSpiritBeamReady() {
        return hasAbility("skill") && skillCooldown <= 0 && pendingSpiritBeam < 0 && !isCasting();
    }

    /** Clairvoyance clock counting up from 0; -1 = inactive. */
    private int revealTick = -1;
    private static final int REVEAL_IN_TICKS = 21;
    private static final int REVEAL_BASE_DURATION = 400;           // 20s, duration_bonus extends
    private static final int CLAIRVOYANCE_BASE_RADIUS = 10;

    /** Tick until which the trance_focus bonus applies -- set when clairvoyance ends. */
    private int elFuraFocusUntil = -1;
    private static final int TRANCE_FOCUS_WINDOW = 200;            // 10s after
    private static final double TRANCE_FOCUS_BASE = 0.15;

    public boolean hasClairvoyance() {
        return hasAbility("clairvoyance");
    }

    /** Needs both the authority ability and the pink_diamond_known story flag. */
    public boolean hasAuthority() {
        return hasAbility("authority") && hasStoryFlag("pink_diamond_known");
    }

    public boolean isRevealing() { return entityData.get(REVEAL) > 0; }
    public int getRevealRadius() { return entityData.get(REVEAL); }

    /** Clock stamp of this companion's last in-combat attack swing; {@code Integer.MIN_VALUE} = none. */
    public int getAttackAnimTick() { return entityData.get(ATTACK_ANIM_TICK); }

    public int getDodgeAnimTick() { return entityData.get(DODGE_ANIM_TICK); }

    public Entity getDodgeTarget() {
        int id = entityData.get(DODGE_TARGET_ID);
        // Returns null for -1, and also when that entity is not loaded on this side.
        return id < 0 ? null : level().getEntity(id);
    }

    public int getSkillAnimTick() { return entityData.get(SKILL_ANIM_TICK); }

    public int getRecruitCinematicTick() { return entityData.get(RECRUIT_CINE_TICK); }

    public int getUltimateAnimTick() { return entityData.get(ULTIMATE_ANIM_TICK); }

    public int getTransformAnimTick() { return entityData.get(TRANSFORM_ANIM_TICK); }

    public boolean isWeaponDrawn() { return entityData.get(WEAPON_DRAWN); }

    /** Clock used by the animation stamps. */
    public int animClock() { return (int) level().getGameTime(); }

    /** True for the 28-tick window after the last dodge stamp. */
    public boolean isDodging() {
        int t = getDodgeAnimTick();
        // The sentinel has to be tested first: the clock minus Integer.MIN_VALUE overflows to a
        // negative number, which would read as inside the 28-tick window.
        return t != Integer.MIN_VALUE && animClock() - t < 28;
    }

    /** True while the last attack stamp is still inside the current basic combo. */
    public boolean isAttacking() {
        int t = getAttackAnimTick();
        if (t == Integer.MIN_VALUE) return false;
        int elapsed = animClock() - t;
        // The elapsed >= 0 test rejects a stamp that lies ahead of the current clock.
        return elapsed >= 0 && elapsed < basicAttackComboTicks();
    }

    /** Last tick {@link #updateWeaponDrawn} saw her fighting; keeps the weapon drawn briefly after combat stops. */
    private int lastCombatTick = Integer.MIN_VALUE;
    /** Whether the one-time restore of a stored morningstar has run. */
    private boolean morningstarRestored = false;
    private static final String MORNINGSTAR_GIVEN = "morningstar_given";

    /**
     * Keeps Rem's morningstar ownership, keyed by her profile id, in step with her inventory.
     */
    private void updateMorningstarOwnership(ServerLevel server) {
        if (!"rem".equals(profile().id().getPath())) return;
        // Only recruited companions track ownership.
        if (!isRecruited()) return;
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        // One-time restore: give back a morningstar the store says she owns but she isn't carrying.
        CompanionProgress store = CompanionProgress.get(server);
        // The flag is a plain field, so the restore runs once per entity instance and again after
        // she is reloaded.
        if (!morningstarRestored) {
            morningstarRestored = true;
            if (isRecruited() && store.ownsMorningstar(id) && !hasMorningstar()) {
                getInventory().addItem(new ItemStack(ModItems.RZ_REMWEAPON.get()));
            }
        }
        // After that one-time restore, her own inventory is the only possession truth.
        store.setOwnsMorningstar(id, hasMorningstar());
    }

    /**
     * Draws Rem's morningstar while fighting or shortly after, shortly after an attack, in the Nether,
     * or away from home when under a roof or at night.
     */
    private void updateWeaponDrawn(ServerLevel server) {
        if (!"rem".equals(profile().id().getPath())) return;
        if (CombatState.fighting(this)) lastCombatTick = tickCount;
        // lastCombatTick is stamped with tickCount while the attack stamp uses animClock(), so the
        // two windows must not be compared with each other. 200 ticks is 10s of lingering after
        // combat; 60 ticks is 3s after a swing.
        boolean recentCombat = lastCombatTick != Integer.MIN_VALUE && tickCount - lastCombatTick <= 200;
        int attackTick = getAttackAnimTick();
        boolean recentAttack = attackTick != Integer.MIN_VALUE && animClock() - attackTick <= 60;
        boolean nether = server.dimension() == Level.NETHER;
        boolean unsafeAwayFromHome = !nearOwnHome(server)
                && (!server.canSeeSky(blockPosition()) || server.isNight());
        boolean drawn = hasMorningstar() && (recentCombat || recentAttack || nether || unsafeAwayFromHome);
        if (entityData.get(WEAPON_DRAWN) != drawn) entityData.set(WEAPON_DRAWN, drawn);
    }

    /** Whether she stands within her own home base (8-block margin) in the base's dimension. */
    private boolean nearOwnHome(ServerLevel server) {
        // A home base id of 0 means she has no home.
        if (getHomeBaseId() == 0) return false;
        HomeBase base = homeBase(server);
        // The dimension is compared by its id string, so a base in another dimension never counts
        // as near.
        if (base == null || !base.dimension().equals(server.dimension().location().toString())) return false;
        return base.contains(blockPosition().getX(), blockPosition().getZ(), 8);
    }

    /** Clairvoyance radius grows via {@code radius_bonus}, duration via {@code duration_bonus}. */
    private int clairvoyanceRadius() { return CLAIRVOYANCE_BASE_RADIUS + (int) abilityParam("clairvoyance", "radius_bonus"); }
    private int clairvoyanceDuration() { return REVEAL_BASE_DURATION + (int) abilityParam("clairvoyance", "duration_bonus"); }

    public void startClairvoyance() {
        // A reveal cannot start over another reveal or during a cast.
        if (!(level() instanceof ServerLevel) || !hasClairvoyance() || isRevealing() || isCasting()) return;
        playActionAnim("reveal_in");
        revealTick = 0;
        // Clears her target and halts her path, so she stands still during the reveal;
        // tickClairvoyance keeps stopping the navigation every tick.
        setTarget(null);
        getNavigation().stop();
        // The synced radius doubles as the on flag, since isRevealing is true only while it is
        // above 0. For example, radius_bonus 4 gives 14.
        entityData.set(REVEAL, clairvoyanceRadius());
    }

    public void stopClairvoyance() {
        if (!(level() instanceof ServerLevel) || !isRevealing()) return;
        entityData.set(REVEAL, 0);
        revealTick = -1;
        // trance_focus: a short El Fura focus window once the reveal ends.
        if (traitValue("trance_focus") > 0.0) elFuraFocusUntil = tickCount + TRANCE_FOCUS_WINDOW;
        playActionAnim("reveal_out");
    }

    private void tickClairvoyance() {
        if (revealTick < 0) return;
        getNavigation().stop();
        // Re-mark revealed enemies every 10 ticks.
        if (level() instanceof ServerLevel server && revealTick % 10 == 0) {
            RevealMarkSystem.markRevealed(this, server);
        }
        // With the base 400-tick duration, the reveal runs for ticks 0 through 400 (401 ticks) and
        // marks 41 times before stopping.
        if (++revealTick > clairvoyanceDuration()) stopClairvoyance();
    }

    // --- Pact (contract trait) ---------------------------------------------

    /** True for a companion with the mana_pact trait. */
    public boolean canFormPact() { return traitValue("mana_pact") > 0.0; }

    /** The pact partner: {@code ""} none, {@code "@player"} the owner, or a bound companion's profile id. */
    public String getPactPartner() { return entityData.get(PACT); }

    public boolean hasPact() { return !getPactPartner().isEmpty(); }

    /** True when the pact is with the owner. */
    public boolean isPactWithPlayer() { return "@player".equals(getPactPartner()); }

    /** How many times the pact ask has been refused. */
    public int getPactRefusals() { return entityData.get(PACT_REFUSALS); }

    /**
     * Sets or clears this companion's pact, persisted in {@link CompanionProgress} under her profile id.
     */
    public void setPactPartner(String partner) {
        if (!(level() instanceof ServerLevel server)) return;
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        // Both null and "" clear the pact in the store.
        store.setPact(id, (partner == null || partner.isEmpty()) ? null : partner);
        // The synced fields are re-read from the store rather than set from the argument, so
        // clients see exactly what the store holds.
        syncPact(store, id);
    }

    /** Records a refusal of her pact ask (server-side) and re-syncs the tally. */
    public void notePactRefusal() {
        if (!(level() instanceof ServerLevel server)) return;
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        store.notePactRefusal(id);
        syncPact(store, id);
    }

    /** Re-reads the pact binding + refusal count from the persisted store into their synced fields. */
    private void syncPact(CompanionProgress store, ResourceLocation id) {
        String partner = store.pactWith(id);
        entityData.set(PACT, partner == null ? "" : partner);
        entityData.set(PACT_REFUSALS, store.pactRefusals(id));
    }

    // --- Oni-Trance (trance trait) -----------------------------------------

    private static final int ONI_IN_TICKS = 59;
    private static final int ONI_HORN_AT = 15;
    private static final int ONI_OUT_TICKS = 40;
    private static final int ONI_HORN_GONE_AT = 30;
    private static final int ONI_BASE_DURATION = 300;              // 15s
    private static final int ONI_COOLDOWN = 1200;                  // 60s @ 20tps
    private static final int ONI_DRAIN_INTERVAL = 40;
    private static final float ONI_DRAIN = 2.0f;
    private static final float ONI_DRAIN_FLOOR = 4.0f;
    private static final int ONI_EXHAUST_TICKS = 600;              // 30s
    private static final double ONI_AP_BONUS = 0.60;
    private static final double ONI_DAMAGE_TAKEN = 1.20;
    private static final double ONI_EXHAUST_AP = -0.30;
    private static final double PACT_RANGE = 16.0;
    private static final double PACT_PASSIVE_AP = 0.1;
    private static final double PACT_BOND_AP = 0.05;

    /** Where the Oni-Trance cinematic is in its cycle. Ordered so {@link #ONI} syncs as an ordinal. */
    public enum OniPhase {
        NONE,
        RISING,
        MANIFEST,
        ACTIVE,
        RECEDING,
        FADING;

        /**
         * Ordinals outside the enum's range fall back to NONE. Adding or reordering constants
         * changes what each synced integer means.
         */
        static OniPhase byOrdinal(int i) { OniPhase[] v = values(); return i >= 0 && i < v.length ? v[i] : NONE; }
    }

    private int oniTick = -1;
    private int oniActiveTicks = 0;
    private int oniSpentTicks = 0;
    private int oniDrainTick = 0;

    public OniPhase getOniPhase() { return OniPhase.byOrdinal(entityData.get(ONI)); }

    /** True while the horn is on the companion's head (manifest -> receding). */
    public boolean isOniHornVisible() {
        OniPhase p = getOniPhase();
        return p == OniPhase.MANIFEST || p == OniPhase.ACTIVE || p == OniPhase.RECEDING;
    }

    /** True during the active Oni phase. */
    public boolean isOniActive() { return getOniPhase() == OniPhase.ACTIVE; }

    /** True while any of the rise, manifest, receding or fade beats play. */
    public boolean isOniTransforming() {
        OniPhase p = getOniPhase();
        return p == OniPhase.RISING || p == OniPhase.MANIFEST || p == OniPhase.RECEDING || p == OniPhase.FADING;
    }

    /** True while she's exhausted from an Oni phase. */
    public boolean isOniSpent() { return entityData.get(ONI_SPENT) > 0; }

    private void setOniPhase(OniPhase phase) {
        entityData.set(ONI, phase.ordinal());
    }

    /**
     * The pact partner within pact range, or null. For a player pact this is the owner if alive and
     * near; for a companion pact it's that companion found near her in the world.
     */
    public LivingEntity pactPartnerNear() {
        if (!hasPact()) return null;
        if (isPactWithPlayer()) {
            LivingEntity owner = getOwner();
            // Compares squared distances to avoid a square root; 16 * 16 is PACT_RANGE squared.
            return (owner != null && owner.isAlive() && distanceToSqr(owner) <= 16.0 * 16.0) ? owner : null;
        }
        // A malformed id yields no partner rather than an exception.
        ResourceLocation partnerId = ResourceLocation.tryParse(getPactPartner());
        if (partnerId == null) return null;
        for (CompanionEntity c : level().getEntitiesOfClass(
                CompanionEntity.class, getBoundingBox().inflate(PACT_RANGE), LivingEntity::isAlive)) {
            // The parsed id is compared in its full namespace:path form, so a stored partner
            // without a namespace is matched with the default namespace added.
            if (c != this && partnerId.toString().equals(c.getProfileId())) return c;
        }
        return null;
    }

}
