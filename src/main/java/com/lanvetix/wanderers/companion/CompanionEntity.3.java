package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.ai.CartethyiaSkillGoal;
import com.lanvetix.wanderers.companion.ai.CartethyiaUltimateGoal;
import com.lanvetix.wanderers.companion.ai.CompanionAnchorFollowGoal;
import com.lanvetix.wanderers.companion.ai.CompanionAttackGoal;
import com.lanvetix.wanderers.companion.ai.CompanionCastHoldGoal;
import com.lanvetix.wanderers.companion.ai.CompanionClairvoyanceGoal;
import com.lanvetix.wanderers.companion.ai.CompanionCowardiceGoal;
import com.lanvetix.wanderers.companion.ai.CompanionElFuraGoal;
import com.lanvetix.wanderers.companion.ai.CompanionElHumaGoal;
import com.lanvetix.wanderers.companion.ai.CompanionEternalTidesGoal;
import com.lanvetix.wanderers.companion.ai.CompanionFloatGoal;
import com.lanvetix.wanderers.companion.ai.CompanionFollowGoal;
import com.lanvetix.wanderers.companion.ai.CompanionFrozenWorldGoal;
import com.lanvetix.wanderers.companion.ai.CompanionGetUpGoal;
import com.lanvetix.wanderers.companion.ai.CompanionGlanceGoal;
import com.lanvetix.wanderers.companion.ai.CompanionHoldHandsGoal;
import com.lanvetix.wanderers.companion.ai.CompanionHomeLifeGoal;
import com.lanvetix.wanderers.companion.ai.CompanionInteractPauseGoal;
import com.lanvetix.wanderers.companion.ai.CompanionMeleeGoal;
import com.lanvetix.wanderers.companion.ai.CompanionMoonlitMelancholyGoal;
import com.lanvetix.wanderers.companion.ai.CompanionOniGoal;
import com.lanvetix.wanderers.companion.ai.CompanionOrbitGoal;
import com.lanvetix.wanderers.companion.ai.CompanionRaidenPuppetGoal;
import com.lanvetix.wanderers.companion.ai.CompanionRaidenSkillGoal;
import com.lanvetix.wanderers.companion.ai.CompanionRelaxGoal;
import com.lanvetix.wanderers.companion.ai.CompanionReviveGoal;
import com.lanvetix.wanderers.companion.ai.CompanionShardStormGoal;
import com.lanvetix.wanderers.companion.ai.CompanionShatteringBlowGoal;
import com.lanvetix.wanderers.companion.ai.CompanionShieldThrowGoal;
import com.lanvetix.wanderers.companion.ai.CompanionSkillGoal;
import com.lanvetix.wanderers.companion.ai.CompanionSleepGoal;
import com.lanvetix.wanderers.companion.ai.CompanionSpiritBeamGoal;
import com.lanvetix.wanderers.companion.ai.CompanionSpiritRestGoal;
import com.lanvetix.wanderers.companion.ai.CompanionTargetGoal;
import com.lanvetix.wanderers.companion.ai.CompanionUltimateGoal;
import com.lanvetix.wanderers.companion.ai.CompanionWaterClimbGoal;
import com.lanvetix.wanderers.companion.ai.CompanionWaterDiveGoal;
import com.lanvetix.wanderers.companion.ai.HarleyFreeflowGoal;
import com.lanvetix.wanderers.companion.path.CompanionGroundNavigation;
import com.lanvetix.wanderers.companion.senses.SensesActivityGoal;
import com.lanvetix.wanderers.companion.senses.SensesEvadeGoal;
import com.lanvetix.wanderers.companion.senses.SensesInvestigateGoal;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A tamed companion.
 */
public class CompanionEntity extends TamableAnimal implements GeoEntity {
    private static final EntityDataAccessor<Integer> GUARD_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GUARD_START =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> NEW_ARMOR_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /**
     * Holds 19 slots; the last four (15 to 18) hold armor.
     */
    private final net.minecraft.world.SimpleContainer inventory = new net.minecraft.world.SimpleContainer(19);
    private static final net.minecraft.world.entity.EquipmentSlot[] ARMOR_SLOTS = {
            net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
            net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET};

    /**
     * Stays -1 until set elsewhere; useItemEffects only fires when it is a multiple of 4.
     */
    private int consumeTick = -1;

    /** Shield-stagger countdown; -1 = not staggered. */
    private int staggerTick = -1;
    /** Where the blow landed -- the body faces it during the stagger. */
    private Vec3 staggerFrom;

