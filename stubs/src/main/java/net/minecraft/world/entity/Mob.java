// Stand-in for Minecraft's net.minecraft.world.entity.Mob, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import org.jetbrains.annotations.Nullable;

/** A living entity with AI: goal selectors, navigation, move/look/jump controls, a target and equipment. */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    private final BodyRotationControl bodyRotationControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private final Brain<?> brain = new Brain<>();
    @Nullable private LivingEntity target;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<PathType, Float> pathfindingMalus = new HashMap<>();
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean aggressive;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;
    public int ambientSoundTime;
    protected int xpReward;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.bodyRotationControl = createBodyControl();
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        for (EquipmentSlot slot : EquipmentSlot.values()) dropChances.put(slot, 0.085F);
        if (level != null && !isClientSideLevel()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {}

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    protected BodyRotationControl createBodyControl() { return new BodyRotationControl(this); }

    public PathNavigation getNavigation() { return navigation; }

    public LookControl getLookControl() { return lookControl; }

    public MoveControl getMoveControl() { return moveControl; }

    public JumpControl getJumpControl() { return jumpControl; }

    public Sensing getSensing() { return sensing; }

    public Brain<?> getBrain() { return brain; }

    // ---- target ----

    @Nullable
    public LivingEntity getTarget() { return target; }

    /** Sets the attack target after NeoForge's LivingChangeTargetEvent (cancel keeps the old one). */
    public void setTarget(@Nullable LivingEntity newTarget) {
        var ev = new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(this, newTarget);
        if (postEvent(ev).isCanceled()) return;
        this.target = ev.getNewAboutToBeSetTarget();
    }

    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    /**
     * Always true in this stub, whereas Minecraft's Mob refuses to attack ghasts.
     */
    @Override
    public boolean canAttackType(EntityType<?> type) { return true; }

    /** Melee hit: attack damage attribute, knockback attribute, sets last hurt mob. */
    @Override
    public boolean doHurtTarget(Entity target) {
        // Damage here is only the ATTACK_DAMAGE attribute. Minecraft's Mob also adds enchantment
        // damage bonuses and fire aspect, which this stub leaves out.
        float damage = getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE) ? (float) getAttributeValue(Attributes.ATTACK_DAMAGE) : 0.0F;
        DamageSource source = damageSources().mobAttack(this);
        boolean hit = target.hurt(source, damage);
        if (hit) {
            float kb = getAttributes().hasAttribute(Attributes.ATTACK_KNOCKBACK) ? (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) : 0.0F;
            if (kb > 0.0F && target instanceof LivingEntity living) {
                float r = getYRot() * ((float) Math.PI / 180F);
                living.knockback(kb * 0.5F, Math.sin(r), -Math.cos(r));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            setLastHurtMob(target);
        }
        return hit;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        double reach = getBbWidth() * 2.0F * getBbWidth() * 2.0F + entity.getBbWidth();
        return distanceToSqr(entity.getX(), entity.getY(), entity.getZ()) <= reach;
    }

    /** Turns body yaw and pitch toward the entity, by at most the given steps. */
    public void lookAt(Entity target, float maxYRotIncrease, float maxXRotIncrease) {
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        double dy = (target instanceof LivingEntity l ? l.getEyeY() : (target.getBoundingBox().minY + target.getBoundingBox().maxY) / 2.0) - getEyeY();
        double h = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        float pitch = (float) -(Math.atan2(dy, h) * 180.0 / Math.PI);
        setXRot(rotlerp(getXRot(), pitch, maxXRotIncrease));
        setYRot(rotlerp(getYRot(), yaw, maxYRotIncrease));
    }

    // ---- head ----

    public int getMaxHeadXRot() { return 40; }

    public int getMaxHeadYRot() { return 75; }

    public int getHeadRotSpeed() { return 10; }

    // ---- restriction ----

    public boolean isWithinRestriction() { return isWithinRestriction(blockPosition()); }

    public boolean isWithinRestriction(BlockPos pos) {
        return restrictRadius == -1.0F || restrictCenter.distSqr(pos) < (double) (restrictRadius * restrictRadius);
    }

    public void restrictTo(BlockPos center, int radius) {
        restrictCenter = center;
        restrictRadius = radius;
    }

    public BlockPos getRestrictCenter() { return restrictCenter; }

    public float getRestrictRadius() { return restrictRadius; }

    public void clearRestriction() { restrictRadius = -1.0F; }

    public boolean hasRestriction() { return restrictRadius != -1.0F; }

    public float getPathfindingMalus(PathType type) { return pathfindingMalus.getOrDefault(type, type.getMalus()); }

    public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }

    // ---- persistence / AI switch ----

    public void setPersistenceRequired() { persistenceRequired = true; }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }

    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean canBeLeashed() { return true; }

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        // Returns the data unchanged and does nothing else in this stub. Minecraft's
        // Mob.finalizeSpawn also adds a random follow-range bonus and may make the mob
        // left-handed.
        return data;
    }

    // ---- equipment ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    @Override
    protected void dropEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = dropChances.getOrDefault(slot, 0.0F);
            // This stub drops the item whether or not the mob was recently hit by a player. It
            // also skips the vanishing-curse check and the random durability loss that Minecraft
            // applies to drops.
            if (!stack.isEmpty() && (chance > 1.0F || getRandom().nextFloat() < chance)) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    // ---- saving ----

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) tag.putBoolean("NoAI", true);
        var items = new net.minecraft.nbt.CompoundTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty()) items.put(slot.getName(), stack.save(level().registryAccess()));
        }
        if (!items.isEmpty()) tag.put("Equipment", items);
        if (hasRestriction()) {
            tag.putInt("RestrictX", restrictCenter.getX());
            tag.putInt("RestrictY", restrictCenter.getY());
            tag.putInt("RestrictZ", restrictCenter.getZ());
            tag.putFloat("RestrictRadius", restrictRadius);
        }
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
        var items = tag.getCompound("Equipment");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (items.contains(slot.getName()))
                setItemSlot(slot, ItemStack.parseOptional(level().registryAccess(), items.getCompound(slot.getName())));
        }
        if (tag.contains("RestrictRadius")) {
            restrictTo(new BlockPos(tag.getInt("RestrictX"), tag.getInt("RestrictY"), tag.getInt("RestrictZ")), (int) tag.getFloat("RestrictRadius"));
        }
    }

    // ---- interaction ----

    /** Player right-click: the mob's own reaction (mobInteract). */
    public final InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        // Goes straight to mobInteract in this stub. Minecraft's Mob first handles leash
        // detaching, leads, name tags and spawn eggs, and those interactions never happen here.
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (!isClientSideLevel() && tickCount % 5 == 0) updateControlFlags();
    }

    protected void updateControlFlags() {
        // Uses the first passenger in this stub, where Minecraft uses the controlling passenger.
        // For example, a non-mob controlling passenger sitting behind a mob passenger still clears
        // these flags here.
        boolean noController = !(getFirstPassenger() instanceof Mob);
        // Any vehicle counts in this stub, while Minecraft only clears JUMP when the vehicle is a
        // boat. So a mob riding a minecart cannot run jump goals here.
        boolean notInBoat = !isPassenger();
        goalSelector.setControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE, noController);
        goalSelector.setControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.JUMP, noController && notInBoat);
        goalSelector.setControlFlag(net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK, noController);
    }

    @Nullable
    private Entity getFirstPassenger() { return getPassengers().isEmpty() ? null : getPassengers().get(0); }

    @Override
    protected float tickHeadTurn(float bodyRot, float walked) {
        bodyRotationControl.clientTick();
        return walked;
    }

    @Override
    protected boolean isImmobile() { return super.isImmobile() || noAi; }

    /** Sensing, target goals, goals, navigation, custom AI, then the controls. */
    @Override
    protected final void serverAiStep() {
        sensing.tick();
        if ((tickCount + getId()) % 2 == 0 || tickCount <= 1) {
            targetSelector.tick();
            goalSelector.tick();
        } else {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        }
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() {}

    @Override
    public void aiStep() {
        // Only calls the superclass here. Minecraft's Mob.aiStep also picks up nearby items when
        // the mob can pick up loot and mob griefing allows it.
        super.aiStep();
    }

    public void setZza(float zza) { this.zza = zza; }

    public void setYya(float yya) { this.yya = yya; }

    public void setXxa(float xxa) { this.xxa = xxa; }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    @Override
    public boolean isEffectiveAi() { return super.isEffectiveAi() && !noAi; }

    @Override
    protected int getBaseExperienceReward() {
        if (xpReward <= 0) return xpReward;
        int xp = xpReward;
        for (EquipmentSlot slot : EquipmentSlot.values()) if (!getItemBySlot(slot).isEmpty() && dropChances.getOrDefault(slot, 0.0F) <= 1.0F) xp += 1 + getRandom().nextInt(3);
        return xp;
    }

}
