// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** An entity with health, attributes, effects, equipment and walking physics; hurt() and die() fire NeoForge's events. */
public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private static final ResourceLocation FREEZING_SPEED = ResourceLocation.withDefaultNamespace("powder_snow");
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private float absorptionAmount;
    protected boolean dead;
    public int hurtTime, hurtDuration, deathTime;
    protected float lastHurt;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected int lerpSteps;
    protected double lerpX, lerpY, lerpZ, lerpYRot, lerpXRot;
    protected boolean jumping;
    private float speed;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public float attackAnim, oAttackAnim;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    @Nullable private BlockPos sleepingPos;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private int noJumpDelay;
    /** What each slot held when equipment was last checked (its attribute modifiers are applied). */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new java.util.EnumMap<>(EquipmentSlot.class);
    /** Drops gathered during die() for the LivingDropsEvent. */
    @Nullable protected List<ItemEntity> capturedDrops;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        setHealth(getMaxHealth());
        this.yHeadRot = this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.SCALE).add(Attributes.STEP_HEIGHT)
                .add(Attributes.GRAVITY).add(Attributes.JUMP_STRENGTH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_HEALTH_ID, 1.0F); }

    // ---- saving ----

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            var list = new net.minecraft.nbt.ListTag();
            for (MobEffectInstance e : activeEffects.values()) list.add(e.save());
            tag.put("active_effects", list);
        }
        getSleepingPos().ifPresent(p -> {
            tag.putInt("SleepingX", p.getX());
            tag.putInt("SleepingY", p.getY());
            tag.putInt("SleepingZ", p.getZ());
        });
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("attributes")) attributes.load(tag.getList("attributes", net.minecraft.nbt.Tag.TAG_COMPOUND));
        if (tag.contains("active_effects")) {
            var list = tag.getList("active_effects", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance e = MobEffectInstance.load(list.getCompound(i));
                if (e != null) {
                    activeEffects.put(e.getEffect(), e);
                    e.getEffect().value().addAttributeModifiers(this::getAttribute, e.getAmplifier());
                }
            }
        }
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        if (tag.contains("SleepingX")) {
            setSleepingPos(new BlockPos(tag.getInt("SleepingX"), tag.getInt("SleepingY"), tag.getInt("SleepingZ")));
            setPose(Pose.SLEEPING);
        }
    }

    // ---- attributes ----

    public AttributeMap getAttributes() { return attributes; }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public int getArmorValue() { return (int) Math.floor(attrOr(Attributes.ARMOR, 0.0)); }

    private double attrOr(Holder<Attribute> a, double fallback) {
        return attributes.hasAttribute(a) ? getAttributeValue(a) : fallback;
    }

    public float getScale() { return (float) attrOr(Attributes.SCALE, 1.0); }

    @Override
    public float maxUpStep() { return (float) attrOr(Attributes.STEP_HEIGHT, 0.6); }

    @Override
    protected double getDefaultGravity() { return attrOr(Attributes.GRAVITY, 0.08); }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    protected float getJumpPower() { return (float) attrOr(Attributes.JUMP_STRENGTH, 0.42) + getJumpBoostPower(); }

    public float getJumpBoostPower() {
        MobEffectInstance jump = getEffect(MobEffects.JUMP);
        return jump == null ? 0.0F : 0.1F * (jump.getAmplifier() + 1.0F);
    }

    public boolean isBaby() { return false; }

    protected EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return pose == Pose.SLEEPING ? EntityDimensions.fixed(0.2F, 0.2F) : getDefaultDimensions(pose).scale(getScale());
    }

    // ---- health ----

    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }

    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, getMaxHealth()))); }

    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        float h = getHealth();
        // No LivingHealEvent is posted, while NeoForge posts one first that can change or cancel
        // the amount.
        if (h > 0.0F && amount > 0.0F) setHealth(h + amount);
    }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    /** /kill: a generic-kill hit for everything (death events and drops run). */
    @Override
    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    public boolean isAffectedByPotions() { return !isDeadOrDying(); }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive() && !isSpectator(); }

    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }

    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }

    public boolean canAttackType(EntityType<?> type) { return true; }

    // ---- damage ----

    /** Lowers health after the NeoForge incoming-damage event, armor, resistance and absorption; dies at 0. */
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isClientSideLevel() || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        var incoming = new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount);
        if (postEvent(incoming).isCanceled()) return false;
        amount = incoming.getAmount();
        if (isSleeping()) stopSleeping();
        if (amount < 0.0F) amount = 0.0F;
        walkAnimation.setSpeed(1.5F);
        boolean fullHit = true;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
            broadcastEvent((byte) 2);
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living && attacker != this) {
            setLastHurtByMob(living);
            if (living instanceof Player p) {
                lastHurtByPlayer = p;
                lastHurtByPlayerTime = 100;
            }
        }
        if (fullHit) {
            Entity direct = source.getDirectEntity();
            if (direct != null && !source.is(DamageTypeTags.NO_KNOCKBACK)) {
                double dx = direct.getX() - getX(), dz = direct.getZ() - getZ();
                if (dx * dx + dz * dz < 1.0E-4) { dx = (Math.random() - Math.random()) * 0.01; dz = (Math.random() - Math.random()) * 0.01; }
                knockback(0.4F, dx, dz);
            }
            hurtMarked = true;
        }
        // Nothing checks for a totem of undying before death, while vanilla lets a held totem
        // cancel the death.
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Applies armor, resistance and absorption, then takes the rest off health (LivingDamageEvent Pre/Post). */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        float afterAbsorb = Math.max(amount - getAbsorptionAmount(), 0.0F);
        setAbsorptionAmount(getAbsorptionAmount() - (amount - afterAbsorb));
        var pre = new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre(this, source, afterAbsorb);
        postEvent(pre);
        float dealt = pre.getNewDamage();
        if (dealt <= 0.0F) return;
        setHealth(getHealth() - dealt);
        postEvent(new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post(this, source, dealt));
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR)) return amount;
        // Worn armor takes no durability damage here, while vanilla damages the armor pieces
        // before reducing the amount.
        return CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(), (float) attrOr(Attributes.ARMOR_TOUGHNESS, 0.0));
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_EFFECTS)) return amount;
        MobEffectInstance res = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (res != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            // Only Resistance lowers the amount, while vanilla also applies protection
            // enchantments at this stage.
            amount = Math.max(amount * (25 - (res.getAmplifier() + 1) * 5) / 25.0F, 0.0F);
        }
        return amount;
    }

    public void knockback(double strength, double x, double z) {
        // No LivingKnockBackEvent is posted, so listeners cannot change or cancel the knockback as
        // they can in NeoForge.
        strength *= 1.0 - attrOr(Attributes.KNOCKBACK_RESISTANCE, 0.0);
        if (strength <= 0.0) return;
        hurtMarked = true;
        Vec3 v = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(v.x / 2.0 - push.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - push.z);
    }

    /** Death: LivingDeathEvent (cancel keeps it alive), drops through LivingDropsEvent, then the dying pose. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (postEvent(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        Entity killer = source.getEntity();
        if (killer instanceof LivingEntity lk && lk != this) lk.killedEntity(this);
        if (!isClientSideLevel()) {
            capturedDrops = new ArrayList<>();
            dropAllDeathLoot(source);
            List<ItemEntity> drops = capturedDrops;
            capturedDrops = null;
            var ev = new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(this, source, drops, lastHurtByPlayerTime > 0);
            if (!postEvent(ev).isCanceled()) for (ItemEntity item : ev.getDrops()) addToLevel(item);
            broadcastEvent((byte) 3);
        }
        setPose(Pose.DYING);
    }

    public boolean shouldDropExperience() { return !isBaby(); }

    public boolean canDisableShield() { return false; }

    /** Called on the killer when it kills an entity. */
    public boolean killedEntity(LivingEntity killed) { return true; }

    protected void dropAllDeathLoot(DamageSource source) {
        dropFromLootTable(source);
        dropCustomDeathLoot(source, lastHurtByPlayerTime > 0);
        dropEquipment();
    }

    /** The type's loot table ("<ns>:entities/<path>"), when the data has one. */
    protected void dropFromLootTable(DamageSource source) {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel sl) || sl.getServer() == null) return;
        ResourceLocation id = EntityType.getKey(getType());
        if (id == null) return;
        // The table key is always built from the type id, while vanilla asks the entity for its
        // loot table, which subclasses such as sheep override.
        var key = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "entities/" + id.getPath()));
        var table = sl.getServer().reloadableRegistries().getLootTable(key);
        // This builds the CHEST parameter set with only the origin and this entity. Vanilla uses
        // the ENTITY set with the damage source, killer and last hurting player, so loot
        // conditions on the killer never match here.
        var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(sl)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST);
        for (ItemStack stack : table.getRandomItems(params)) spawnAtLocation(stack);
    }

    protected void dropCustomDeathLoot(DamageSource source, boolean recentlyHit) {}

    protected void dropEquipment() {}

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || isClientSideLevel()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) capturedDrops.add(item); else addToLevel(item);
        return item;
    }

    /** Experience dropped on death (Mob: its xpReward). */
    protected int getBaseExperienceReward() { return 0; }

    protected void dropExperience(@Nullable Entity killer) {
        // The killer argument is unused and the doMobLoot game rule is not checked, while vanilla
        // consults both.
        if (!isClientSideLevel() && level() instanceof net.minecraft.server.level.ServerLevel sl && lastHurtByPlayerTime > 0 && shouldDropExperience()) {
            int xp = getBaseExperienceReward();
            if (xp > 0) ExperienceOrb.award(sl, position(), xp);
        }
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) {
            dropExperience(lastHurtByPlayer);
            broadcastEvent((byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtMob(Entity target) {
        lastHurtMob = target instanceof LivingEntity l ? l : null;
        lastHurtMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    /** Falls further than 3 blocks hurt (1 per block beyond, less with jump boost). */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // The safe margin is a fixed 3 blocks, while vanilla reads it from the safe_fall_distance
        // attribute and also scales by fall_damage_multiplier.
        int dmg = (int) Math.ceil((distance - 3.0F - getJumpBoostPower() * 10.0F) * multiplier);
        if (dmg <= 0) return false;
        hurt(source, dmg);
        return true;
    }

    @Override
    protected void checkFallDamage(double y) {
        if (!isClientSideLevel() && fallDistance > 0.0F && level() != null) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (!canBeAffected(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.getEffect());
        postEvent(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.getEffect(), instance);
            onEffectAdded(instance, source);
            return true;
        }
        if (old.update(instance)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    public boolean canBeAffected(MobEffectInstance instance) { return isAffectedByPotions(); }

    protected void onEffectAdded(MobEffectInstance instance, @Nullable Entity source) {
        if (!isClientSideLevel()) {
            instance.getEffect().value().addAttributeModifiers(this::getAttribute, instance.getAmplifier());
            instance.onEffectStarted(this);
            if (instance.getEffect().value().isInstantenous()) instance.getEffect().value().applyInstantenousEffect(this, instance.getAmplifier());
        }
    }

    protected void onEffectUpdated(MobEffectInstance instance, boolean reapply, @Nullable Entity source) {
        if (reapply && !isClientSideLevel()) {
            MobEffect e = instance.getEffect().value();
            e.removeAttributeModifiers(this::getAttribute);
            e.addAttributeModifiers(this::getAttribute, instance.getAmplifier());
            instance.onEffectStarted(this);
        }
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        if (!isClientSideLevel()) {
            instance.getEffect().value().removeAttributeModifiers(this::getAttribute);
            if (instance.getEffect().is(MobEffects.ABSORPTION)) setAbsorptionAmount(0.0F);
            if (instance.getEffect().is(MobEffects.HEALTH_BOOST) && getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        }
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    @Nullable
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return activeEffects.remove(effect); }

    public boolean removeEffect(Holder<MobEffect> effect) {
        // No cancelable MobEffectEvent.Remove is posted before removal, unlike NeoForge.
        MobEffectInstance inst = removeEffectNoUpdate(effect);
        if (inst == null) return false;
        onEffectRemoved(inst);
        return true;
    }

    protected void tickEffects() {
        Iterator<Map.Entry<Holder<MobEffect>, MobEffectInstance>> it = activeEffects.entrySet().iterator();
        List<MobEffectInstance> ended = new ArrayList<>();
        while (it.hasNext()) {
            MobEffectInstance inst = it.next().getValue();
            // The update callback does nothing, so an effect that runs out into a hidden weaker
            // one gets no onEffectUpdated call. Vanilla reapplies the modifiers there and also
            // posts MobEffectEvent.Expired.
            if (!inst.tick(this, () -> {})) {
                if (!isClientSideLevel()) {
                    it.remove();
                    ended.add(inst);
                }
            }
        }
        for (MobEffectInstance inst : ended) onEffectRemoved(inst);
    }

    // ---- equipment ----

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** The slot an item is worn in (armor by its equipment slot), else the main hand. */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        if (stack.getItem() instanceof net.minecraft.world.item.ArmorItem armor) return armor.getEquipmentSlot();
        if (stack.getItem() instanceof net.minecraft.world.item.ShieldItem) return EquipmentSlot.OFFHAND;
        return EquipmentSlot.MAINHAND;
    }

    /** Applies the attribute modifiers of newly equipped items for their slot and drops those of removed ones. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (ItemStack.matches(before, now)) continue;
            before.getAttributeModifiers().forEach(slot, (attr, mod) -> {
                AttributeInstance inst = getAttribute(attr);
                if (inst != null) inst.removeModifier(mod.id());
            });
            now.getAttributeModifiers().forEach(slot, (attr, mod) -> {
                AttributeInstance inst = getAttribute(attr);
                if (inst != null) {
                    inst.removeModifier(mod.id());
                    inst.addTransientModifier(mod);
                }
            });
            // No LivingEquipmentChangeEvent is posted for the changed slot, unlike NeoForge.
            lastEquipment.put(slot, now.copy());
        }
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public void swing(InteractionHand hand) { swing(hand, false); }

    public void swing(InteractionHand hand, boolean fromServerPlayer) {
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            // Swing length is fixed at 6 ticks, while vanilla shortens it with Haste and lengthens
            // it with Mining Fatigue.
            if (swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0F;
    }

    public boolean isUsingItem() { return !useItem.isEmpty() && useItemRemaining > 0; }

    public ItemStack getUseItem() { return useItem; }

    public int getUseItemRemainingTicks() { return useItemRemaining; }

    /** Lets go of the item in use (releaseUsing with the ticks left). */
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        // No LivingEntityUseItemEvent.Start is posted, so listeners cannot cancel the use or
        // change its duration as they can in NeoForge.
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    protected void updateUsingItem() {
        if (!isUsingItem()) return;
        useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining == 0 && !isClientSideLevel()) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            InteractionHand hand = getMainHandItem() == useItem ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            if (result != useItem) setItemInHand(hand, result);
            stopUsingItem();
        }
    }

    /** Picked up an item entity (count taken). */
    public void take(Entity entity, int amount) {}

    /**
     * This is always false, so shields never stop damage in this stub. Vanilla reports blocking
     * once a shield-type item has been in use for 5 ticks or more.
     */
    public boolean isBlocking() { return false; }

    /**
     * This is always false, while vanilla reads the synced elytra gliding flag.
     */
    public boolean isFallFlying() { return false; }

    /**
     * This is always false, so ladders and vines are never climbed. Vanilla checks the block at
     * the feet against the climbable tag.
     */
    public boolean onClimbable() { return false; }

    // ---- sleeping ----

    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }

    public void setSleepingPos(BlockPos pos) { this.sleepingPos = pos; }

    public void clearSleepingPos() { this.sleepingPos = null; }

    public boolean isSleeping() { return sleepingPos != null; }

    public void startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        // The bed block is not marked occupied, while vanilla sets the bed's occupied state here
        // and clears it when sleep ends.
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setSleepingPos(pos);
        setPose(Pose.SLEEPING);
        setDeltaMovement(Vec3.ZERO);
    }

    public void stopSleeping() {
        // The entity goes back onto the bed position itself, while vanilla searches for a standing
        // spot beside the bed.
        getSleepingPos().ifPresent(p -> setPos(p.getX() + 0.5, p.getY() + 0.6875, p.getZ() + 0.5));
        setPose(Pose.STANDING);
        clearSleepingPos();
    }

    // ---- rotation ----

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        lerpSteps = steps;
    }

    /** Client copies glide toward the last position update. */
    protected void tickLerp() {
        if (lerpSteps <= 0) return;
        double t = 1.0 / lerpSteps;
        setPos(getX() + (lerpX - getX()) * t, getY() + (lerpY - getY()) * t, getZ() + (lerpZ - getZ()) * t);
        setYRot(getYRot() + wrap((float) lerpYRot - getYRot()) * (float) t);
        setXRot(getXRot() + (float) ((lerpXRot - getXRot()) * t));
        lerpSteps--;
    }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float rot) { this.yHeadRot = rot; }

    @Override
    public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    public float getPreciseBodyRotation(float partialTick) { return yBodyRotO + wrap(yBodyRot - yBodyRotO) * partialTick; }

    public float getVisibilityPercent(@Nullable Entity looker) {
        // Invisibility gives 0.07 whatever is worn, while vanilla raises it with the armor cover
        // share and halves it for a matching mob head.
        double p = isInvisible() ? 0.07 : 1.0;
        if (isDiscrete()) p *= 0.8;
        var ev = new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingVisibilityEvent(this, looker, p);
        postEvent(ev);
        return (float) ev.getVisibilityModifier();
    }

    public boolean isDiscrete() { return isShiftKeyDown(); }

    /** True when no solid block lies on the straight line between the eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        // There is no distance limit, while vanilla returns false for eyes more than 128 blocks
        // apart.
        return lineOfSightClear(getEyePosition(), other.getEyePosition());
    }

    // ---- ticking ----

    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        super.baseTick();
        if (isAlive() && isInWall()) hurt(damageSources().inWall(), 1.0F);
        if (isAlive() && !isClientSideLevel()) {
            boolean invulnerablePlayer = this instanceof Player p && p.getAbilities().invulnerable;
            if (isUnderWater() && !canBreatheUnderwater() && !hasEffect(MobEffects.WATER_BREATHING) && !invulnerablePlayer) {
                // Air always drops by one, while vanilla can skip the loss through Respiration.
                setAirSupply(getAirSupply() - 1);
                if (getAirSupply() <= -20) {
                    setAirSupply(0);
                    hurt(damageSources().drown(), 2.0F);
                }
            } else if (getAirSupply() < getMaxAirSupply()) {
                setAirSupply(Math.min(getAirSupply() + 4, getMaxAirSupply()));
            }
        }
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && level() != null) tickDeath();
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--; else lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) setLastHurtByMob(null);
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        yRotO = getYRot();
        xRotO = getXRot();
    }

    @Override
    public void tick() {
        super.tick();
        if (!isClientSideLevel()) detectEquipmentUpdates();
        updateUsingItem();
        updateSwingTime();
        if (!isRemoved()) aiStep();
        double dx = getX() - xo, dz = getZ() - zo;
        float dist = (float) Math.sqrt(dx * dx + dz * dz);
        if (dist > 0.0025F) {
            float target = (float) Math.atan2(dz, dx) * (180F / (float) Math.PI) - 90.0F;
            if (!swinging || attackAnim <= 0.0F) yBodyRot = rotlerp(yBodyRot, target, 30.0F);
        }
        tickHeadTurn(yBodyRot, dist);
        if (isSleeping()) setXRot(0.0F);
        updateWalkAnimation(dist);
    }

    protected float tickHeadTurn(float bodyRot, float walked) {
        float diff = wrap(getYRot() - yBodyRot);
        if (Math.abs(diff) > 50.0F) yBodyRot += diff - (diff > 0 ? 50.0F : -50.0F);
        return walked;
    }

    protected void updateWalkAnimation(float distance) {
        walkAnimation.update(Math.min(distance * 4.0F, 1.0F), 0.4F);
    }

    static float wrap(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    static float rotlerp(float from, float to, float max) {
        float d = wrap(to - from);
        if (d > max) d = max;
        if (d < -max) d = -max;
        return from + d;
    }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    public void jumpFromGround() {
        float power = getJumpPower();
        if (power <= 1.0E-5F) return;
        Vec3 v = getDeltaMovement();
        // No LivingJumpEvent is posted after the jump, unlike NeoForge.
        setDeltaMovement(v.x, Math.max(power, v.y), v.z);
        if (isSprinting()) {
            float r = getYRot() * ((float) Math.PI / 180F);
            addDeltaMovement(new Vec3(-Math.sin(r) * 0.2, 0.0, Math.cos(r) * 0.2));
        }
    }

    /** Movement input, jumping, travel and pushing. */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (isClientSideLevel() && !isControlledByLocalInstance()) tickLerp();
        Vec3 v = getDeltaMovement();
        double vx = Math.abs(v.x) < 0.003 ? 0.0 : v.x, vy = Math.abs(v.y) < 0.003 ? 0.0 : v.y, vz = Math.abs(v.z) < 0.003 ? 0.0 : v.z;
        setDeltaMovement(vx, vy, vz);
        if (isImmobile()) {
            jumping = false;
            xxa = zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping) {
            // Only water lets a held jump rise, while vanilla also swims the entity upward in
            // lava.
            if (isInWater()) {
                setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
            } else if (onGround() && noJumpDelay == 0) {
                jumpFromGround();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        if (!isClientSideLevel() && !isDeadOrDying()) tickFreezing();
        xxa *= 0.98F;
        zza *= 0.98F;
        travel(new Vec3(xxa, yya, zza));
        pushEntities();
    }

    /** Frozen ticks thaw by 2 a tick; while frozen the mob is slowed, fully frozen it takes 1 damage every 40 ticks. */
    private void tickFreezing() {
        int frozen = getTicksFrozen();
        if (frozen > 0) setTicksFrozen(Math.max(0, frozen - 2));
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.removeModifier(FREEZING_SPEED);
            if (getTicksFrozen() > 0 && canFreeze())
                speed.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(FREEZING_SPEED,
                        -0.05 * getPercentFrozen(), net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
        }
        if (tickCount % 40 == 0 && isFullyFrozen() && canFreeze()) hurt(damageSources().freeze(), 1.0F);
    }

    /** Share of the armor slots that hold something. */
    public float getArmorCoverPercentage() {
        int filled = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) if (slot.isArmor() && !getItemBySlot(slot).isEmpty()) filled++;
        return filled / 4.0F;
    }

    /** Below the world: 4 damage a tick (out-of-world). */
    @Override
    protected void onBelowWorld() { hurt(damageSources().fellOutOfWorld(), 4.0F); }

    protected boolean isImmobile() { return isDeadOrDying(); }

    public boolean isEffectiveAi() { return !isClientSideLevel(); }

    protected void serverAiStep() {}

    protected void pushEntities() {
        for (Entity other : pushableNeighbours()) doPush(other);
    }

    protected void doPush(Entity other) { other.push(this); }

    /** Walks, swims or falls: input accelerates along the facing, then gravity and drag. */
    public void travel(Vec3 input) {
        if (!isEffectiveAi() && !isControlledByLocalInstance()) return;
        if (isInWater()) {
            // Water drag and acceleration are fixed, while vanilla changes them with sprinting,
            // Depth Strider and Dolphin's Grace.
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement().multiply(0.8, 0.8, 0.8);
            double g = getGravity();
            setDeltaMovement(v.x, v.y - g / 16.0, v.z);
            // Pushing against a bank with room above: climb out.
            if (horizontalCollision && level().noCollision(this, getBoundingBox().move(v.x, v.y + 0.6 - getY() + yOld, v.z)))
                setDeltaMovement(v.x, 0.3, v.z);
            return;
        }
        // Ground friction is fixed at that of ordinary blocks, so ice and slime behave like stone.
        // Vanilla takes the friction of the block below.
        float friction = onGround() ? 0.6F * 0.91F : 0.91F;
        float accel = onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F;
        moveRelative(accel, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double vy = v.y;
        MobEffectInstance lev = getEffect(MobEffects.LEVITATION);
        if (lev != null) {
            vy += (0.05 * (lev.getAmplifier() + 1) - vy) * 0.2;
        } else if (!isNoGravity()) {
            double g = getGravity();
            if (vy <= 0.0 && hasEffect(MobEffects.SLOW_FALLING)) {
                g = Math.min(g, 0.01);
                fallDistance = 0.0F;
            }
            vy -= g;
        }
        setDeltaMovement(v.x * friction, vy * 0.98F, v.z * friction);
    }

    public boolean isControlledByLocalInstance() { return false; }

    /** Adds input (strafe, up, forward), turned by the yaw, scaled to the given speed. */
    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 in = (len > 1.0 ? input.normalize() : input).scale(amount);
        float s = (float) Math.sin(getYRot() * ((float) Math.PI / 180F)), c = (float) Math.cos(getYRot() * ((float) Math.PI / 180F));
        addDeltaMovement(new Vec3(in.x * c - in.z * s, in.y, in.z * c + in.x * s));
    }

    public boolean doHurtTarget(Entity target) {
        setLastHurtMob(target);
        return false;
    }

    public boolean canBreatheUnderwater() { return false; }

    public ItemStack eat(Level level, ItemStack food) {
        // This only shrinks the stack, while vanilla also plays the eating sound and applies the
        // food's effects.
        food.shrink(1);
        return food;
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == 3) {
            // This runs for players too, while vanilla skips setting health and calling die for
            // players on this event.
            setHealth(0.0F);
            die(damageSources().generic());
        } else if (id == 2) {
            hurtDuration = 10;
            hurtTime = hurtDuration;
        } else {
            super.handleEntityEvent(id);
        }
    }
}
