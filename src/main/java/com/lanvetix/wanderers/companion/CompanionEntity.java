package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.companion.combat.UltimateEnergy;
import com.lanvetix.wanderers.companion.social.CombatBarks;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.jetbrains.annotations.Nullable;

/**
 * A tamable companion whose displayed state lives in synched entity data so the client can render
 * it. Animation goes through the GeoEntity controllers.
 */
public class CompanionEntity extends TamableAnimal implements GeoEntity {

    /**
     * Every accessor below is a SynchedEntityData slot that the vanilla class numbers in
     * declaration order. Reading or writing a slot that was never given a default throws. Client
     * and server must declare the same slots in the same order.
     */
    private static final EntityDataAccessor<String> PROFILE_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> FORM =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> EUTHYMIA_FIGURE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> LOOK_FOCUS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> CARRIES_SHIELD =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<ItemStack> HELD_WEAPON =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> SWORD_ENCHANTED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> BUBBLE_TARGET =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BUBBLE_CHARGES =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BUBBLE_HIT_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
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
    private static final EntityDataAccessor<org.joml.Vector3f> ICE_SHELL_POS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> EMOTION =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARTE_STATE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARTE_SWING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> EXPRESSION =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> MOODLETS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<String> RELATIONS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> FOLLOWUP =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PEACEMAKER_PENDING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> ARGUMENT =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> HOME_BASE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<java.util.UUID>> LAST_OWNER =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> BED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<Integer> FORM_POLICY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<String> TASTES =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> STORY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> TOPICS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> HAND_HOLDER =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> PACT =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> PACT_REFUSALS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ONI =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ONI_SPENT =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> SPEECH =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> SPEECH_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> REVEAL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Byte> TRAVERSAL_POSE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BYTE);

    private static final EntityDataAccessor<String> KIT_CLIP =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<Byte> KIT_WEAPON =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BYTE);

    private static final EntityDataAccessor<Integer> ATTACK_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DODGE_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DODGE_TARGET_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> SKILL_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ULTIMATE_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TRANSFORM_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> RECRUIT_CINE_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> WEAPON_DRAWN =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    /** Her current flight stage (0 none / 1 float / 2 fly). */
    private static final EntityDataAccessor<Integer> FLIGHT_MODE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /**
     * These are the values stored in FLIGHT_MODE. Any other value matches none of them.
     */
    public static final int FLIGHT_NONE = 0, FLIGHT_FLOAT = 1, FLIGHT_FLY = 2;

    private static final EntityDataAccessor<Boolean> ETERNAL_TIDES_SINGING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ETERNAL_TIDES_STACKS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /** Eye/eyelid open-close animation phase.
     *  0=VEILED 1=OPENING 2=OPEN 3=CLOSING */
    private static final EntityDataAccessor<Integer> EYE_PHASE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /**
     * These are the values stored in EYE_PHASE and follow the order in its comment.
     */
    public static final int EYES_VEILED  = 0;
    public static final int EYES_OPENING = 1;
    public static final int EYES_OPEN    = 2;
    public static final int EYES_CLOSING = 3;

    /** Wing phase.
     *  0=NONE 1=ARRIVE 2=TAKEOFF 3=FLY 4=LEAVE 5=DODGE 6=HELD */
    private static final EntityDataAccessor<Integer> WING_PHASE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /**
     * These are the values stored in WING_PHASE. DODGE and HELD are separate phases from the
     * flight sequence ARRIVE to LEAVE.
     */
    public static final int WING_NONE    = 0;
    public static final int WING_ARRIVE  = 1;
    public static final int WING_TAKEOFF = 2;
    public static final int WING_FLY     = 3;
    public static final int WING_LEAVE   = 4;
    public static final int WING_DODGE   = 5;
    public static final int WING_HELD    = 6;

    private static final EntityDataAccessor<Boolean> DOWNED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ULTIMATE_ENERGY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> RING_EYE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    public boolean isRingEyeOpen() { return entityData.get(RING_EYE); }
    /**
     * The setter is package-private, so only code in this package can open or close the ring eye.
     * Clients only read it.
     */
    void setRingEyeOpen(boolean open) { entityData.set(RING_EYE, open); }

    private static final EntityDataAccessor<Float> RESOLVE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> XP =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> NODE_RANKS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<Integer> COMMAND_MODE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ATTACK_POLICY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Boolean> AWAKENED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FLEEING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> BEHAVIOR_FLAGS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> COMPLAINED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> POINTING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> MISSION_STAGE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> WARN_RADIUS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    @Nullable private java.util.UUID interactingPlayerId;

    private final java.util.Set<java.util.UUID> wrongedThisFight = new java.util.HashSet<>();
    private boolean wasInPartyFight;
    /**
     * This holds Long.MIN_VALUE until the first complaint tick is stored.
     */
    private long lastComplaintTick = Long.MIN_VALUE;

    private int hydroWarnCooldown = 0;
    private int skillCooldown = 0;
    private int pendingKurageSpawn = -1;
    private int shardStormTick = -1;
    private double shardStormGroundY = 0.0;
    private boolean shardStormHovering = false;
    private final List<IceShard> stormShards = new ArrayList<>();
    private int pendingSpiritBeam = -1;
    private final UltimateEnergy ultimateEnergy = new UltimateEnergy();
    private int pendingUltimateBurst = -1;
    private int ultimateActiveTicks = 0;
    private int ultimateIntangibleTicks = 0;
    private int burstFxTicks = 0;
    private int ultHitStacks = 0;
    private int dodgeCooldown = 0;
    private int dodgeIframeTicks = 0;
    private int dodgeFacingTicks = 0;
    private float dodgeFacingYaw = 0.0F;
    private static final int ATTACK_FACING_TICKS = 6;
    private int attackFacingTicks = 0;
    private float attackFacingYaw = 0.0F;
    private int contractCooldown = 0;
    private static final float TANK_DAMAGE_TAKEN = 0.75F;

    /** Incoming damage after armour, resistance and enchantment protection. */
    public float damageAfterDefences(DamageSource source, float amount) {
        float a = amount;
        // Sources tagged to bypass armour skip armour and toughness entirely. Every later step
        // still applies to them.
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            a = CombatRules.getDamageAfterAbsorb(this, a, source, getArmorValue(),
                    (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        }
        // This early return skips both Resistance and enchantment protection, so it has to stay
        // after the armour step and before the other two.
        if (source.is(DamageTypeTags.BYPASSES_EFFECTS)) {
            return a;
        }
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            // Each Resistance level removes a fifth of the damage. Amplifier 0 keeps 20/25, so 10
            // becomes 8. Amplifier 1 keeps 15/25, so 10 becomes 6. From amplifier 4 up the factor
            // is zero or negative, and the clamp holds the result at 0.
            a = Math.max(a * (25 - (resistance.getAmplifier() + 1) * 5) / 25.0F, 0.0F);
        }
        // Enchantment protection is only added on a ServerLevel and only while some damage is
        // left, so a client-side call gives a larger figure than the server for the same hit.
        if (a > 0.0F && !source.is(DamageTypeTags.BYPASSES_ENCHANTMENTS) && level() instanceof ServerLevel server) {
            float protection = EnchantmentHelper.getDamageProtection(server, this, source);
            if (protection > 0.0F) {
                a = CombatRules.getDamageAfterMagicAbsorb(a, protection);
            }
        }
        return a;
    }

    /** Damage that would actually land, honouring the post-hit invulnerability window. */
    private float landingDamage(DamageSource source, float amount) {
        // Inside the post-hit invulnerability window (invulnerableTime above 10) only the part
        // exceeding lastHurt gets through, unless the source bypasses the cooldown. With lastHurt
        // 6, a hit of 10 passes 4 on to the defences and a hit of 5 lands nothing.
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) {
                return 0.0F;
            }
            amount -= lastHurt;
        }
        // Defences are applied after the window subtraction, so the window compares raw amounts
        // and armour only ever sees the excess.
        return damageAfterDefences(source, amount);
    }

    /**
     * This maps each side to the tick its feud was last recorded. It is not saved here, so it only
     * lasts as long as this instance does.
     */
    private final Map<UUID, Long> feuds = new HashMap<>();

    public void rememberFeud(UUID side, long now) {
        // Recording the same side again overwrites the earlier stamp, which restarts its
        // freshness.
        feuds.put(side, now);
    }

    public void forgetFeuds() {
        // After this call every side reads as not fresh until it is recorded again.
        feuds.clear();
    }

    /** True when a feud with this side was recorded less than {@code memory} ticks ago. */
    public boolean feudFresh(UUID side, long now, long memory) {
        Long at = feuds.get(side);
        // Stamps later than now are never fresh, and a memory of 0 or less is never fresh either.
        // A feud stamped at 100 with memory 60 is fresh at 150 and stale from 160 onward. A side
        // never recorded gives null and counts as not fresh.
        return at != null && now - at >= 0L && now - at < memory;
    }

    public UltimateEnergy ultimateEnergy() {
        return ultimateEnergy;
    }

    public void setActionBlendOff(boolean off) {
        // This is a raw cast to the generic controller type. The "main" key must match the name
        // the controller is registered under, or the lookup returns null and the call does
        // nothing.
        AnimationController<GeoAnimatable> controller = (AnimationController) getAnimatableInstanceCache()
                .getManagerForId(getId()).getAnimationControllers().get("main");
        if (controller != null) {
            // A transition length of 0 snaps straight into the next clip without blending; 3
            // brings the blend back.
            controller.transitionLength(off ? 0 : 3);
        }
    }

    public float getResolveShown() {
        return entityData.get(RESOLVE);
    }

    /**
     * Package-private: only this package writes the resolve value that clients display.
     */
    void setResolveShown(float resolve) {
        entityData.set(RESOLVE, resolve);
    }

    void startRaidenUltimate(int cooldownTicks, int holdTicks) {
        // Order here is animation first, then the intangibility hold, then the energy spend, then
        // the bark. The cooldown argument is handed to the energy spend, not to skillCooldown.
        playActionAnim("ultimate");
        ultimateIntangibleTicks = holdTicks;
        ultimateEnergy.spend(cooldownTicks);
        CombatBarks.ultimate(this);
    }

    /**
     * This reads the synched copy, which may trail the server-side UltimateEnergy object until it
     * is written back.
     */
    public float getUltimateEnergyShown() {
        return entityData.get(ULTIMATE_ENERGY);
    }

    private boolean hasUltimateKit() {
        // && binds tighter than ||, so the hasManifest check only runs when cartethyia() returned
        // non-null. Any single match is enough to count as having an ultimate.
        return hasAbility("nereids_ascension") || hasAbility("shattering_blow") || hasAbility("frozen_world")
                || hasAbility("trilune_blessing") || hasAbility("oni_form") || hasAbility("healing_tears")
                || cartethyia() != null && cartethyia().hasManifest() || RaidenKit.hasUltimate(this)
                || HarleyKit.isHer(this);
    }

    public void devResetCooldowns() {
        // This clears skillCooldown and dodgeCooldown and fills ultimate energy. contractCooldown
        // and the other timers are left as they are.
        skillCooldown = 0;
        RaidenKit.devReady(this);
        ultimateEnergy.fill();
        dodgeCooldown = 0;
    }

    private int contractShellTicks = 0;
    private static final String DEFAULT_PROFILE = "wanderers:rem";
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation A_PUPPET_IDLE = RawAnimation.begin().thenLoop("puppet_idle");
    private static final RawAnimation A_PUPPET_WALK = RawAnimation.begin().thenLoop("puppet_walk");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    private static final RawAnimation FLEUR_IDLE = RawAnimation.begin().thenLoop("fleur_idle");
    private static final RawAnimation FLEUR_WALK = RawAnimation.begin().thenLoop("fleur_walk");
    private static final RawAnimation FLEUR_SPRINT = RawAnimation.begin().thenLoop("fleur_sprint");
}