    /** Blows heavy enough to stagger through a guard: explosions, axes, or big hits. */
    private static boolean isHeavyBlow(DamageSource source, float amount) {
        // Explosions and sonic booms count as heavy regardless of amount.
        if (source.is(DamageTypeTags.IS_EXPLOSION) || source.is(DamageTypes.SONIC_BOOM)) return true;
        // Only the direct entity's main-hand axe counts, so a projectile does not qualify through
        // its shooter's axe.
        if (source.getDirectEntity() instanceof LivingEntity attacker
                && attacker.getMainHandItem().is(ItemTags.AXES)) return true;
        // Any other source is heavy from 8 damage up.
        return amount >= 8.0F;
    }

    /** Stagger tick: knockback-styled sliding step plus staggering particles. */
    private void tickStagger(ServerLevel server) {
        if (staggerTick < 0) return;
        staggerTick++;
        // Keep facing the blow, like a guard turning to face the threat.
        if (staggerFrom != null) faceThreat(staggerFrom);
        // slide becomes 0 on the tick staggerTick reaches 2, so the slide covers staggerTick 2
        // through 10 (nine steps). She then stands still until the reset at 13.
        int slide = staggerTick - 2;
        if (slide >= 0 && slide < 9) {
            float yaw = this.yBodyRot * Mth.DEG_TO_RAD;
            // Speed decays by 0.82 per step: 0.52 at slide 0, about 0.426 at slide 1, and about
            // 0.106 at slide 8. Vertical motion is kept so she can still fall.
            double speed = 0.52 * Math.pow(0.82, (double) slide);
            // (sin, -cos) points opposite the (-sin, cos) forward vector, so she slides backwards,
            // away from the blow she was turned to face.
            double dx = Mth.sin(yaw);
            double dz = -Mth.cos(yaw);
            setDeltaMovement(dx * speed, getDeltaMovement().y, dz * speed);
            this.hasImpulse = true;
            BlockState under = level().getBlockState(this.blockPosition().below());
            // Dust only over a solid block and only on even steps: 34 particles at impact, then 7.
            // The offset places them on the side she faces.
            if (!under.isAir() && slide % 2 == 0) {
                int count = slide == 0 ? 34 : 7;
                server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                        getX() - dx * 0.4, getY() + 0.05, getZ() - dz * 0.4, count, 0.35, 0.04, 0.35, 0.1);
            }
            if (slide == 0) {
                // The knockback shove -- sharp on the moment of impact.
                this.hurtMarked = true;
                server.sendParticles(ParticleTypes.CLOUD, getX() - dx * 0.6, getY() + 0.10, getZ() - dz * 0.6, 10, 0.30, 0.05, 0.30, 0.02);
                server.playSound(null, this.blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.NEUTRAL, 1.2F, 0.6F);
            }
        }
        // At tick 13 the stagger state is cleared and both synced guard values are set to
        // Integer.MIN_VALUE.
        if (staggerTick >= 13) { staggerTick = -1; staggerFrom = null; entityData.set(GUARD_TICK, Integer.MIN_VALUE); entityData.set(GUARD_START, Integer.MIN_VALUE); }
    }

    private void faceThreat(Vec3 from) {
        double dx = from.x - getX(), dz = from.z - getZ();
        // Skip when the threat is within 0.01 blocks horizontally, where atan2 would give an
        // arbitrary heading.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // Converts to Minecraft yaw, where 0 faces +Z. A threat straight along +Z gives atan2 = 90
        // degrees, so yaw is 0.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        // Sets the rotation fields directly and through the setters so body, head and facing all
        // agree this tick.
        this.setYRot(yaw); this.yBodyRot = yaw; this.yHeadRot = yaw;
        this.setYBodyRot(yaw); this.setYHeadRot(yaw);
    }

    /** When (animClock) she last admired a new armor piece. */
    public int getNewArmorTick() { return entityData.get(NEW_ARMOR_TICK); }

    /** She's still admiring the new armor. */
    public boolean isAdmiringArmor() {
        // A negative age (tick ahead of the clock) counts as not admiring. The window is 160 clock
        // units.
        int age = animClock() - getNewArmorTick();
        return age >= 0 && age < 160;
    }

    /** Materials she's already admired -- each one plays the animation only once. */
    private final java.util.Set<String> armorSeen = new java.util.HashSet<>();

    private static final double LEAP_AIR_REACH = 7.174;
    /** Buffer the aim point so the velocity jump lands reliably. */
    private static final double LEAP_AIM_MARGIN = 0.15, LEAP_RISE_COMPENSATION = 0.3, LEAP_SPEED_CEILING = 0.45, LEAP_SPEED_CEILING_RISING = 0.5;

    public static final String OWN_SWORD_ABILITY = "own_sword";
    private boolean enchantForced;

    public static final String TEARS_ABILITY = "healing_tears";
    private static final int TEARS_FLOWERS_AT = 5;
    private static final int TEARS_BURST_AT = 40;
    private static final int TEARS_CLIP_TICKS = 55;
    private static final int TEARS_COOLDOWN = 900;
    private static final int TEARS_BASE_SECONDS = 5;
    private static final double TEARS_BASE_RADIUS = 6.0;
    private static final int TEARS_RESISTANCE_SECONDS = 25;
    private static final int TEARS_REGEN_III_AT = 7;

    public void onArmorChanged(ItemStack before, ItemStack now) {
        // Unequips and swaps to the same item return early.
        if (now.isEmpty() || ItemStack.isSameItem(before, now)) return; // unequips are silent
        String material = armorMaterialKey(now);
        // Set.add returns false for a material already seen, so each material plays the animation
        // once per entity instance.
        if (!armorSeen.add(material)) return; // not a NEW material -> no commentary
        playActionAnim("newarmor");
    }

    /** The armor material's id, or the item's registry id when it has none. */
    private static String armorMaterialKey(ItemStack stack) {
        if (stack.getItem() instanceof net.minecraft.world.item.ArmorItem armor) {
            net.minecraft.resources.ResourceKey<net.minecraft.world.item.ArmorMaterial> key =
                    armor.getMaterial().unwrapKey().orElse(null);
            if (key != null) return key.location().toString();
        }
        // Fallback for non-ArmorItem stacks or a material with no registry key.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** Her shown consumption: particles of the held potion / food at her mouth and the
     *  drinking or eating sound, in periodic bursts. */
    private void useItemEffects(ServerLevel server) {
        ItemStack held = getUseItem();
        // Bursts fire on every 4th value of consumeTick. The initial -1 gives -1 % 4 == -1 in
        // Java, so nothing fires.
        if (held.isEmpty() || consumeTick % 4 != 0) return;
        boolean brew = held.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS) != null;
        float yaw = this.yBodyRot * Mth.DEG_TO_RAD;
        // The offset is 0.35 blocks along her body's forward direction, at the mouth height set
        // below.
        double fx = -Mth.sin(yaw) * 0.35, fz = Mth.cos(yaw) * 0.35;
        server.sendParticles(new net.minecraft.core.particles.ItemParticleOption(ParticleTypes.ITEM, held),
                getX() + fx, getEyeY() - 0.15, getZ() + fz, brew ? 2 : 5, 0.10, 0.05, 0.10, 0.02);
        level().playSound(null, this.blockPosition(), brew ? held.getDrinkingSound() : held.getEatingSound(),
                SoundSource.NEUTRAL, 0.6F, 0.9F + getRandom().nextFloat() * 0.2F);
    }

    /** Mirror the 4 armor slots of her inventory to her real equipment slots. */
    public void syncArmorToEquipment() {
        // Inventory slots 15 to 18 map in order to HEAD, CHEST, LEGS and FEET. Reordering
        // ARMOR_SLOTS changes which slot feeds which piece.
        for (int i = 0; i < ARMOR_SLOTS.length; i++) setItemSlot(ARMOR_SLOTS[i], inventory.getItem(15 + i));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.FOLLOW_RANGE, 24.0D)
                .add(Attributes.FLYING_SPEED, 0.6D);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence. Priority 0 goals such as floating and getting up can
        // interrupt any conflicting higher-numbered goal.
        goalSelector.addGoal(0, new CompanionFloatGoal(this));
        goalSelector.addGoal(0, new CompanionHoldHandsGoal(this));
        goalSelector.addGoal(0, new CompanionGetUpGoal(this));
        goalSelector.addGoal(1, new CompanionInteractPauseGoal(this));
        goalSelector.addGoal(1, new CompanionClairvoyanceGoal(this));
        // Steer clear of damaging blocks and powder snow.
        setPathfindingMalus(net.minecraft.world.level.pathfinder.PathType.DAMAGE_CAUTIOUS, 8.0f);
        setPathfindingMalus(net.minecraft.world.level.pathfinder.PathType.DANGER_POWDER_SNOW, 8.0f);
        // Let the pathfinder open AND step through doors.
        if (getNavigation() instanceof net.minecraft.world.entity.ai.navigation.GroundPathNavigation gnav) {
            gnav.setCanOpenDoors(true);
            gnav.setCanPassDoors(true);
            goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.OpenDoorGoal(this, true));
        }
        goalSelector.addGoal(2, new CompanionSleepGoal(this));
        goalSelector.addGoal(2, new CompanionSpiritRestGoal(this));
        goalSelector.addGoal(2, new CompanionOrbitGoal(this));
        goalSelector.addGoal(2, new CompanionReviveGoal(this));
        goalSelector.addGoal(1, new CompanionCastHoldGoal(this));
        goalSelector.addGoal(2, new CompanionRaidenSkillGoal(this));
        goalSelector.addGoal(2, new CompanionRaidenPuppetGoal(this));
        goalSelector.addGoal(2, new CompanionUltimateGoal(this));
        goalSelector.addGoal(2, new CompanionEternalTidesGoal(this));
        goalSelector.addGoal(2, new CompanionMoonlitMelancholyGoal(this));
        goalSelector.addGoal(2, new CompanionSkillGoal(this));
        goalSelector.addGoal(2, new CompanionShardStormGoal(this));
        goalSelector.addGoal(2, new CompanionElFuraGoal(this));
        goalSelector.addGoal(2, new CompanionShieldThrowGoal(this));
        goalSelector.addGoal(2, new CompanionElHumaGoal(this));
        goalSelector.addGoal(2, new CompanionShatteringBlowGoal(this));
        goalSelector.addGoal(2, new CompanionOniGoal(this));
        goalSelector.addGoal(2, new CartethyiaUltimateGoal(this));
        goalSelector.addGoal(2, new CartethyiaSkillGoal(this));
        goalSelector.addGoal(2, new CompanionSpiritBeamGoal(this));
        goalSelector.addGoal(2, new CompanionFrozenWorldGoal(this));
        goalSelector.addGoal(2, new CompanionCowardiceGoal(this));
        goalSelector.addGoal(3, new CompanionWaterClimbGoal(this));
        goalSelector.addGoal(3, new CompanionWaterDiveGoal(this));
        goalSelector.addGoal(3, new CompanionMeleeGoal(this));
        goalSelector.addGoal(3, new CompanionAttackGoal(this));
        goalSelector.addGoal(3, new CompanionAnchorFollowGoal(this, 0.35, 17.0f));
        goalSelector.addGoal(4, new CompanionFollowGoal(this, 1.1, 10.0f, 4.0f, 20.0f));
        goalSelector.addGoal(2, new com.lanvetix.wanderers.companion.traversal.CompanionTraversalGoal(this));
        goalSelector.addGoal(3, new HarleyFreeflowGoal(this));
        goalSelector.addGoal(5, new CompanionGlanceGoal(this));
        goalSelector.addGoal(5, new SensesInvestigateGoal(this));
        goalSelector.addGoal(2, new SensesEvadeGoal(this));
        goalSelector.addGoal(5, new SensesActivityGoal(this));
        // Acts only while a home restriction is set.
        goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 1.0));         // drift back inside her home bounds
        goalSelector.addGoal(6, new CompanionRelaxGoal(this, 1.0));
        goalSelector.addGoal(6, new CompanionHomeLifeGoal(this, 0.8));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0f, 1.0f));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, CompanionEntity.class, 4.0f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new CompanionTargetGoal(this));
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Replaces the default navigation before registerGoals runs, so the door check above sees
        // this type.
        return new CompanionGroundNavigation(this, level);
    }

    /**
     * One velocity-jump toward a point: horizontal speed scales with the distance (plus an
     * aim margin that grows with the rise), clamped to a ceiling that is higher for rising
     * leaps. Returns whether the leap fired.
     */
    public boolean leapToward(Vec3 target) {
        // Leaps start only from the ground and never while downed or asleep.
        if (!onGround() || isDowned() || isSleeping()) return false;
        double dx = target.x - getX(), dz = target.z - getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Guards the dx / dist and dz / dist division below.
        if (dist < 0.1) return false;
        double rise = Math.max(0.0, target.y - getY());
        // A high target is only jumpable with a full block-jump factor.
        if (rise > 0.5 && getBlockJumpFactor() < 0.95f) return false;
        double aim = LEAP_AIM_MARGIN + rise * LEAP_RISE_COMPENSATION;
        double ceiling = rise > 0.5 ? LEAP_SPEED_CEILING_RISING : LEAP_SPEED_CEILING;
        // Worked examples. At distance 3 with rise 1, aim is 0.45 and speed is 3.45 / 7.174 ≈
        // 0.481, under the 0.5 rising ceiling. On flat ground at distance 5, 5.15 / 7.174 ≈ 0.718
        // is clamped to 0.45. Below about 1.28 blocks the 0.2 floor applies.
        double speed = Mth.clamp((dist + aim) / LEAP_AIR_REACH, 0.2, ceiling);
        // Only the horizontal part is aimed; the vertical part is the normal jump power.
        this.setDeltaMovement(dx / dist * speed, this.getJumpPower(), dz / dist * speed);
        this.hasImpulse = true;
        return true;
    }

}
