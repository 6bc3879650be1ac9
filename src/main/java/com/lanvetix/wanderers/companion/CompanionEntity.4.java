package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.companion.ai.FocusLookControl;
import com.lanvetix.wanderers.companion.combat.RoseShield;
import com.lanvetix.wanderers.companion.social.CombatBarks;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animation.Animation;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Who a companion is comes from {@link CompanionProfile}, looked up by {@link #getProfileId()}.
 */
public class CompanionEntity extends TamableAnimal implements GeoEntity {
    private static final EntityDataAccessor<String> PROFILE_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /** Which form this character is in right now ("" = base). */
    private static final EntityDataAccessor<String> FORM =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> EUTHYMIA_FIGURE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    /** Entity id the head should turn toward, or -1 for none. */
    private static final EntityDataAccessor<Integer> LOOK_FOCUS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> CARRIES_SHIELD =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<ItemStack> HELD_WEAPON =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.ITEM_STACK);

    private static final EntityDataAccessor<Boolean> SWORD_ENCHANTED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);

    // Bubble — entity id of the trapped target (-1 when empty), its charges, and the tick of
    // the last hit.
    private static final EntityDataAccessor<Integer> BUBBLE_TARGET =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BUBBLE_CHARGES =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BUBBLE_HIT_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /** The shield throw — the target's id (-1 when nothing is thrown), the animClock tick the
     *  throw started, and the tick it ends. */
    private static final EntityDataAccessor<Integer> THROW_TARGET =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> THROW_START =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> THROW_END =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<ItemStack> USE_ITEM =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.ITEM_STACK);

    private static final EntityDataAccessor<Integer> AUTHORITY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AUTHORITY_COOLDOWN =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SITTING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<ItemStack> PROP_ITEM =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> OFFER_ITEM =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.ITEM_STACK);
    /** Entity id the offered item is held out to (-1 = nobody). */
    private static final EntityDataAccessor<Integer> OFFER_TO =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> GUARD_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STRONG_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> GUARD_START =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> NEW_ARMOR_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AFFINITY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BATTLE_IQ =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> CONVERSATION_SPENT_UNTIL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Long> ICE_SHELL_START =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.LONG);

    /**
     * The inventory has 19 slots, and syncCarriesShield scans all of them.
     */
    private final SimpleContainer inventory = new SimpleContainer(19);
    private boolean enchantForced;
    private Item enchantedItem;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The profile id is parsed as a resource location on every profile() call, so it must stay
        // a valid namespace:path string.
        builder.define(PROFILE_ID, "wanderers:rem");
        builder.define(FORM, "");
        builder.define(EUTHYMIA_FIGURE, false);
        builder.define(LOOK_FOCUS, -1);
        builder.define(CARRIES_SHIELD, false);
        builder.define(HELD_WEAPON, ItemStack.EMPTY);
        builder.define(SWORD_ENCHANTED, false);
        // In this data, id fields use -1 for none and tick fields use Integer.MIN_VALUE for not
        // yet happened.
        builder.define(BUBBLE_TARGET, -1);
        builder.define(BUBBLE_CHARGES, 0);
        builder.define(BUBBLE_HIT_TICK, Integer.MIN_VALUE);
        builder.define(THROW_TARGET, -1);
        builder.define(THROW_START, Integer.MIN_VALUE);
        builder.define(THROW_END, Integer.MIN_VALUE);
        builder.define(NEW_ARMOR_TICK, Integer.MIN_VALUE);
        builder.define(GUARD_TICK, Integer.MIN_VALUE);
        builder.define(STRONG_TICK, Integer.MIN_VALUE);
        builder.define(GUARD_START, Integer.MIN_VALUE);
        builder.define(USE_ITEM, ItemStack.EMPTY);
        builder.define(ICE_SHELL_START, 0L);
        builder.define(ICE_SHELL_POS, new Vector3f());
        builder.define(AUTHORITY, 0);
        builder.define(AUTHORITY_COOLDOWN, 0);
        builder.define(SITTING, false);
        builder.define(OFFER_ITEM, ItemStack.EMPTY);
        builder.define(PROP_ITEM, ItemStack.EMPTY);
        builder.define(OFFER_TO, -1);
        builder.define(WING_PHASE, 0);
        builder.define(EYE_PHASE, 0);
        builder.define(ETERNAL_TIDES_STACKS, 0);
        builder.define(ETERNAL_TIDES_SINGING, false);
        builder.define(FLIGHT_MODE, 0);
        builder.define(AFFINITY, 0);
        builder.define(BATTLE_IQ, 0);
        builder.define(CONVERSATION_SPENT_UNTIL, 0L);
        builder.define(EMOTION, Emotion.NEUTRAL.ordinal());
        builder.define(EXPRESSION, 0);
        builder.define(CARTE_STATE, 0);
        builder.define(CARTE_SWING, 0);
        builder.define(MOODLETS, "");
        builder.define(RELATIONS, "");
        builder.define(FOLLOWUP, 0);
        builder.define(PEACEMAKER_PENDING, 0);
        builder.define(ARGUMENT, "");
        builder.define(HOME_BASE, 0);
        builder.define(LAST_OWNER, java.util.Optional.empty());
        builder.define(BED, "");
        builder.define(FORM_POLICY, 0);
        builder.define(TASTES, "");
        builder.define(STORY, "");
        builder.define(TOPICS, "");
        builder.define(HAND_HOLDER, -1);
        builder.define(PACT, "");
        builder.define(PACT_REFUSALS, 0);
        builder.define(ONI, OniPhase.NONE.ordinal());
        builder.define(ONI_SPENT, 0);
        builder.define(SPEECH, "");
        builder.define(SPEECH_ID, 0);
        builder.define(REVEAL, 0);
        builder.define(TRAVERSAL_POSE, (byte) 0);
        builder.define(KIT_CLIP, "");
        builder.define(KIT_WEAPON, (byte) 0);
        builder.define(ATTACK_ANIM_TICK, Integer.MIN_VALUE);
        builder.define(DODGE_ANIM_TICK, Integer.MIN_VALUE);
        builder.define(DODGE_TARGET_ID, -1);
        builder.define(SKILL_ANIM_TICK, Integer.MIN_VALUE);
        builder.define(ULTIMATE_ANIM_TICK, Integer.MIN_VALUE);
        builder.define(TRANSFORM_ANIM_TICK, Integer.MIN_VALUE);
        builder.define(RECRUIT_CINE_TICK, Integer.MIN_VALUE);
        builder.define(WEAPON_DRAWN, false);
        builder.define(DOWNED, false);
        builder.define(WARN_RADIUS, 0);
        builder.define(STAGE, RecruitStage.STRANGER.ordinal());
        builder.define(ULTIMATE_ENERGY, -1.0f);
        builder.define(RESOLVE, 0f);
        builder.define(RING_EYE, false);
        builder.define(LEVEL, 1);
        builder.define(XP, 0);
        builder.define(NODE_RANKS, "");
        builder.define(COMMAND_MODE, CommandMode.FOLLOW.ordinal());
        builder.define(ATTACK_POLICY, AttackPolicy.BOTH.ordinal());
        builder.define(AWAKENED, false);
        builder.define(FLEEING, false);
        builder.define(POINTING, false);
        builder.define(BEHAVIOR_FLAGS, "");
        builder.define(COMPLAINED, false);
        builder.define(MISSION_STAGE, 0);
    }

    CompanionProfile profile() {
        return CompanionRegistry.getOrMissing(ResourceLocation.parse(getProfileId()));
    }

    public boolean isSpirit() {
        return profile().isSpirit();
    }

    // ---- awakening ----------------------------------------------------------------------

    /** True for a companion whose profile requires awakening. */
    public boolean requiresAwakening() {
        return profile().requiresAwakening();
    }

    /** Whether she is awakened (always true for companions that don't require it). */
    public boolean isAwakened() {
        // For a companion that requires awakening, this is the exact opposite of isVisionLocked.
        // For any other companion it is always true.
        return !requiresAwakening() || entityData.get(AWAKENED);
    }

    /** True while awakening is required but hasn't happened yet. */
    public boolean isVisionLocked() {
        return requiresAwakening() && !entityData.get(AWAKENED);
    }

    /** Whether she will fight right now — never while vision-locked, never under PASSIVE. */
    public boolean canFight() {
        if (isVisionLocked()) return false;
        // Vision-lock wins over the attack policy, so a locked companion never fights, whatever
        // the policy is.
        return getAttackPolicy() != AttackPolicy.PASSIVE;
    }

    public boolean isFleeing() {
        return entityData.get(FLEEING);
    }

    public void setFleeing(boolean fleeing) {
        entityData.set(FLEEING, fleeing);
    }

    public boolean isPointing() {
        return entityData.get(POINTING);
    }

    public void setPointing(boolean pointing) {
        entityData.set(POINTING, pointing);
    }

    /** Synced as the comma-separated list the progress store holds, so the client can answer
     *  without the server. */
    public boolean hasBehaviorFlag(String flag) {
        String csv = entityData.get(BEHAVIOR_FLAGS);
        if (csv.isEmpty()) return false;
        // Only whole entries match. An empty list never matches, and a flag containing a comma can
        // never match.
        for (String f : csv.split(",")) if (f.equals(flag)) return true;
        return false;
    }

    /** Sets or clears a behavior flag server-side — persists in CompanionProgress and syncs to
     *  the entity. Returns what the store reports as changed. */
    public boolean learnBehavior(String flag, boolean on) {
        // On the client nothing is stored and false is returned.
        if (!(level() instanceof net.minecraft.server.level.ServerLevel lvl)) return false;
        boolean changed = CompanionProgress.get(lvl)
                .setBehaviorFlag(ResourceLocation.parse(getProfileId()), flag, on);
        // The synced list is rebuilt from the store after the change, so it always mirrors what
        // the store holds.
        entityData.set(BEHAVIOR_FLAGS, String.join(",",
                CompanionProgress.get(lvl)
                        .behaviorFlags(ResourceLocation.parse(getProfileId()))));
        return changed;
    }

    /** Persists in CompanionProgress and syncs to the entity. Server side only. */
    public void setAwakened(boolean awakened) {
        // On the client this does nothing at all. AWAKENED is only written after the progress
        // store.
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            CompanionProgress.get(sl)
                    .setAwakened(ResourceLocation.parse(getProfileId()), awakened);
            entityData.set(AWAKENED, awakened);
        }
    }

    public String getProfileId() {
        return entityData.get(PROFILE_ID);
    }

    public String getForm() {
        return entityData.get(FORM);
    }

    /** Who the head is turning toward right now, or null. */
    @Nullable
    public LivingEntity getLookFocus() {
        int id = entityData.get(LOOK_FOCUS);
        // Negative ids, unloaded entities and dead entities all come back as null.
        if (id >= 0 && level().getEntity(id) instanceof LivingEntity living && living.isAlive()) {
            return living;
        }
        return null;
    }

    /** Mirror the look control's focus id to LOOK_FOCUS so clients see it. */
    private void syncLookFocus() {
        int id = -1;
        // Any other look control leaves the id at -1, meaning no focus.
        if (getLookControl() instanceof FocusLookControl focusing) {
            LivingEntity focus = focusing.focus();
            id = focus != null ? focus.getId() : -1;
        }
        if (entityData.get(LOOK_FOCUS) != id) {
            entityData.set(LOOK_FOCUS, id);
        }
    }

    public boolean carriesShield() {
        return entityData.get(CARRIES_SHIELD);
    }

    /** Mirror whether her inventory holds a shield to CARRIES_SHIELD. */
    private void syncCarriesShield() {
        boolean found = false;
        // The scan stops at the first slot that can block as a shield.
        for (int i = 0; i < inventory.getContainerSize() && !found; i++) {
            found = inventory.getItem(i).canPerformAction(net.neoforged.neoforge.common.ItemAbilities.SHIELD_BLOCK);
        }
        if (entityData.get(CARRIES_SHIELD) != found) {
            entityData.set(CARRIES_SHIELD, found);
        }
    }

    public ItemStack getHeldWeapon() {
        return entityData.get(HELD_WEAPON);
    }

    public boolean holdsSword() {
        ItemStack held = getHeldWeapon();
        // An empty stack is never a sword. Otherwise, any one of the sword tag, the sweep ability
        // or a registry path containing "sword" is enough.
        return !held.isEmpty()
                && (held.is(net.minecraft.tags.ItemTags.SWORDS)
                || held.canPerformAction(net.neoforged.neoforge.common.ItemAbilities.SWORD_SWEEP)
                || BuiltInRegistries.ITEM.getKey(held.getItem()).getPath().contains("sword"));
    }

    /** Whether the held sword is the enchanted one. */
    public boolean wieldsOwnSword() {
        // The enchanted flag alone is not enough. She must hold a sword at the moment of the
        // check.
        return holdsSword() && entityData.get(SWORD_ENCHANTED);
    }

    /** Remember the weapon held at this moment and enchant it. */
    public void forceEnchantSword() {
        enchantForced = true;
        // This records the item type held now, not the stack itself.
        enchantedItem = getHeldWeapon().getItem();
        entityData.set(SWORD_ENCHANTED, false);
        enchantSword();
    }

    private int tearsTick = -1;

    /**
     * tearsTick < 0 means no song is playing, so it cannot be recast mid-song.
     */
    public boolean isTearsReady() {
        return hasAbility("healing_tears")
                && ultimateEnergy.ready() && tearsTick < 0
                && !isCasting() && !isDowned() && !isSleeping();
    }

    public void castHealingTears() {
        if (!(level() instanceof ServerLevel)) return;
        playActionAnim("ultimate");
        tearsTick = 0;
        ultimateEnergy.spend(900);
        // The 55 intangible ticks match the length of the song's timeline.
        ultimateIntangibleTicks = 55;
        CombatBarks.ultimate(this);
    }

    private void tickHealingTears(ServerLevel lvl) {
        if (tearsTick < 0) return;
        tearsTick++;
        double radius = 6.0 + abilityParam("healing_tears", "radius");
        // Ticks 5 to 55 drive the field visual, with progress running from 0.0 at tick 5 to 1.0 at
        // tick 55. castHealingTears sets the counter to 0, so the first tick seen here is 1.
        if (tearsTick >= 5 && tearsTick <= 55) {
            RoseBloomVfx.field(lvl, this, radius, (tearsTick - 5) / 50.0);
        }
        // The burst lands partway through the visual, at tick 40.
        if (tearsTick == 40) {
            healingTearsBurst(lvl, radius);
        }
        // Going back to -1 marks the song as finished. isTearsReady needs this before another
        // cast.
        if (tearsTick > 55) tearsTick = -1;
    }

    /** The song landing: raises downed companions, then cleanses every ally in range and gives
     *  them regeneration and resistance. */
    private void healingTearsBurst(ServerLevel lvl, double radius) {
        // Regeneration lasts 5 seconds plus the bonus, and the bonus is truncated. A bonus of 7
        // gives 12 seconds at amplifier 2, which is level III.
        int regenSec = 5 + (int) abilityParam("healing_tears", "regen_seconds");
        // The regen amplifier comes from the duration bonus. It steps up only when that bonus
        // reaches 7.
        int regenLevel = abilityParam("healing_tears", "regen_seconds") >= 7.0 ? 2 : 1;
        // Resistance lasts 25 seconds plus the bonus, always at amplifier 2.
        int resistSec = 25 + (int) abilityParam("healing_tears", "resist_seconds");
        for (LivingEntity ally : RoseShield.candidates(this, lvl)) {
            // Squared distances avoid a square root. A radius of 6 + 2 = 8 is compared against 64.
            if (distanceToSqr(ally) > radius * radius) continue;
            // Downed companions are raised before the cleanse and effects, so they get the buffs
            // as well.
            if (ally instanceof CompanionEntity other && other.isDowned()) {
                other.raiseFromDowned(this);
            }
            com.lanvetix.wanderers.companion.combat.HarleyKit.cleanse(ally);
            ally.addEffect(new MobEffectInstance(
                    MobEffects.REGENERATION, regenSec * 20, regenLevel, false, true, true));
            ally.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_RESISTANCE, resistSec * 20, 2, false, true, true));
            // Every ally in range gets the effects, but the caster herself gets no heart
            // particles.
            if (ally != this) {
                lvl.sendParticles(ParticleTypes.HEART,
                        ally.getX(), ally.getY(1.0), ally.getZ(), 5, 0.3, 0.4, 0.3, 0.02);
            }
        }
        RoseBloomVfx.burst(lvl, this, radius);
    }

    public void raiseFromDowned(LivingEntity rescuer) {
        if (isDowned() && level() instanceof ServerLevel lvl) {
            recoverFromDowned(lvl, rescuer);
        }
    }

    public void raiseFromDowned(LivingEntity rescuer, float healthFraction, boolean bond) {
        if (isDowned() && level() instanceof ServerLevel lvl) {
            recoverFromDowned(lvl, rescuer, healthFraction, bond);
        }
    }

    private int bubbleExpiresAt = -1;
    private int bubbleReadyAt = -1;
    /**
     * The ability id and the animation name share a value but are separate constants.
     */
    public static final String THROW_ABILITY = "shield_throw";
    public static final String ANIM_SHIELD_THROW = "shield_throw";
    public static final String ANIM_SHIELD_RECALL = "shield_recall";

    public int bubbleTargetId() {
        return entityData.get(BUBBLE_TARGET);
    }

    public int bubbleCharges() {
        return entityData.get(BUBBLE_CHARGES);
    }

    public int bubbleHitTick() {
        return entityData.get(BUBBLE_HIT_TICK);
    }

    @Nullable
    public LivingEntity bubbleTarget() {
        int id = bubbleTargetId();
        if (id >= 0 && level().getEntity(id) instanceof LivingEntity living && living.isAlive()) {
            return living;
        }
        return null;
    }

    public int bubbleMaxCharges() {
        // The charge bonus is truncated, so a bonus of 1.9 gives 4 charges.
        return 3 + (int) abilityParam("bubble", "charges");
    }

    private void updateTearsDecision(ServerLevel lvl) {
        // Readiness covers the ability, energy, an idle song, casting, downed and sleeping. Only
        // recruited companions cast on their own.
        if (!isTearsReady() || !isRecruited()) return;
        double radius = 6.0 + abilityParam("healing_tears", "radius");
        int hurt = 0;
        for (LivingEntity ally : RoseShield.candidates(this, lvl)) {
            if (distanceToSqr(ally) > radius * radius) continue;
            // A downed companion in range is reason enough on its own.
            if (ally instanceof CompanionEntity other && other.isDowned()) {
                castHealingTears();
                return;
            }
            // An ally counts as hurt below 60% of max health. A 20-health ally counts at 11.9 but
            // not at 12.
            if (ally.getHealth() < ally.getMaxHealth() * 0.6f) hurt++;
        }
        // Without a downed companion, at least two hurt allies are needed.
        if (hurt >= 2) castHealingTears();
    }

    private static final RawAnimation A_SHIELD_THROW = RawAnimation.begin().thenPlay(ANIM_SHIELD_THROW);
    private static final RawAnimation A_SHIELD_RAISE = RawAnimation.begin()
            .then("shield_raise", Animation.LoopType.HOLD_ON_LAST_FRAME);
    private static final RawAnimation A_SHIELD_STRONG = RawAnimation.begin().thenPlay("shield_strong_hit");
    private static final int GUARD_TICKS = 20;
    private static final int STAGGER_TICKS = 13;
    private static final int STAGGER_PUSH_TICK = 2;
    private static final int STAGGER_SLIDE_TICKS = 9;
    private static final double STAGGER_SPEED = 0.52;
    private static final double STAGGER_DECAY = 0.82;
    private static final float HEAVY_DAMAGE = 8.0F;
    private static final RawAnimation A_SHIELD_RECALL = RawAnimation.begin().thenPlay(ANIM_SHIELD_RECALL);
    private static final int THROW_LEAVES_TICK = 32;
    private static final int THROW_CLIP_TICKS = 36;
    private static final int THROW_FLIGHT_TICKS = 10;
    private static final int THROW_CATCH_TICKS = 15;
    private static final int THROW_STICK_BASE = 100;
    private static final int THROW_COOLDOWN_BASE = 400;
    public static final double THROW_RANGE = 16.0;

    private int throwCooldown;
    private boolean throwHit;

    public LivingEntity shieldThrowVictim() {
        int id = entityData.get(THROW_TARGET);
        // Unlike bubbleTarget and getLookFocus, this makes no isAlive check.
        if (id != -1 && level().getEntity(id) instanceof LivingEntity living) {
            return living;
        }
        return null;
    }

    public int shieldThrowStart() {
        return entityData.get(THROW_START);
    }

    public int shieldThrowEnd() {
        return entityData.get(THROW_END);
    }

    public boolean isShieldAway() {
        // The shield only counts as away from tick 32 of the throw onward. Before that it is still
        // on her arm, so hasGuard stays true through the windup. For a throw started at 1000, this
        // is false at 1031 and true at 1032.
        return entityData.get(THROW_TARGET) != -1 && animClock() - shieldThrowStart() >= THROW_LEAVES_TICK;
    }

    public boolean isThrowingShield() {
        // This is true for the first 36 ticks of the clip, so it overlaps isShieldAway from tick
        // 32 to tick 35.
        return entityData.get(THROW_TARGET) != -1 && animClock() - shieldThrowStart() < THROW_CLIP_TICKS;
    }

    public boolean hasGuard() {
        // She keeps her guard only while a shield is in her inventory and it is not out on a
        // throw.
        return carriesShield() && !isShieldAway();
    }

    public boolean isShieldThrowReady() {
        // THROW_TARGET must be -1, so a second throw cannot start while one is still in progress,
        // even after the cooldown runs out.
        return hasAbility(THROW_ABILITY) && throwCooldown <= 0
                && entityData.get(THROW_TARGET) == -1 && carriesShield()
                && !isCasting() && !isDowned() && !isSleeping();
    }

    /** Starts the throw; the end tick covers leaving the arm, the flight, the time it sticks
     *  and the catch. */
    public void castShieldThrow(LivingEntity foe) {
        if (!(level() instanceof ServerLevel)) return;
        // Stick time is 100 ticks plus the bonus seconds at 20 ticks each, truncated. A bonus of
        // 1.5 gives 130 ticks.
        int stick = THROW_STICK_BASE + (int) (abilityParam(THROW_ABILITY, "stick_seconds") * 20.0);
        int now = animClock();
        playActionAnim(ANIM_SHIELD_THROW);
        entityData.set(THROW_TARGET, foe.getId());
        entityData.set(THROW_START, now);
        // The end tick adds up the whole throw. With no stick_seconds bonus, a throw started at
        // tick 1000 ends at 1000 + 32 + 10 + 100 + 15 = 1157.
        entityData.set(THROW_END, now + THROW_LEAVES_TICK + THROW_FLIGHT_TICKS + stick + THROW_CATCH_TICKS);
        // The hit flag is reset on every throw so an earlier throw's hit never carries over.
        throwHit = false;
    }
}
