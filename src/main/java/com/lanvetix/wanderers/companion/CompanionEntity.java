package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.client.cinema.CinemaPlayer;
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
import com.lanvetix.wanderers.companion.ai.FocusLookControl;
import com.lanvetix.wanderers.companion.ai.HarleyFreeflowGoal;
import com.lanvetix.wanderers.companion.combat.BattleIq;
import com.lanvetix.wanderers.companion.combat.BattleIqEvents;
import com.lanvetix.wanderers.companion.combat.ChillSystem;
import com.lanvetix.wanderers.companion.combat.ColumbinaCharged;
import com.lanvetix.wanderers.companion.combat.CompanionDamage;
import com.lanvetix.wanderers.companion.combat.Element;
import com.lanvetix.wanderers.companion.combat.ElementSystem;
import com.lanvetix.wanderers.companion.combat.EternalTides;
import com.lanvetix.wanderers.companion.combat.FightLedger;
import com.lanvetix.wanderers.companion.combat.FrostField;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.companion.combat.HitStun;
import com.lanvetix.wanderers.companion.combat.LunarSystem;
import com.lanvetix.wanderers.companion.combat.LunarVigil;
import com.lanvetix.wanderers.companion.combat.MoonlitMelancholy;
import com.lanvetix.wanderers.companion.combat.RevealMarkSystem;
import com.lanvetix.wanderers.companion.combat.RoseAuthority;
import com.lanvetix.wanderers.companion.combat.RoseShield;
import com.lanvetix.wanderers.companion.combat.Shields;
import com.lanvetix.wanderers.companion.combat.Threat;
import com.lanvetix.wanderers.companion.combat.UltimateEnergy;
import com.lanvetix.wanderers.companion.flight.FlightLookControl;
import com.lanvetix.wanderers.companion.flight.WingedFlight;
import com.lanvetix.wanderers.companion.flight.WingedMoveControl;
import com.lanvetix.wanderers.companion.home.HomeBase;
import com.lanvetix.wanderers.companion.home.HomeChatter;
import com.lanvetix.wanderers.companion.memory.Episode;
import com.lanvetix.wanderers.companion.memory.EpisodeKind;
import com.lanvetix.wanderers.companion.memory.MemoryEvents;
import com.lanvetix.wanderers.companion.memory.MemoryRegistry;
import com.lanvetix.wanderers.companion.mercenary.MercCamp;
import com.lanvetix.wanderers.companion.party.FormationTalk;
import com.lanvetix.wanderers.companion.party.PartyFormation;
import com.lanvetix.wanderers.companion.path.CompanionGroundNavigation;
import com.lanvetix.wanderers.companion.senses.CompanionSenses;
import com.lanvetix.wanderers.companion.senses.SensesActivityGoal;
import com.lanvetix.wanderers.companion.senses.SensesEvadeGoal;
import com.lanvetix.wanderers.companion.senses.SensesInvestigateGoal;
import com.lanvetix.wanderers.companion.skilltree.SkillNode;
import com.lanvetix.wanderers.companion.skilltree.SkillTree;
import com.lanvetix.wanderers.companion.skilltree.SkillTreeRegistry;
import com.lanvetix.wanderers.companion.social.AggroComplaint;
import com.lanvetix.wanderers.companion.social.Audience;
import com.lanvetix.wanderers.companion.social.BanterRegistry;
import com.lanvetix.wanderers.companion.social.BanterScene;
import com.lanvetix.wanderers.companion.social.BanterTopic;
import com.lanvetix.wanderers.companion.social.CombatBarks;
import com.lanvetix.wanderers.companion.social.CombatRole;
import com.lanvetix.wanderers.companion.social.CombatState;
import com.lanvetix.wanderers.companion.social.CommentConditions;
import com.lanvetix.wanderers.companion.social.CommentRegistry;
import com.lanvetix.wanderers.companion.social.CompanionClassification;
import com.lanvetix.wanderers.companion.social.FollowupCategory;
import com.lanvetix.wanderers.companion.social.ManaPact;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.companion.social.PeacemakerElection;
import com.lanvetix.wanderers.companion.social.PeacemakerReaction;
import com.lanvetix.wanderers.companion.social.PlayerComment;
import com.lanvetix.wanderers.companion.social.RelationCompatibility;
import com.lanvetix.wanderers.companion.social.village.VillageTalkEngine;
import com.lanvetix.wanderers.companion.social.village.VillagerGrief;
import com.lanvetix.wanderers.companion.stat.CompanionIdentity;
import com.lanvetix.wanderers.companion.stat.StatBlock;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.companion.stat.StatModifier;
import com.lanvetix.wanderers.companion.topic.TalkTopic;
import com.lanvetix.wanderers.companion.topic.TopicRegistry;
import com.lanvetix.wanderers.companion.traversal.Evade;
import com.lanvetix.wanderers.companion.traversal.Traversal;
import com.lanvetix.wanderers.companion.traversal.TraversalPose;
import com.lanvetix.wanderers.compat.Villagers;
import com.lanvetix.wanderers.entity.MoonbeamEntity;
import com.lanvetix.wanderers.item.ResurrectionTotemItem;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoAnimatable;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.lib.geckolib.animatable.instance.AnimatableInstanceCache;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimatableManager;
import com.lanvetix.wanderers.lib.geckolib.animation.Animation;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationController;
import com.lanvetix.wanderers.lib.geckolib.animation.AnimationState;
import com.lanvetix.wanderers.lib.geckolib.animation.PlayState;
import com.lanvetix.wanderers.lib.geckolib.animation.RawAnimation;
import com.lanvetix.wanderers.lib.geckolib.util.GeckoLibUtil;
import com.lanvetix.wanderers.registry.ModEntities;
import com.lanvetix.wanderers.registry.ModItems;
import com.lanvetix.wanderers.world.harley.HarleyRoom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A tamable companion whose displayed state lives in synched entity data so the client can render
 * it. Animation goes through the GeoEntity controllers.
 *
 * A tamed companion.
 *
 * Who a companion is comes from {@link CompanionProfile}, looked up by {@link #getProfileId()}.
 *
 * A recruitable companion.
 *
 * A companion: a tamable animal with a home base, a bed, visits to other bases, hand holding,
 * edge caution and traversal poses.
 *
 * The entity side of a companion. One entity class serves every wanderer; what sets them apart is
 * their profile.
 *
 * <p>It extends {@link TamableAnimal} so follow/teleport/sit behavior comes free.
 *
 * A tameable companion whose progress (affinity, level, XP, skill ranks, conversation window)
 * lives in the level-wide store keyed by profile id. Entity data only mirrors it for clients, and
 * all writes go through the server.
 *
 * A tamable companion with a synced speech bubble, follow-up and peacemaker state, plus home,
 * combat and chatter behaviour driven from the server.
 *
 * A tamable companion mob. The private update methods each handle one trait or system and run only
 * on the server level.
 */
public class CompanionEntity extends TamableAnimal implements GeoEntity {

    /**
     * Every accessor below is a SynchedEntityData slot that the vanilla class numbers in
     * declaration order. Reading or writing a slot that was never given a default throws. Client
     * and server must declare the same slots in the same order.
     */
    private static final EntityDataAccessor<String> PROFILE_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /** Which form this character is in right now ("" = base). */
    /** The companion's current form key, empty when none. */
    private static final EntityDataAccessor<String> FORM =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> EUTHYMIA_FIGURE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    /** Entity id the head should turn toward, or -1 for none. */
    private static final EntityDataAccessor<Integer> LOOK_FOCUS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> CARRIES_SHIELD =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    /** The held weapon, mirrored from the inventory. */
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
    /** Shield Throw: the entity the thrown shield is flying at, -1 when none. */
    private static final EntityDataAccessor<Integer> THROW_TARGET =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> THROW_START =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> THROW_END =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /**
     * These ids are assigned in declaration order when the class loads. Reordering them changes
     * which id each value syncs under.
     */
    private static final EntityDataAccessor<ItemStack> USE_ITEM =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.ITEM_STACK);
    // ---- Combat authority ----
    private static final EntityDataAccessor<Integer> AUTHORITY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AUTHORITY_COOLDOWN =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    // Synced so the client also knows whether the companion is sitting.
    private static final EntityDataAccessor<Boolean> SITTING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * What she is holding in her hand right now - the prop of one of her open topics
     * (see {@link TopicRegistry}), or empty. Synced to the client so the renderer can draw it.
     */
    private static final EntityDataAccessor<ItemStack> PROP_ITEM =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<ItemStack> OFFER_ITEM =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * An entity id, or -1 when she is offering nothing.
     */
    /** Entity id the offered item is held out to (-1 = nobody). */
    private static final EntityDataAccessor<Integer> OFFER_TO =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> GUARD_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STRONG_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GUARD_START =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    // Stamped with animClock() each time the matching action is used.
    private static final EntityDataAccessor<Integer> NEW_ARMOR_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> AFFINITY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** How much she knows of fighting - how well she fights, not how much she likes you. */
    private static final EntityDataAccessor<Integer> BATTLE_IQ =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Long> CONVERSATION_SPENT_UNTIL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.LONG);
    /** Game time at which the ice shell was formed. */
    private static final EntityDataAccessor<Long> ICE_SHELL_START =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.LONG);
    /** Where the ice shell was formed. */
    private static final EntityDataAccessor<Vector3f> ICE_SHELL_POS = SynchedEntityData.defineId(CompanionEntity.class,
            EntityDataSerializers.VECTOR3);
    /** Her strongest feeling right now - an {@link Emotion} ordinal. */
    private static final EntityDataAccessor<Integer> EMOTION =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARTE_STATE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    // Packed swing state: serial above bit 3, cut index in bits 1-3, moving flag in bit 0.
    private static final EntityDataAccessor<Integer> CARTE_SWING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> EXPRESSION =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Her live moodlets, encoded (see {@link #encodeMoodlets}). */
    private static final EntityDataAccessor<String> MOODLETS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);

    /**
     * Her bonds with nearby party members, encoded as {@code <other-id><FIELD_SEP><value>}
     * records joined by {@link #MOODLET_REC_SEP}.
     */
    private static final EntityDataAccessor<String> RELATIONS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /**
     * Both int fields hold an enum ordinal + 1, so 0 means none.
     */
    private static final EntityDataAccessor<Integer> FOLLOWUP =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PEACEMAKER_PENDING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    // Id of the companion this one argues with, suffixed with "|1" once a peacemaker has tried.
    private static final EntityDataAccessor<String> ARGUMENT =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /** 0 = no home base; otherwise the base id. */
    /**
     * Synced base id; 0 means none.
     */
    private static final EntityDataAccessor<Integer> HOME_BASE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Last owner's uuid; set when a player revives the companion. */
    private static final EntityDataAccessor<Optional<java.util.UUID>> LAST_OWNER =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /** Her assigned bed, as "x,y,z", or "" if she has none. */
    private static final EntityDataAccessor<String> BED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);

    /** Which of {@link #FORM_NEVER}, {@link #FORM_IN_COMBAT}, {@link #FORM_ALWAYS} governs her alternate form. */
    private static final EntityDataAccessor<Integer> FORM_POLICY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /** Known tastes, comma-joined. */
    private static final EntityDataAccessor<String> TASTES =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /** Story flags, comma-joined. */
    private static final EntityDataAccessor<String> STORY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /** Open talk topics, comma-joined. */
    private static final EntityDataAccessor<String> TOPICS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /** -1 = nobody; &gt;= 0 = entity id of the player holding her hand. Synced. */
    private static final EntityDataAccessor<Integer> HAND_HOLDER =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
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
    /** Synced flag: 1 while the Oni Form exhaustion lasts, 0 otherwise. */
    private static final EntityDataAccessor<Integer> ONI_SPENT =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> SPEECH =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> SPEECH_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Synced clairvoyance state: the revealed-enemy highlight radius, 0 = off. */
    private static final EntityDataAccessor<Integer> REVEAL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /**
     * Stored as the pose's byte id and read back through TraversalPose.byId.
     */
    private static final EntityDataAccessor<Byte> TRAVERSAL_POSE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BYTE);

    /**
     * The clip to render, as {@code "<clip>#<serial>"}, or empty for none. Synced.
     */
    private static final EntityDataAccessor<String> KIT_CLIP =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);

    /** Low four bits: the weapon index; bit 0x10: mayhem. Synced. */
    /** Weapon shown by Harley's kit; bit 16 marks Mayhem. */
    private static final EntityDataAccessor<Byte> KIT_WEAPON =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BYTE);

    /** Synced clock stamp of the last in-combat attack swing; Integer.MIN_VALUE = none. */
    private static final EntityDataAccessor<Integer> ATTACK_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /** Synced clock stamp of the last active dodge. */
    /** Anim-clock value at which the dodge roll started. */
    private static final EntityDataAccessor<Integer> DODGE_ANIM_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
	/* --- data --- */
    /** Synced dodge target entity id; -1 = none. */
    /** Id of the enemy this dodge strikes through (-1 = none). */
    /** Entity id of the foe hit by the dodge counter-strike. */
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
    /** The {@code animClock} value when she was first recruited by her current owner. */
    /** Synced clock stamp of this companion's one-shot recruitment cinematic. */
    private static final EntityDataAccessor<Integer> RECRUIT_CINE_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /** Synced weapon-draw state: true while the morningstar is drawn. */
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
    /** Eternal Tides stack count, synced to the client. */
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

    /** Recruited non-spirit companions go DOWNED instead of dying: no moving, bleeding out over
     * 30 seconds, and a nearby rescuer can raise them. */
    /** Downed-but-alive state. */
    private static final EntityDataAccessor<Boolean> DOWNED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    /** {@link RecruitStage} ordinal, synced from the store. */
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** The ultimate-charge fraction, synced to clients; -1 on companions without the kit. */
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

    /** Her level, synced. */
    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Her xp, synced. */
    private static final EntityDataAccessor<Integer> XP =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Skill node ranks, as {@code node=rank} pairs joined by ';'. */
    /** Her node ranks, serialized, synced. */
    private static final EntityDataAccessor<String> NODE_RANKS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);

    /** {@link CommandMode} ordinal — her current party command. */
    /** Owner's command mode (see CommandMode). */
    private static final EntityDataAccessor<Integer> COMMAND_MODE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Attack-policy override mode. */
    private static final EntityDataAccessor<Integer> ATTACK_POLICY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /** Whether she is awakened, synced from the store. */
    private static final EntityDataAccessor<Boolean> AWAKENED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FLEEING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    /** Her behaviour flags, comma-joined, synced from the store. */
    private static final EntityDataAccessor<String> BEHAVIOR_FLAGS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /** Whether she has complained, synced from the store. */
    private static final EntityDataAccessor<Boolean> COMPLAINED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> POINTING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);

    /** Her mission stage, synced from the store. */
    // Awakening mission stage, 0 (not started) to 3.
    private static final EntityDataAccessor<Integer> MISSION_STAGE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    // Hydro-sense detection radius (0 = not sensing), synced to clients.
    private static final EntityDataAccessor<Integer> WARN_RADIUS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    @Nullable private java.util.UUID interactingPlayerId;

    /** Allies that wronged this companion during the current fight; fed into the complaint. */
    private final java.util.Set<java.util.UUID> wrongedThisFight = new java.util.HashSet<>();
    /** Whether the party was fighting on the last check, so each fight is counted once. */
    private boolean wasInPartyFight;
    /** Game time of the last complaint this companion launched. */
    /**
     * Halved rather than Long.MIN_VALUE so that "now - lastComplaintTick" cannot overflow before
     * the first complaint tick is stored.
     */
    private long lastComplaintTick = Long.MIN_VALUE / 2;

    private int hydroWarnCooldown = 0;
	/* --- combat timing --- */
    /** Remaining skill cooldown in ticks; 0 = ready. */
    /** Shared skill cooldown (ticks). */
    /** Ticks until the skill can be used again (0 = ready). */
	private int skillCooldown = 0;   // countdown for the special attack
    /**
     * -1 means no pending action, the same convention as the other countdowns.
     */
    /** Ticks until a pending Bake Kurage spawn fires (the cast wind-up); -1 = not casting. */
    /** Countdown (ticks) until the Bake Kurage spawns. -1 = idle. */
    private int pendingKurageSpawn = -1; // >=0 = a kurage spawn is pending
    /** Countdown to the shard storm. */
    /** Shard Storm cast clock: counts up from 0; -1 = not casting. */
    /** Shard Storm phase tick (-1 = inactive). */
    private int shardStormTick = -1;      // >=0 = Drip Drop Shard Storm in progress (counts up)
    /** Y position where the Shard Storm cast started. */
    private double shardStormGroundY = 0; // ground Y where the storm was cast; ice rises from here
    /** Whether the caster has lifted off during the current Shard Storm cast. */
    /** Whether the Shard Storm is holding an aerial hover. */
    private boolean shardStormHovering = false; // currently in the brief no-gravity hover
    private final List<IceShard> stormShards = new ArrayList<>();
    /** Spirit Beam channel countdown. */
    /** Ticks until a pending Spirit Beam fires; -1 = not winding up. */
    /** Ticks until a queued Spirit Beam fires, or -1 if none pending. */
    /** Countdown until the spirit beam is thrown. -1 = idle. */
    private int pendingSpiritBeam = -1; // >=0 = Great Spirit's Wrath wind-up
    /** Ultimate gauge; spent on an ultimate. */
    /** The per-kit ultimate-charge bar — see {@link UltimateEnergy}. */
    private final UltimateEnergy ultimateEnergy = new UltimateEnergy();
    /** Ultimate burst detonation countdown. */
    /** Countdown until the ultimate burst fires. -1 = idle. */
    private int pendingUltimateBurst = -1; // >=0 = ultimate cast wind-up
    /** Ticks left on the active ultimate. 0 = none. */
    private int ultimateActiveTicks = 0;   // while > 0 the Nereid's Ascension window is open
    /** Brief intangibility window during the ultimate. */
    /** Ticks remaining of the current ultimate's incorporeal window (server-side). */
    /** Ultimate intangibility ticks. */
    private int ultimateIntangibleTicks = 0; // while > 0 she's intangible
    /** Ticks left on the multi-phase burst visual. */
    private int burstFxTicks = 0;          // countdown for the ultimate burst VFX
    private int ultHitStacks = 0;          // reset whenever the ultimate opens
	/* --- evasive footwork --- */
    /** Ticks left on the dodge cooldown. */
	private int dodgeCooldown = 0;    // countdown to the next dodge
    /** I-frame ticks left after a dodge. */
	private int dodgeIframeTicks = 0; // invulnerability frames left after a dodge
    /** Ticks the companion's body stays turned toward the dodge direction. */
	private int dodgeFacingTicks = 0; // lock-on window — snap to face the threat on dodge
    private float dodgeFacingYaw = 0.0F;
    private static final int ATTACK_FACING_TICKS = 6;
    /** Ticks the body stays snapped toward a melee target after a swing. */
    private int attackFacingTicks = 0;
    private float attackFacingYaw = 0.0F;
    /** Everlasting-contract cooldown. */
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
            controller.transitionLength(off ? 0 : BLEND_TICKS);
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

    /** Ticks left in the ice shell (0 = none): held frozen, shatters when it ends. */
    private int contractShellTicks = 0;
    private static final String DEFAULT_PROFILE = "wanderers:rem";
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation A_PUPPET_IDLE = RawAnimation.begin().thenLoop("puppet_idle");
    private static final RawAnimation A_PUPPET_WALK = RawAnimation.begin().thenLoop("puppet_walk");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");
    // Fleur-form locomotion clips; they fall back to the stock idle/walk/sprint
    // where the model doesn't have them.
    private static final RawAnimation FLEUR_IDLE = RawAnimation.begin().thenLoop("fleur_idle");
    private static final RawAnimation FLEUR_WALK = RawAnimation.begin().thenLoop("fleur_walk");
    private static final RawAnimation FLEUR_SPRINT = RawAnimation.begin().thenLoop("fleur_sprint");
    /**
     * 300 ticks at 20 per second is 15 s.
     */
    private static final int OFFER_TICKS = 300;                  // she holds it out ~15s
    /**
     * 20 * 300 = 6000 ticks.
     */
    private static final long OFFER_REFUSED_WAIT = 20 * 300;     // 5 min before she offers again, after a no
    /**
     * 20 * 60 = 1200 ticks.
     */
    private static final long OFFER_TAKEN_WAIT = 20 * 60;        // a minute otherwise

    // --- Animation cache ---

    /**
     * The locomotion clip given the companion's current form.
     */
    private RawAnimation formLocomotion(AnimationController<CompanionEntity> ctrl, RawAnimation stock) {
        // bit 0 of the carte state marks the fleur form
        if ((getCarteState() & 1) != 0
                && CartethyiaKit.isHer(this)) {
            // Only the idle, walk and sprint clips have fleur versions. Any other clip gets null
            // here and falls through to the stock clip.
            RawAnimation fleur = stock == IDLE ? FLEUR_IDLE
                    : stock == WALK ? FLEUR_WALK
                    : stock == SPRINT ? FLEUR_SPRINT : null;
            String fleurName = stock == IDLE ? "fleur_idle"
                    : stock == WALK ? "fleur_walk" : "fleur_sprint";
            // A missing fleur clip falls back to the stock one.
            return fleur != null && ctrl.hasAnimation(fleurName) ? fleur : stock;
        }
        return stock;
    }

    private static final RawAnimation SPRINT = RawAnimation.begin().thenLoop("sprint");

    // --- Actions: pulsed by name, played by the action controller ---

    public static final String ACTION_CONTROLLER = "main";
    public static final String ANIM_ATTACK = "attack";
    public static final String ANIM_SKILL = "skill";
    public static final String ANIM_ULTIMATE = "ultimate";
    public static final String WINGS_CONTROLLER = "wings";

    public static final String WINGS_BASE_CONTROLLER = "wings_base";
    public static final String SHOES_CONTROLLER = "shoes";
    public static final String MASK_CONTROLLER = "mask";
    public static final String FACE_CONTROLLER = "face";
    public static final String BLINK_CONTROLLER = "blink";

    // --- Downed ---

    public static final String ANIM_DOWN_IN = "down_in";
    public static final String ANIM_DOWN_LOOP = "down_loop";
    /**
     * down_in plays once, then down_loop repeats until the clip is changed.
     */
    private static final RawAnimation A_DOWN = RawAnimation.begin().thenPlay(ANIM_DOWN_IN).thenLoop(ANIM_DOWN_LOOP);
    /**
     * The entry clip's last frame is held instead of looping.
     */
    private static final RawAnimation A_DOWN_HOLD = RawAnimation.begin().thenPlayAndHold(ANIM_DOWN_IN);

    // Knockdown clips: the fall and the ground hit, both played and held.
    public static final String ANIM_DOWN_FALL = "down_fall";
    public static final String ANIM_DOWN_HIT = "down_hit";
    private static final RawAnimation A_DOWN_FALL = RawAnimation.begin().thenPlayAndHold(ANIM_DOWN_FALL);
    private static final RawAnimation A_DOWN_HIT = RawAnimation.begin().thenPlayAndHold(ANIM_DOWN_HIT);
    public static final String ANIM_DOWN_OUT = "down_out";
    /**
     * Plays once with no hold.
     */
    private static final RawAnimation A_DOWN_OUT = RawAnimation.begin().thenPlay(ANIM_DOWN_OUT);

    // Greeting and the sitting poses.
    public static final String ANIM_GREETING = "greeting";
    public static final String ANIM_SIT = "sit";
    public static final String ANIM_AUTHORITY_IN = "authority_in";
    public static final String ANIM_AUTHORITY_LOOP = "authority_loop";
    public static final String ANIM_AUTHORITY_OUT = "authority_out";
    private static final RawAnimation A_SIT = RawAnimation.begin().thenLoop(ANIM_SIT);

    private static final String ANIM_MEDITATE = "rest_meditate";
    private static final RawAnimation A_MEDITATE = RawAnimation.begin().thenLoop(ANIM_MEDITATE);

    // Seated loops for each kind of vehicle.
    public static final String ANIM_BOAT = "boat";
    private static final RawAnimation A_BOAT = RawAnimation.begin().thenLoop(ANIM_BOAT);
    public static final String ANIM_RIDE = "ride";
    public static final String ANIM_RIDE_PIG = "ride_pig";
    private static final RawAnimation A_RIDE = RawAnimation.begin().thenLoop(ANIM_RIDE);
    private static final RawAnimation A_RIDE_PIG = RawAnimation.begin().thenLoop(ANIM_RIDE_PIG);

    /** The seated loop for whatever mount they're on, or null if none fits. */
    @Nullable
    private RawAnimation ridingAnimation(AnimationController<CompanionEntity> ctrl) {
        Entity vehicle = getVehicle();
        RawAnimation wanted = null;
        String name = null;
        // Pig is itself a LivingEntity, so the Pig test has to come before the general
        // LivingEntity test or pigs would get the plain ride loop.
        if (vehicle instanceof Boat) { wanted = A_BOAT; name = ANIM_BOAT; }
        else if (vehicle instanceof Pig) { wanted = A_RIDE_PIG; name = ANIM_RIDE_PIG; }
        else if (vehicle instanceof LivingEntity) { wanted = A_RIDE; name = ANIM_RIDE; }
        if (name != null && ctrl.hasAnimation(name)) return wanted;
        // No mount clip (or an unknown vehicle): sit on whatever they have.
        return ctrl.hasAnimation(ANIM_SIT) ? A_SIT : null;
    }

    private static final RawAnimation A_AUTHORITY_LOOP = RawAnimation.begin().thenLoop(ANIM_AUTHORITY_LOOP);
    private static final RawAnimation A_GREETING = RawAnimation.begin().thenPlay(ANIM_GREETING);

    /**
     * 24000 ticks is one full day-night cycle.
     */
    private static final long GREET_AFTER_TICKS = 24000L;   // a new day

    // --- Weapon in hand ---

    public static final String HOLD_WEAPON_CONTROLLER = "hold_weapon";
    public static final String ANIM_SWORD_HOLD = "sword_hold";
    private static final RawAnimation A_SWORD_HOLD = RawAnimation.begin().thenLoop(ANIM_SWORD_HOLD);
    public static final String HOLD_CONTROLLER = "hold";

    public static final String ANIM_SHIELD_HOLD = "shield_hold";
    public static final String ANIM_SHIELD_RAISE = "shield_raise";
    public static final String ANIM_SHIELD_STRONG = "shield_strong_hit";
    private static final RawAnimation A_SHIELD_HOLD = RawAnimation.begin().thenLoop(ANIM_SHIELD_HOLD);

    // --- Transform + rig layers ---

    public static final String FORM_CONTROLLER = "form";
    public static final String ANIM_FORM_IN = "form_in";
    public static final String ANIM_WINGS_OFF = "wings_off";
    public static final String ANIM_WINGS_SUMMON = "wings_in";
    public static final String ANIM_WINGS_CATCH = "wings_flyin";
    public static final String ANIM_WINGS_STOW = "wings_out";
    public static final String ANIM_REVEAL_IN = "reveal_in";
    public static final String ANIM_REVEAL_LOOP = "reveal_loop";
    public static final String ANIM_REVEAL_OUT = "reveal_out";
    public static final String ANIM_ONI_OUT = "oni_out";
    public static final String ANIM_ONI_IN = "oni_in";
    public static final String ANIM_GROUND_IDLE = "ground_idle";
    public static final String ANIM_FLY_IDLE = "fly_idle";
    public static final String ANIM_FLY_WALK_START = "fly_walk_start";
    public static final String ANIM_FLY_WALK_LOOP = "fly_walk_loop";
    public static final String ANIM_FLY_WALK_OUT = "fly_walk_out";
    public static final String ANIM_DODGE = "dodge";

    public static final String ANIM_DODGE_LEFT = "dodge_left";
    public static final String ANIM_DODGE_RIGHT = "dodge_right";
    public static final String ANIM_INTERACT = "interact";

    /**
     * Action clips play once and are picked by name on the action controller.
     */
    private static final RawAnimation A_ATTACK = RawAnimation.begin().thenPlay(ANIM_ATTACK);
    // Skill casts — one play-once clip each.
    private static final RawAnimation A_SKILL = RawAnimation.begin().thenPlay(ANIM_SKILL);
    private static final RawAnimation A_ULTIMATE = RawAnimation.begin().thenPlay(ANIM_ULTIMATE);
    private static final RawAnimation A_DODGE = RawAnimation.begin().thenPlay(ANIM_DODGE);
    private static final RawAnimation A_DODGE_LEFT = RawAnimation.begin().thenPlay(ANIM_DODGE_LEFT);
    private static final RawAnimation A_DODGE_RIGHT = RawAnimation.begin().thenPlay(ANIM_DODGE_RIGHT);
    private static final RawAnimation A_INTERACT = RawAnimation.begin().thenPlay(ANIM_INTERACT);
    private static final RawAnimation A_SHOES = RawAnimation.begin().thenLoop("parallelshoes");

    // Mask and eye clips play once and hold their last frame as the resting pose.
    /**
     * Play-and-hold keeps the last frame, so the mask stays on or off until the other clip plays.
     */
    private static final RawAnimation A_MASK_ON = RawAnimation.begin().thenPlayAndHold("mask_on");
    private static final RawAnimation A_MASK_OFF = RawAnimation.begin().thenPlayAndHold("mask_off");

    private static final RawAnimation A_EYES_SHUT = RawAnimation.begin().thenPlayAndHold("expression_eyesclosed_default");
    private static final RawAnimation A_EYES_OPEN = RawAnimation.begin().thenPlayAndHold("expression_eyesopened_default");
    private static final RawAnimation A_EYES_OPENING = RawAnimation.begin().thenPlayAndHold("expression_eyesclosed_out");
    private static final RawAnimation A_EYES_CLOSING = RawAnimation.begin().thenPlayAndHold("expression_eyesclosed_in");
    /**
     * A blink plays once and does not hold, unlike the eye state clips above.
     */
    private static final RawAnimation A_BLINK = RawAnimation.begin().thenPlay("expression_eyesopened_blink");
    private static final RawAnimation A_WINGS_ON = RawAnimation.begin().thenPlayAndHold("wings_on");
    private static final RawAnimation A_WINGS_HOLD = RawAnimation.begin().thenPlayAndHold("wings_hold");
    private static final RawAnimation A_WINGS_OFF = RawAnimation.begin().thenPlayAndHold("wings_off");
    private static final RawAnimation A_WINGS_SUMMON = RawAnimation.begin().thenPlay("wings_in");
    private static final RawAnimation A_WINGS_CATCH = RawAnimation.begin().thenPlay("wings_flyin");
    private static final RawAnimation A_WINGS_STOW = RawAnimation.begin().thenPlay("wings_out");
    private static final RawAnimation A_WINGS_FLY = RawAnimation.begin().thenLoop("wings_flap");
    private static final RawAnimation A_REVEAL_IN = RawAnimation.begin().thenPlay(ANIM_REVEAL_IN);
    private static final RawAnimation A_REVEAL_OUT = RawAnimation.begin().thenPlay(ANIM_REVEAL_OUT);
    private static final RawAnimation A_ONI_OUT = RawAnimation.begin().thenPlay(ANIM_ONI_OUT);
    private static final RawAnimation A_ONI_IN = RawAnimation.begin().thenPlay(ANIM_ONI_IN);
    private static final RawAnimation A_REVEAL_LOOP = RawAnimation.begin().thenLoop(ANIM_REVEAL_LOOP);
    private static final RawAnimation A_GROUND_IDLE = RawAnimation.begin().thenLoop(ANIM_GROUND_IDLE);
    private static final RawAnimation A_FLY_IDLE = RawAnimation.begin().thenLoop(ANIM_FLY_IDLE);
    /**
     * The start clip plays once before the travel loop.
     */
    private static final RawAnimation A_FLY_WALK = RawAnimation.begin().thenPlay(ANIM_FLY_WALK_START).thenLoop(ANIM_FLY_WALK_LOOP);
    // stop travelling, then settle into the flying idle
    private static final RawAnimation A_FLY_STOP = RawAnimation.begin().thenPlay(ANIM_FLY_WALK_OUT).thenLoop(ANIM_FLY_IDLE);

    // puck flight: movement window, travel thresholds to start/stop flying, and
    // ticks on the ground before landing is confirmed
    private static final int FLY_WINDOW_TICKS = 30;
    /**
     * Starting needs more travel (0.6) than stopping allows (0.22), so small movements near one
     * threshold do not toggle the state every tick.
     */
    private static final float FLY_TRAVEL_START = 0.6f;
    private static final float FLY_TRAVEL_STOP = 0.22f;
    /**
     * 10 ticks is half a second.
     */
    private static final int GROUND_CONFIRM_TICKS = 10;

    // Client-side flight state: horizontal travel summed over the last 30 ticks.
    // the current puck-flight clip
    private RawAnimation puckFlight;
    /**
     * NaN marks that no previous position has been sampled yet.
     */
    // client-side movement tracking for the fly/walk state
    private double clientPrevX = Double.NaN;
    private double clientPrevZ;
    private float[] puckMoveWindow;
    private int puckWindowIndex;
    private float puckTravelled;
    private boolean puckMoving;
    private int puckGroundTicks;

    // voice cadence: hurt cooldown, ambient timer, low-health line
    private static final int HURT_VOICE_COOLDOWN = 30;
    private static final float ATTACK_VOICE_CHANCE = 0.35f;
	/**
	 * Halved rather than Long.MIN_VALUE so that "now - lastHurtVoiceTick" cannot overflow; the
	 * first hurt sound always passes the 30-tick gap.
	 */
	private long lastHurtVoiceTick = Long.MIN_VALUE / 2;
    /** Countdown to the next idle ambient line. */
    /**
     * The first ambient wait falls between 200 and 599 ticks, about 10 to 30 s.
     */
    private int ambientSoundCooldown = 200 + new Random().nextInt(400);
    /** Low-HP latch — announces once below 30% health, resets above half. */
    private boolean lowHpAnnounced;

    // the last interaction's voice line, kept for a short window
    private String pendingVoice;
    private int pendingVoiceExpiry;
    /**
     * 200 ticks is 10 s.
     */
    private static final int PENDING_VOICE_WINDOW = 200;   // 10s
    private final Map<String, Long> lastReflection = new HashMap<>();
    /**
     * 20 * 60 * 3 = 3600 ticks.
     */
    private static final int REFLECTION_COOLDOWN = 20 * 60 * 3; // 3 minutes

    // --- Instance cache, pack, wear slots, food plan ---

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // the saved pack: 15 slots, then helm/chest/legs/boots
    /**
     * Holds 19 slots; the last four (15 to 18) hold armor.
     */
    /** Her backpack. */
    /**
     * The inventory has 19 slots, and every slot is dropped on death.
     */
    /**
     * The inventory has 19 slots, and syncCarriesShield scans all of them.
     */
    private final SimpleContainer inventory = new SimpleContainer(19);

    /**
     * The 15 pack slots plus 4 armour slots make the 19 the container holds, so armour runs from
     * index 15 to 18.
     */
    public static final int ARMOR_SLOT_START = 15;
    /**
     * The order here matches helm/chest/legs/boots in the pack layout.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private CompanionConsumables.Decision consuming;

    public CompanionEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        // The default look control is replaced here, before any goals run.
        this.lookControl = new FocusLookControl(this);
        // worn armour never drops
        for (EquipmentSlot slot : ARMOR_SLOTS) this.setDropChance(slot, 0.0f);
    }

    public SimpleContainer getInventory() { return inventory; }

    private ListTag saveInventory() {
        ListTag out = new ListTag();
        // Empty slots are skipped. Each written stack carries its index under Slot so it loads
        // back into the same place.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag slot = new CompoundTag();
            slot.putByte("Slot", (byte) i);
            out.add(stack.save(registryAccess(), slot));
        }
        return out;
    }

    private void loadInventory(ListTag in) {
        // Clearing first means any slot missing from the saved list loads as empty rather than
        // keeping what was there before.
        inventory.clearContent();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag slot = in.getCompound(i);
            // An entry that fails to parse becomes null and is skipped, so one bad stack does not
            // stop the rest from loading.
            ItemStack stack = ItemStack.parse(registryAccess(), slot).orElse(null);
            if (stack == null || stack.isEmpty()) continue;
            // The slot is written as a signed byte, so & 0xFF reads it back as 0 to 255. A stored
            // -1 would come back as 255 and go to the fallback below, not to slot -1.
            int index = slot.contains("Slot") ? (slot.getByte("Slot") & 0xFF) : -1;
            // Entries with no Slot key or an index outside the 19 slots are added to the first
            // space that fits.
            if (index >= 0 && index < inventory.getContainerSize()) inventory.setItem(index, stack);
            else inventory.addItem(stack);   // no valid slot: put it anywhere free
        }
    }

    // --- Consuming: -1 = not eating or drinking ---

    /**
     * Stays -1 until set elsewhere; useItemEffects only fires when it is a multiple of 4.
     */
    private int consumeTick = -1;
    public boolean isConsuming() { return consumeTick >= 0; }

    // entity-clock stamp of her last comfort meal (-(1<<30) = never)
    private int lastComfortTick = -(1 << 30);

    /**
     * The never value of -(1 << 30) is -1,073,741,824. At tickCount 0 the gap to it is already
     * about a billion ticks, yet tickCount minus it still fits in an int.
     */
    public int lastComfortTick() { return lastComfortTick; }

    public void markComfortEaten() { this.lastComfortTick = this.tickCount; }

    public ItemStack getUseItem() { return entityData.get(USE_ITEM); }

    // --- Gift offering: -1 = offering nothing ---

    private int offerSlot = -1;
    private int offerTicks;
    private long offerReadyAt;

    /** What she's holding out, or empty. */
    public ItemStack getOfferItem() { return entityData.get(OFFER_ITEM); }

    /**
     * On the server both the slot and the synced item have to be set; the client only sees the synced item.
     */
    public boolean hasOffer() { return (offerSlot >= 0 || level().isClientSide()) && !getOfferItem().isEmpty(); }

    /** Holding one out — and to THIS player, not just to someone. */
    public boolean hasOfferFor(@Nullable Player player) {
        // OFFER_TO is -1 after clearOffer. A null player is never a match.
        return hasOffer() && player != null && player.getId() == entityData.get(OFFER_TO);
    }

    public long offerReadyAt() { return offerReadyAt; }

    /**
     * Whether she keeps the item in this slot rather than offering it: empty
     * slots, her own weapon, and melee weapons when she fights with a sword.
     */
    public boolean keepsForHerself(int slot) {
        ItemStack stack = getInventory().getItem(slot);
        // Empty slots count as kept, so they are never chosen for an offer.
        if (stack.isEmpty()) return true;
        if (stack.is(ModItems.RZ_REMWEAPON.get())) return true;
        return fightsWithSword() && isMeleeWeapon(stack);
    }

    /** Present a pack slot: she holds it out until you take it or decline. */
    public void beginOffer(ServerPlayer player, int slot) {
        ItemStack stack = getInventory().getItem(slot);
        // An empty slot starts no offer and sets no cooldown.
        if (stack.isEmpty()) return;
        entityData.set(OFFER_TO, player.getId());
        offerSlot = slot;
        offerTicks = OFFER_TICKS;
        // Only a one-item copy is shown. The real stack stays in the pack until acceptOffer splits
        // it.
        entityData.set(OFFER_ITEM, stack.copyWithCount(1));
        playActionAnim(ANIM_INTERACT);
        String line = GiftLines.forOffer(
                ResourceLocation.parse(getProfileId()),
                CompanionOffers.kindFor(stack),
                stack);
        if (line != null) speak(line);
        player.displayClientMessage(Component.literal(profile().displayName()
                + " offers you " + stack.getHoverName().getString()
                + " — right-click to take it, or swing to decline.")
                .withStyle(ChatFormatting.GRAY), true);
    }

    private void tickOffer(ServerLevel server) {
        if (!hasOffer()) return;
        // The offer lapses if the player is gone, dead or too far away, or the slot emptied.
        Entity target = server.getEntity(entityData.get(OFFER_TO));
        Player to = target instanceof Player p ? p : null;
        // Any lapse uses the shorter one-minute wait, the same as a taken offer.
        if (to == null || !to.isAlive() || distanceTo(to) > 12.0f
                || getInventory().getItem(offerSlot).isEmpty()) {
            clearOffer(OFFER_TAKEN_WAIT);
            return;
        }
        // Counting down from OFFER_TICKS, 300 ticks gives about 15 s at 20 ticks a second.
        if (--offerTicks <= 0) clearOffer(OFFER_TAKEN_WAIT);   // timed out: she puts it away
    }

    /** The player right-clicked the waiting hand: the item is theirs now. */
    public void acceptOffer(ServerPlayer player) {
        if (!hasOfferFor(player)) return;
        // Hand over a single item from the offered slot.
        ItemStack stack = getInventory().getItem(offerSlot);
        // The slot may have emptied since the offer began, so this closes the offer without
        // handing anything over.
        if (stack.isEmpty()) { clearOffer(OFFER_TAKEN_WAIT); return; }
        // split(1) takes one item off the stack in the slot. If that was the last one, the slot is
        // set to EMPTY.
        ItemStack given = stack.split(1);
        getInventory().setItem(offerSlot, stack.isEmpty() ? ItemStack.EMPTY : stack);
        // If the player's inventory is full, the item is dropped at their feet.
        if (!player.getInventory().add(given)) player.drop(given, false);
        String acceptLine = GiftLines
                .forOfferAnswer(ResourceLocation.parse(getProfileId()), true);
        clearOffer(OFFER_TAKEN_WAIT);
        addAffinity(2);
        addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 4, 8, "Made herself useful"));
        playActionAnim(ANIM_INTERACT);
        if (acceptLine != null) speak(acceptLine);
    }

    /** She puts it away and waits longer before offering again. */
    public void refuseOffer(Player player) {
        if (!hasOfferFor(player)) return;
        String refuseLine = GiftLines
                .forOfferAnswer(ResourceLocation.parse(getProfileId()), false);
        clearOffer(OFFER_REFUSED_WAIT);
        if (refuseLine != null) speak(refuseLine);
    }

    /**
     * Clearing OFFER_TO makes hasOfferFor false for everyone. Starting at game time 1000, a taken
     * wait makes her ready at 2200 and a refused wait at 7000.
     */
    private void clearOffer(long waitTicks) {
        entityData.set(OFFER_TO, -1);
        offerSlot = -1;
        offerTicks = 0;
        offerReadyAt = level().getGameTime() + waitTicks;
        entityData.set(OFFER_ITEM, ItemStack.EMPTY);
    }

    /** Start the eat/drink action for a chosen item. */
    public void beginConsuming(CompanionConsumables.Decision decision) {
        this.consuming = decision;
        this.consumeTick = 0;
        // The synced one-item copy is only for display. The item in the pack is left to finish.
        entityData.set(USE_ITEM, getInventory().getItem(decision.slot()).copyWithCount(1));
        // Throwing plays the drink clip too.
        playActionAnim(decision.use() == CompanionConsumables.Use.DRINK
                || decision.use() == CompanionConsumables.Use.THROW ? "drink" : "eat");
    }

    private void tickConsuming(ServerLevel server) {
        if (consumeTick >= 0) {
            consumeTick++;
            // Being downed or asleep cancels the action without calling finish, so nothing is
            // consumed.
            if (isDowned() || isSleeping()) { consumeTick = -1; consuming = null; entityData.set(USE_ITEM, ItemStack.EMPTY); return; }
            // consumeTick is raised before this check, so finish runs on the 45th tick after
            // beginConsuming, about 2.25 s at 20 ticks a second.
            if (consumeTick >= 45) {
                // The state is cleared before finish runs, so while finish is running she no
                // longer counts as consuming.
                CompanionConsumables.Decision decision = consuming;
                consumeTick = -1;
                consuming = null;
                entityData.set(USE_ITEM, ItemStack.EMPTY);
                if (decision != null) CompanionConsumables.finish(this, server, decision);
                return;
            }
            // These effects run on every tick of the action except the finishing one.
            useItemEffects(server);
            return;
        }
        // A new decision every 10 ticks.
        if (tickCount % 10 != 0 || !isRecruited()) return;
        CompanionConsumables.Decision decision = CompanionConsumables.decide(this, server);
        if (decision != null) beginConsuming(decision);
        return;
    }

    /** Guarding for 20 ticks after the last guard tick. */
    public boolean isGuarding() {
        // A stamp ahead of the clock gives a negative gap, which counts as not guarding. With a
        // stamp at 100 she guards on ticks 100 to 119 and not from 120.
        int since = animClock() - entityData.get(GUARD_TICK);
        return since >= 0 && since < GUARD_TICKS;
    }

    public boolean isWarding(int spawnTick, int returnTick) {
        if (!hasGuard()) return false;
        // a strong hit overrides the ward for 13 ticks
        int strong = animClock() - entityData.get(STRONG_TICK);
        // For 13 ticks after a strong hit, this rule replaces the normal one. With returnTick 8
        // she wards on ticks 0 to 7 after the hit and not on 8 to 12.
        if (strong >= 0 && strong < STAGGER_TICKS) return strong < returnTick;
        int since = animClock() - entityData.get(GUARD_START);
        // She must have been guarding for at least spawnTick ticks and still be inside the guard
        // window.
        return since >= spawnTick && isGuarding();
    }

    // --- Stagger ---

    /** Shield-stagger countdown; -1 = not staggered. */
    private int staggerTick = -1;
    /** Where the blow landed -- the body faces it during the stagger. */
    private Vec3 staggerFrom;

    public static final int NEW_ARMOR_CLIP_TICKS = 160;   // 8 s

    public boolean isStaggered() { return staggerTick >= 0; }

    /** Blows heavy enough to stagger through a guard: explosions, axes, or big hits. */
    private static boolean isHeavyBlow(DamageSource source, float amount) {
        // Explosions and sonic booms count as heavy regardless of amount.
        if (source.is(DamageTypeTags.IS_EXPLOSION) || source.is(DamageTypes.SONIC_BOOM)) return true;
        // Only the direct entity's main-hand axe counts, so a projectile does not qualify through
        // its shooter's axe.
        if (source.getDirectEntity() instanceof LivingEntity attacker
                && attacker.getMainHandItem().is(ItemTags.AXES)) return true;
        // Any other source is heavy from 8 damage up.
        return amount >= HEAVY_DAMAGE;
    }

    /** Stagger tick: knockback-styled sliding step plus staggering particles. */
    private void tickStagger(ServerLevel server) {
        if (staggerTick < 0) return;
        staggerTick++;
        // Keep facing the blow, like a guard turning to face the threat.
        if (staggerFrom != null) faceThreat(staggerFrom);
        // slide becomes 0 on the tick staggerTick reaches 2, so the slide covers staggerTick 2
        // through 10 (nine steps). She then stands still until the reset at 13.
        int slide = staggerTick - STAGGER_PUSH_TICK;
        if (slide >= 0 && slide < STAGGER_SLIDE_TICKS) {
            float yaw = this.yBodyRot * Mth.DEG_TO_RAD;
            // Speed decays by 0.82 per step: 0.52 at slide 0, about 0.426 at slide 1, and about
            // 0.106 at slide 8. Vertical motion is kept so she can still fall.
            double speed = STAGGER_SPEED * Math.pow(STAGGER_DECAY, (double) slide);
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
        if (staggerTick >= STAGGER_TICKS) { staggerTick = -1; staggerFrom = null; entityData.set(GUARD_TICK, Integer.MIN_VALUE); entityData.set(GUARD_START, Integer.MIN_VALUE); }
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
        return age >= 0 && age < NEW_ARMOR_CLIP_TICKS;
    }

    /** Armor material ids this entity has put on. */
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
        ultimateEnergy.spend(TEARS_COOLDOWN);
        // The 55 intangible ticks match the length of the song's timeline.
        ultimateIntangibleTicks = TEARS_CLIP_TICKS;
        CombatBarks.ultimate(this);
    }

    private void tickHealingTears(ServerLevel lvl) {
        if (tearsTick < 0) return;
        tearsTick++;
        double radius = TEARS_BASE_RADIUS + abilityParam("healing_tears", "radius");
        // Ticks 5 to 55 drive the field visual, with progress running from 0.0 at tick 5 to 1.0 at
        // tick 55. castHealingTears sets the counter to 0, so the first tick seen here is 1.
        if (tearsTick >= TEARS_FLOWERS_AT && tearsTick <= TEARS_CLIP_TICKS) {
            RoseBloomVfx.field(lvl, this, radius, (tearsTick - TEARS_FLOWERS_AT) / 50.0);
        }
        // The burst lands partway through the visual, at tick 40.
        if (tearsTick == TEARS_BURST_AT) {
            healingTearsBurst(lvl, radius);
        }
        // Going back to -1 marks the song as finished. isTearsReady needs this before another
        // cast.
        if (tearsTick > TEARS_CLIP_TICKS) tearsTick = -1;
    }

    /** The song landing: raises downed companions, then cleanses every ally in range and gives
     *  them regeneration and resistance. */
    private void healingTearsBurst(ServerLevel lvl, double radius) {
        // Regeneration lasts 5 seconds plus the bonus, and the bonus is truncated. A bonus of 7
        // gives 12 seconds at amplifier 2, which is level III.
        int regenSec = TEARS_BASE_SECONDS + (int) abilityParam("healing_tears", "regen_seconds");
        // The regen amplifier comes from the duration bonus. It steps up only when that bonus
        // reaches 7.
        int regenLevel = abilityParam("healing_tears", "regen_seconds") >= TEARS_REGEN_III_AT ? 2 : 1;
        // Resistance lasts 25 seconds plus the bonus, always at amplifier 2.
        int resistSec = TEARS_RESISTANCE_SECONDS + (int) abilityParam("healing_tears", "resist_seconds");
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

    /**
     * -1 when no bubble is held. bubbleReadyAt at -1 means a bubble may be cast right away.
     */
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
        return RoseShield.BASE_CHARGES + (int) abilityParam("bubble", "charges");
    }

    private void updateTearsDecision(ServerLevel lvl) {
        // Readiness covers the ability, energy, an idle song, casting, downed and sleeping. Only
        // recruited companions cast on their own.
        if (!isTearsReady() || !isRecruited()) return;
        double radius = TEARS_BASE_RADIUS + abilityParam("healing_tears", "radius");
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

    // ---- Shield Throw -----------------------------------------------------
    private int formHoldTicks;

    private static final Set<String> CROUCHING_MODELS = Set.of("rose_quartz", "pink_diamond", "harley_quinn");
    private long homecomingUntil;

    // ======================================================================
    // Shield Throw
    // ======================================================================

    private void tickShieldThrow(ServerLevel server) {
        // The cooldown counts down every tick, whether or not a throw is in flight.
        if (throwCooldown > 0) throwCooldown--;
        int victimId = entityData.get(THROW_TARGET);
        if (victimId == -1) return;
        int now = animClock();
        int elapsed = now - shieldThrowStart();
        int end = shieldThrowEnd();
        LivingEntity target = level().getEntity(victimId) instanceof LivingEntity living && living.isAlive()
                ? living : null;

        // The flick: a sharp crit at the wind-up's snap.
        if (elapsed == THROW_LEAVES_TICK) {
            server.sendParticles(ParticleTypes.CRIT, getX(), getY(1.1), getZ(),
                    12, 0.25, 0.25, 0.25, 0.08);
            level().playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK,
                    SoundSource.PLAYERS, 0.8F, 1.4F);
        }

        // throwHit makes the hit land once, on the first tick at or past 42 ticks into the throw.
        if (!throwHit && elapsed >= 42) {
            throwHit = true;
            if (target != null) {
                double dmg = getAttributeValue(Attributes.ATTACK_DAMAGE)
                        + abilityParam("shield_throw", "damage");
                target.hurt(damageSources().mobAttack(this), (float) dmg);
                target.knockback(0.4, getX() - target.getX(), getZ() - target.getZ());
                server.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6),
                        target.getZ(), 24, 0.35, 0.4, 0.35, 0.25);
                level().playSound(null, target.blockPosition(), SoundEvents.ANVIL_LAND,
                        SoundSource.PLAYERS, 0.5F, 1.8F);
            }
        }

        // The target died mid-flight: don't cancel, just bring the shield back quickly.
        if (throwHit && target == null && now < end - THROW_CATCH_TICKS) {
            entityData.set(THROW_END, now + THROW_CATCH_TICKS);
            end = now + THROW_CATCH_TICKS;
        }

        // The shield sheds sparkles at the target while it spins there.
        if (throwHit && target != null && now % 8 == 0
                && now < end - THROW_CATCH_TICKS) {
            server.sendParticles(ParticleTypes.END_ROD, target.getX(),
                    target.getY(0.7), target.getZ(), 2, 0.25, 0.3, 0.25, 0.01);
        }
        if (now == end - THROW_CATCH_TICKS) {
            triggerAnim("swing", "shield_recall");
        }
        if (now >= end) {
            entityData.set(THROW_TARGET, -1);
            // MIN_VALUE marks no throw in progress for the synced start and end.
            entityData.set(THROW_START, Integer.MIN_VALUE);
            entityData.set(THROW_END, Integer.MIN_VALUE);
            throwHit = false;
            // A larger cooldown_seconds shortens the wait. For example, 5 seconds gives 400 - 100
            // = 300 ticks, and 15 seconds or more hits the 100-tick floor.
            throwCooldown = Math.max(100,
                    THROW_COOLDOWN_BASE - (int) (abilityParam("shield_throw", "cooldown_seconds") * 20.0));
            server.sendParticles(ParticleTypes.END_ROD, getX(), getY(1.1), getZ(), 10,
                    0.2, 0.25, 0.2, 0.02);
        }
    }

    // ======================================================================
    // Bubble shield (party ability)
    // ======================================================================

    /** Kick off the bubble cast: skill pose now, the bubble placed a beat later
     *  ({@link #tickBubbleCast}). */
    public void castBubble(LivingEntity ally) {
        if (!(level() instanceof ServerLevel)) return;
        triggerAnim("swing", "skill");
        bubbleCastTick = 0;
        bubbleCastTargetId = ally.getId();
        // The 100-tick cooldown starts at the wind-up, so it runs even if the ally dies before the
        // bubble is placed.
        bubbleReadyAt = tickCount + RoseShield.COOLDOWN_TICKS;
    }

    /**
     * -1 when no cast is winding up. It counts up from 0 during the cast.
     */
    private int bubbleCastTick = -1;
    /** The ally being cast onto, kept so the cast can't drift off-target mid-windup. */
    private int bubbleCastTargetId = -1;

    public boolean isCastingBubble() { return bubbleCastTick >= 0; }

    private void tickBubbleCast(ServerLevel server) {
        if (bubbleCastTick < 0) return;
        bubbleCastTick++;
        if (bubbleCastTick == SKILL_SPARKS_TICK) {
            float yaw = yBodyRot * Mth.DEG_TO_RAD;
            // rx, rz is her facing on the ground plane, and (-rz, rx) is at right angles to it.
            // The effect sits 0.4 ahead and 0.45 to the side.
            double rx = -Mth.sin(yaw), rz = Mth.cos(yaw);
            server.sendParticles(ParticleTypes.END_ROD,
                    getX() + rx * 0.4 - rz * 0.45, getY(0.8), getZ() + rz * 0.4 + rx * 0.45,
                    14, 0.12, 0.35, 0.12, 0.02);
        }
        // The ally is looked up again at placement, so one who died or unloaded during the 24-tick
        // wind-up gets nothing.
        if (bubbleCastTick >= SKILL_LANDS_TICK) {
            LivingEntity ally = level().getEntity(bubbleCastTargetId)
                    instanceof LivingEntity a && a.isAlive() ? a : null;
            bubbleCastTick = -1;
            bubbleCastTargetId = -1;
            if (ally == null) return; // died mid-cast: nothing placed
            entityData.set(BUBBLE_TARGET, ally.getId());
            entityData.set(BUBBLE_CHARGES, bubbleMaxCharges());
            entityData.set(BUBBLE_HIT_TICK, Integer.MIN_VALUE);
            // The bubble lasts 600 ticks (30 seconds) unless it runs dry or is dropped sooner.
            bubbleExpiresAt = tickCount + RoseShield.DURATION_TICKS;
            RoseShield.placedEffect(server, ally);
        }
    }

    /** Called when the bubble takes a hit; one charge is spent per hit. */
    public void absorbWithBubble(LivingEntity ally) {
        if (!(level() instanceof ServerLevel server)) return;
        // Can go below zero if hit with no charges left. The synced count is clamped at 0, but the
        // break still runs.
        int left = bubbleCharges() - 1;
        entityData.set(BUBBLE_CHARGES, Math.max(0, left));
        entityData.set(BUBBLE_HIT_TICK, animClock());
        server.playSound(null, ally.blockPosition(), SoundEvents.SHIELD_BLOCK,
                SoundSource.PLAYERS, 0.7F, 1.5F);
        server.sendParticles(ParticleTypes.END_ROD, ally.getX(), ally.getY(0.9),
                ally.getZ(), 8, 0.35, 0.4, 0.35, 0.02);
        if (left <= 0) {
            RoseShield.brokenEffect(server, ally);
            clearBubble();
            bubbleReadyAt = tickCount + RoseShield.BROKEN_COOLDOWN_TICKS;
        }
    }

    /** Breaks a bubble that still has charges left and starts the full cooldown. */
    public void shatterBubble(LivingEntity ally) {
        // Only a bubble with charges left can shatter, so a bubble already spent by
        // absorbWithBubble is not broken twice.
        if (!(level() instanceof ServerLevel server) || bubbleCharges() <= 0) return;
        server.playSound(null, ally.blockPosition(), SoundEvents.SHIELD_BREAK,
                SoundSource.PLAYERS, 0.9F, 0.9F);
        RoseShield.brokenEffect(server, ally);
        clearBubble();
        bubbleReadyAt = tickCount + RoseShield.BROKEN_COOLDOWN_TICKS;
    }

    private void clearBubble() {
        entityData.set(BUBBLE_TARGET, -1);
        entityData.set(BUBBLE_CHARGES, 0);
        bubbleExpiresAt = -1;
    }

    /**
     * Starts at half of Integer.MIN_VALUE so that tickCount minus it cannot overflow, and a fresh
     * companion counts as at peace.
     */
    private int bubbleCombatTick = Integer.MIN_VALUE / 2;

    /** Ticks without fighting after which the bubble pops. */
    private static final int BUBBLE_PEACE_GRACE = 300;

    /** Keeps the bubble on the party member most in need: drops it when it expires,
     *  runs dry or its holder is out of reach, casts a new one in a fight, and moves
     *  it when another ally needs it more. */
    private void updateBubble(ServerLevel server) {
        if (!hasAbility("bubble")) {
            if (bubbleTargetId() != -1) clearBubble();
            return;
        }
        boolean inFight = CombatState.fighting(this)
                || getOwner() instanceof Player pl && CombatState.partyFighting(this, pl);
        if (inFight) bubbleCombatTick = tickCount;
        boolean atPeace = tickCount - bubbleCombatTick > BUBBLE_PEACE_GRACE;

        LivingEntity held = bubbleTarget();
        if (held != null) {
            // 576 is 24 blocks squared. Leaving the dimension or range drops the bubble at once,
            // without the 300-tick cooldown.
            boolean gone = atPeace || tickCount >= bubbleExpiresAt
                    || bubbleCharges() <= 0
                    || held.level() != level()
                    || distanceToSqr(held) > 576.0;
            if (gone) {
                clearBubble();
                held = null;
            }
        }

        LivingEntity best = RoseShield.chooseAlly(this, server);
        if (best == null) return;

        if (held == null) {
            if (inFight && tickCount >= bubbleReadyAt && !isDowned() && !isSleeping()
                    && !isCastingBubble() && !isCasting()) {
                castBubble(best);
            }
            return;
        }

        // A holder whose priority is 0 yields to any other ally with a need.
        int heldNeed = RoseShield.priority(this, held);
        // A holder at priority 0 is compared as Integer.MAX_VALUE, so any other best ally takes
        // the bubble. Moving it keeps the remaining charges and the expiry.
        if (best != held && RoseShield.priority(this, best) < (heldNeed == 0 ? Integer.MAX_VALUE : heldNeed)) {
            entityData.set(BUBBLE_TARGET, best.getId());
            RoseShield.placedEffect(server, best);
        }
    }

    // ======================================================================
    // Sword enchantment (own_sword)
    // ======================================================================

    /** Plays the enchant pose; the blade lights 14 ticks later in {@link #updateEnchant}. */
    public void enchantSword() {
        enchantSwapTick = tickCount + ENCHANT_SWAP_TICK;
        playActionAnim("enchant");
    }

    private int enchantSwapTick = -1;

    /** Lights a newly held sword once she is free, comparing items rather than
     *  stacks, and clears the enchantment when no sword is held. */
    private void updateEnchant() {
        if (!(level() instanceof ServerLevel server)) return;
        if (!hasAbility("own_sword") && !enchantForced) return;

        ItemStack stack = getHeldWeapon();
        if (!holdsSword()) {
            enchantedItem = null;
            enchantSwapTick = -1;
            if (entityData.get(SWORD_ENCHANTED)) entityData.set(SWORD_ENCHANTED, false);
            return;
        }

        // Compares items rather than stacks, so a new stack of the same sword, such as one with
        // different wear, does not replay the enchant. The swap-tick guard stops a second start
        // during the 14-tick pose.
        if (stack.getItem() != enchantedItem && enchantSwapTick < 0
                && !isCasting() && !isMidSwing() && !isInteracting()) {
            enchantedItem = stack.getItem();
            entityData.set(SWORD_ENCHANTED, false);
            enchantSword();
        }

        if (enchantSwapTick >= 0 && tickCount >= enchantSwapTick) {
            enchantSwapTick = -1;
            entityData.set(SWORD_ENCHANTED, true);
            float yaw = yBodyRot * Mth.DEG_TO_RAD;
            double rx = -Mth.sin(yaw), rz = Mth.cos(yaw);
            double tipX = getX() + rx * 0.35 - rz * 0.45;
            double tipZ = getZ() + rz * 0.35 + rx * 0.45;
            int c = CompanionColors.of(ResourceLocation.parse(getProfileId()));
            // c is packed 0xRRGGBB. For example, 0xFF8040 gives the channels 1.0, 0.5 and about
            // 0.25.
            DustParticleOptions dust = new DustParticleOptions(new Vector3f(
                    ((c >> 16) & 0xFF) / 255F, ((c >> 8) & 0xFF) / 255F, (c & 0xFF) / 255F), 1.0F);
            server.sendParticles(dust, tipX, getY(0.75), tipZ, 40, 0.18, 0.5, 0.18, 0.02);
            server.sendParticles(ParticleTypes.END_ROD, tipX, getY(0.75), tipZ, 12, 0.1, 0.45, 0.1, 0.02);
            server.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.NEUTRAL, 0.8F, 1.4F);
        }
    }

    // ======================================================================
    // Crouching: tall companions duck under low ceilings, CROUCHING_MODELS
    // also crouch along with a crouching owner.
    // ======================================================================

    private void updateCrouch() {
        // Only models taller than 1.80 duck under ceilings. The listed models crouch with their
        // owner whatever their height.
        boolean tall = modelHeight() > 1.80f;
        if (!CROUCHING_MODELS.contains(profile().id().getPath())
                && !tall) return;
        boolean crouch = tall && (!standingFits() || mustDuckAhead());
        // Mirroring the owner only applies when no ceiling already forces a crouch, and only
        // within 12 blocks (144 squared).
        if (CROUCHING_MODELS.contains(profile().id().getPath()) && !crouch) {
            LivingEntity owner = getOwner();
            boolean fighting = getTarget() != null || CombatState.fighting(this);
            boolean ownerCrouching = owner != null && owner.isShiftKeyDown()
                    // A flying player holds sneak to descend; that is no crouch.
                    && !(owner instanceof Player flier
                    && flier.getAbilities().flying)
                    && !owner.isFallFlying() && !owner.isPassenger() && !owner.isSwimming();
            crouch = !isInWater() && isFollowingOwner() && ownerCrouching
                    && !fighting && distanceToSqr(owner) < 144
                    && !isDowned()
                    && !isSleeping() && !isCasting();
        }
        if (isShiftKeyDown() != crouch) setShiftKeyDown(crouch);
        // Leaves the pose alone while sleeping, so the crouch never overrides the sleeping pose.
        if (!isSleeping()) {
            Pose want = crouch ? Pose.CROUCHING : Pose.STANDING;
            if (getPose() != want) setPose(want);
        }
    }

    /** Would the standing hitbox fit where she stands? */
    private boolean standingFits() {
        return fitsAt(Pose.STANDING, position());
    }

    /** Does the hitbox of {@code pose}, slightly deflated, fit at {@code where}? */
    private boolean fitsAt(Pose pose, Vec3 where) {
        // The small deflate stops a hitbox that merely touches a block face from counting as
        // blocked.
        return level().noCollision(this, getDefaultDimensions(pose).makeBoundingBox(where).deflate(1e-05));
    }

    private static final double[] DUCK_PROBES = {1.5, 3.0, 4.5};

    /** Looks a few blocks ahead along her heading: duck if any probe has room for
     *  the crouching hitbox but not the standing one. */
    private boolean mustDuckAhead() {
        Vec3 dir = headingForDucking();
        if (dir == null) return false;
        for (double d : DUCK_PROBES) {
            Vec3 probe = position().add(dir.scale(d));
            // Ducks only where a crouch actually helps. A spot blocked for both poses does not
            // count.
            if (!fitsAt(Pose.STANDING, probe) && fitsAt(Pose.CROUCHING, probe)) return true;
        }
        return false;
    }

    /** Direction toward the next path waypoint, else toward her owner, else her body
     *  facing; null when the target is right where she stands. */
    private Vec3 headingForDucking() {
        Vec3 here = position();
        Path path = getNavigation().getPath();
        Vec3 next = null;
        if (path != null && !path.isDone()) {
            next = path.getNextEntityPos(this);
        } else if (getOwner() != null && getOwner().level() == level()) {
            next = getOwner().position();
        }
        if (next == null) {
            float yaw = yBodyRot * Mth.DEG_TO_RAD;
            return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        }
        Vec3 dir = new Vec3(next.x - here.x, 0, next.z - here.z);
        // Within 0.01 blocks of the target there is no usable direction, so no look-ahead is done.
        return dir.lengthSqr() < 1.0E-4 ? null : dir.normalize();
    }

    /** Whether a triggered one-shot clip is playing on the main or swing controller. */
    public boolean isPlayingAction() {
        Map<String, AnimationController<GeoAnimatable>> controllers = getAnimatableInstanceCache()
                .getManagerForId(getId()).getAnimationControllers();
        AnimationController<?> main = controllers.get("main");
        AnimationController<?> swing = controllers.get("swing");
        // A controller the model lacks counts as not playing.
        return (main != null && main.isPlayingTriggeredAnimation())
                || (swing != null && swing.isPlayingTriggeredAnimation());
    }

    /** A melee weapon: swords, axes, tridents, maces, melee weapon tools or anything
     *  that can sweep. Ranged weapons never count. */
    public static boolean isMeleeWeapon(ItemStack stack) {
        // Ranged items are rejected first, so a bow or crossbow that can also sweep is never a
        // melee weapon.
        if (stack.isEmpty() || stack.getItem() instanceof ProjectileWeaponItem || stack.is(Tags.Items.RANGED_WEAPON_TOOLS)) return false;
        return stack.is(ItemTags.SWORDS)
                || stack.is(ItemTags.AXES)
                || stack.getItem() instanceof TridentItem
                || stack.getItem() instanceof MaceItem
                || stack.is(Tags.Items.MELEE_WEAPON_TOOLS)
                || stack.canPerformAction(ItemAbilities.SWORD_SWEEP);
    }

    /** Sum of the additive mainhand attack-damage modifiers of an item. */
    static double weaponDamage(ItemStack stack) {
        // A one-element array so the lambda can add to the total. Only flat ADD_VALUE bonuses
        // count, and an item without them scores 0.
        double[] total = {0.0};
        stack.getAttributeModifiers().forEach(EquipmentSlot.MAINHAND, (attr, rec) -> {
            if (attr.is(Attributes.ATTACK_DAMAGE)
                    && rec.operation() == AttributeModifier.Operation.ADD_VALUE) {
                total[0] += rec.amount();
            }
        });
        return total[0];
    }

    /** Mirrors the strongest melee weapon in the inventory into HELD_WEAPON. */
    private void syncHeldWeapon() {
        ItemStack best = ItemStack.EMPTY;
        double bestDamage = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (isMeleeWeapon(stack)) {
                double dmg = weaponDamage(stack);
                // Strictly greater, so on a damage tie the lowest slot wins. The negative-infinity
                // start lets a weapon with no damage modifiers still be chosen.
                if (dmg > bestDamage) {
                    bestDamage = dmg;
                    best = stack;
                }
            }
        }
        // Compares item and components but not count, so only a real weapon change resyncs. The
        // count-1 copy keeps the synced value apart from the inventory stack.
        if (!ItemStack.isSameItemSameComponents(entityData.get(HELD_WEAPON), best)) {
            entityData.set(HELD_WEAPON, best.copyWithCount(1));
        }
    }

    // ======================================================================
    // Greet (interaction) + form change
    // ======================================================================

    private long greetedHomecoming = Long.MIN_VALUE;

    /**
     * A player talked to her. Stamps the talk tick and greets on the first talk ever,
     * after a gap of a day or more, or on the first talk of a homecoming.
     */
    public void greetOnTalk(ServerPlayer player) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        ResourceLocation profile = ResourceLocation.parse(getProfileId());
        CompanionProgress progress = CompanionProgress.get(serverLevel);
        long now = serverLevel.getGameTime();
        long last = progress.lastTalkTick(profile);
        // Compared against the homecoming's end tick, so each homecoming greets at most once.
        boolean returning = isHomecoming() && greetedHomecoming != homecomingUntil;
        // 24000 ticks is one in-game day. Long.MIN_VALUE from lastTalkTick marks a profile never
        // talked to.
        boolean newCue = last == Long.MIN_VALUE || now - last >= GREET_AFTER_TICKS || returning;
        // The talk tick is stamped even when downed or asleep skips the greet, which restarts the
        // one-day gap. The homecoming greet stays pending because greetedHomecoming is only set
        // when she greets.
        progress.markTalked(profile, now);
        if (newCue && !isDowned() && !isSleeping()) {
            greetedHomecoming = homecomingUntil;
            greet();
        }
    }

    public void greet() {
        playActionAnim("greeting");
    }

    /** Sets or clears (null or empty) the companion's form. */
    public void setForm(String form) {
        String next = form == null ? "" : form;
        String previous = entityData.get(FORM);
        if (next.equals(previous)) return;
        entityData.set(FORM, next);
        // The form can change her size, so the hitbox is recomputed.
        refreshDimensions();
        // The hold is 27 ticks when taking on a form and 26 when dropping it.
        formHoldTicks = next.isEmpty()
                ? FORM_OUT_TICKS
                : FORM_IN_TICKS;
        // Dropping a worn form leaves her sad for a while.
        if (!previous.isEmpty() && next.isEmpty() && level() instanceof ServerLevel) {
            addMoodlet(Moodlet.ofMinutes(Emotion.SAD,
                    3, 5, "Wore the face she left behind"));
        }
    }

    /** The body we last showed. Arriving + differing = she is changing. */
    /** The form last shown on the client. */
    /** Last form the client applied. */
    private String formShown = "";

    /** False until the first sync - the very first form is never a transformation. */
    private boolean formPrimed;

    /** The body she is leaving. */
    /** The form she changed away from. */
    private String formFrom = "";

    /** Tick count of the last form change, or -1000 = never (so spawning in form reads stable at once). */
    /** Tick of the last applied form change. */
    private int formChangedAt = -1000;

    /** Previous downed state the client reconciled against. */
    private boolean downedSeen;

    public static final float CROUCHED_HEIGHT = 1.75f;

    public String formFrom() {
        return formFrom;
    }

    public int ticksSinceFormChange() { return tickCount - formChangedAt; }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Form, downed and cinema keys only react on the client. The CARTE_STATE dimension refresh
        // runs on both sides.
        if (key.equals(FORM) && level().isClientSide()) {
            onFormArrived(getForm());
        }
        if (key.equals(DOWNED) && level().isClientSide()) {
            onDownedChanged(isDowned());
        }
        if (key.equals(CARTE_STATE)) {
            refreshDimensions();
        }
        if (key.equals(RECRUIT_CINE_TICK) && level().isClientSide()) {
            CinemaPlayer.onRecruited(this);
        }
        if (key.equals(ULTIMATE_ANIM_TICK) && level().isClientSide()) {
            CinemaPlayer.onUltimate(this);
        }
        if (key.equals(TRANSFORM_ANIM_TICK) && level().isClientSide()) {
            CinemaPlayer.onTransform(this);
        }
    }

    private void onDownedChanged(boolean downed) {
        // Only the edge from downed to up matters.
        boolean wasDowned = downedSeen;
        downedSeen = downed;
        // Only the edge from downed to up plays down_out, and only if the model defines it.
        // downedSeen starts false, so a first sync of not downed does nothing.
        if (!downed && wasDowned && !isDeadOrDying()) {
            var caches = this.getAnimatableInstanceCache().getManagerForId(this.getId());
            var main = (AnimationController<?>) caches.getAnimationControllers().get("main");
            if (main != null && main.hasAnimation("down_out")) {
                triggerAnim("main", "down_out");
            }
        }
    }

    /** Does the loaded model bring its own downed animation? */
    public boolean hasOwnDownedPose() {
        var caches = this.getAnimatableInstanceCache().getManagerForId(this.getId());
        var main = (AnimationController<?>) caches.getAnimationControllers().get("main");
        return main != null && main.hasAnimation("down_in");
    }
    private int authorityCooldown;
    private int emojiTicks;

    /**
     * Dimensions refresh on every arrival, the first included, so the hitbox always follows the
     * synced form. The first sync only primes formShown and never animates.
     */
    private void onFormArrived(String form) {
        refreshDimensions();
        if (!formPrimed) {
            formPrimed = true;
            formShown = form;
            return;
        }
        if (form.equals(formShown)) {
            return;
        }
        // She is changing bodies.
        formFrom = formShown;
        formShown = form;
        formChangedAt = tickCount;
        // Return every controller to its start, except those still playing a triggered animation.
        getAnimatableInstanceCache().getManagerForId(getId()).getAnimationControllers().values().forEach(c -> {
            if (!c.isPlayingTriggeredAnimation()) {
                c.forceAnimationReset();
            }
        });
        triggerAnim("form", "form_in");
    }

    /** The hitbox follows the height of the body she is showing. */
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        var base = super.getDefaultDimensions(pose);
        float tall = modelHeight();
        // Crouching caps her height at 1.75 blocks, so a tall body still fits a low gap.
        if (pose == Pose.CROUCHING) tall = Math.min(tall, CROUCHED_HEIGHT);
        // Heights are scaled against player height. A 2.9 body gives a factor of about 1.61, and
        // only the vertical size is scaled.
        float factor = tall / 1.8F; // PLAYER_HEIGHT
        return factor == 1.0F ? base : base.scale(1.0F, factor);
    }

    /** Her height, in blocks, in the body she is actually showing. */
    public float modelHeight() {
        // The lowest bit of the carte state overrides the form table with a fixed height.
        if (CartethyiaKit.isHer(this) && (getCarteState() & 1) != 0) return 2.9F;
        String form = getForm();
        // With no form, the profile id's path is the height key. For example, "ns:name" looks up
        // "name".
        return CompanionRegistry.heightOf(form.isEmpty()
                ? ResourceLocation.parse(getProfileId()).getPath() : form);
    }

    /** The name to show anywhere a human reads it - the form's own name when she wears one. */
    public String shownName() {
        String form = getForm();
        return form.isEmpty()
                ? CompanionRegistry.getOrMissing(ResourceLocation.parse(getProfileId())).displayName()
                : CompanionRegistry.formDisplayName(form);
    }

    public void setProfileId(String id) {
        // The id is set first, because the load and the stats below read it.
        this.entityData.set(PROFILE_ID, id);
        // Pick up whatever progress the world already holds for this profile.
        loadProgressFromStore();
        applyProfileStats();
    }

    public int getAffinity() {
        return this.entityData.get(AFFINITY);
    }

    public int getBattleIq() {
        return this.entityData.get(BATTLE_IQ);
    }

    /** What she has been able to do lately. See {@link FightLedger}. */
    private final FightLedger fightLedger = new FightLedger();
    private static final String MOODLET_FIELD_SEP = "\u001f";
    private static final String MOODLET_REC_SEP = "\u001e";

    public static final int FORM_NEVER = 0;
    public static final int FORM_IN_COMBAT = 1;
    public static final int FORM_ALWAYS = 2;
    /**
     * 200 ticks is 10 s at 20 ticks per second.
     */
    private static final int FORM_COMBAT_GRACE = 200; // ~10s holds her form across a quick breather

    private long formHoldUntil;
    private static final int FORM_IN_TICKS = 27;
    private static final int FORM_OUT_TICKS = 26;
    private static final int WATER_GIVE_UP_TICKS = 100;
    private static final int WATER_RESTORE_TICKS = 100;
    private int ownerUnderTicks;
    private int outOfWaterTicks;
    private boolean waterTookTheShape;
    /** The topics blob the prop was last resolved for; null until the first check, so it always runs. */
    private String propTopicsSeen;

    public FightLedger fightLedger() {
        return fightLedger;
    }

    /** Whether she knows this tactic at her current Battle IQ. */
    public boolean knowsTactic(BattleIq.Tactic tactic) {
        return BattleIq.knows(getBattleIq(), tactic);
    }

    /** Write her Battle IQ to the store and sync back whatever the store kept. */
    public void setBattleIq(int value) {
        // This does nothing on the client. The value synced back is the one the store kept, which
        // need not be the one passed in.
        if (this.level() instanceof ServerLevel server) {
            ResourceLocation id = ResourceLocation.parse(this.getProfileId());
            CompanionProgress progress = CompanionProgress.get(server);
            progress.setBattleIq(id, value);
            this.entityData.set(BATTLE_IQ, progress.battleIq(id));
        }
    }

    /** Add raw Battle IQ and return the tactics she unlocked by it. */
    public List<BattleIq.Tactic> learnBattle(float rawNotes) {
        if (this.level() instanceof ServerLevel server) {
            ResourceLocation id = ResourceLocation.parse(this.getProfileId());
            CompanionProgress progress = CompanionProgress.get(server);
            // before is read before the add, so the unlocked tactics are the ones crossed by this
            // gain alone.
            int before = progress.battleIq(id);
            int after = progress.addBattleIq(id, rawNotes);
            this.entityData.set(BATTLE_IQ, after);
            return BattleIq.unlockedBetween(before, after);
        }
        // Off the server nothing is learned, so nothing is unlocked.
        return List.of();
    }

    /** Where she stands with you, derived from affinity. */
    public AffinityPhase getAffinityPhase() {
        return AffinityPhase.fromAffinity(getAffinity());
    }

    /** Her strongest feeling right now - what her face shows. */
    public Emotion getDominantEmotion() {
        return Emotion.byOrdinal(this.entityData.get(EMOTION));
    }

    private static String encodeMoodlets(List<Moodlet> list) {
        StringBuilder sb = new StringBuilder();
        for (Moodlet m : list) {
            if (sb.length() > 0) sb.append(MOODLET_REC_SEP);
            // The field order here must match the parse in getMoodlets: emotion ordinal, weight,
            // remaining ticks, sustained flag, reason.
            sb.append(m.emotion.ordinal()).append(MOODLET_FIELD_SEP)
                    .append(m.weight).append(MOODLET_FIELD_SEP)
                    .append(m.remainingTicks).append(MOODLET_FIELD_SEP)
                    .append(m.sustained ? 1 : 0).append(MOODLET_FIELD_SEP)
                    .append(m.reason);
        }
        return sb.toString();
    }

    /** Her live feelings, rebuilt from the synced string. Malformed records are skipped. */
    public List<Moodlet> getMoodlets() {
        String blob = this.entityData.get(MOODLETS);
        if (blob.isEmpty()) return List.of();
        List<Moodlet> out = new ArrayList<>();
        // split takes a regex, but the control characters used as separators are not regex
        // metacharacters, so they match literally.
        for (String rec : blob.split(MOODLET_REC_SEP)) {
            // The limit of 5 keeps the reason, the last field, whole even if it holds the field
            // separator. A record separator inside a reason would still split the record.
            String[] f = rec.split(MOODLET_FIELD_SEP, 5);
            if (f.length < 5) continue;
            try {
                // The Moodlet constructor takes the reason before the sustained flag, the reverse
                // of the encoded field order.
                out.add(new Moodlet(Emotion.byOrdinal(Integer.parseInt(f[0])),
                        Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[4], "1".equals(f[3])));
            } catch (NumberFormatException ignored) { }
        }
        return out;
    }

    /** Re-derive what the client needs to see, from the mind the store holds. */
    private void syncMood(CompanionProgress progress, ResourceLocation id) {
        Emotion now = progress.dominantEmotion(id);
        // Pop an emoji only when the dominant feeling changed and none is showing.
        if (now.ordinal() != this.entityData.get(EMOTION)) {
            CompanionExpression.Emoji pop = CompanionExpression.forEmotion(now);
            if (pop != null && this.emojiTicks <= 0) express(pop, 50, null, 0);
        }
        this.entityData.set(EMOTION, now.ordinal());
        this.entityData.set(MOODLETS, encodeMoodlets(progress.moodlets(id)));
    }

    /** Open a talk topic; ids the registry does not know are logged and refused. */
    public void unlockTopic(String topicId) {
        if (this.level() instanceof ServerLevel server) {
            ResourceLocation id = ResourceLocation.parse(this.getProfileId());
            // Unknown ids are refused before the store is touched, so no stray topic is saved.
            if (!TopicRegistry.exists(id, topicId)) {
                Wanderers.LOGGER.error("[Wanderers] {} tried to open talk topic '{}', which nobody wrote for her.", id, topicId);
                return;
            }
            // The client is synced only when the store reports the topic was newly opened.
            if (CompanionProgress.get(server).unlockTopic(id, topicId)) {
                syncTopics(CompanionProgress.get(server), id);
            }
        }
    }

    /** Mark a topic discussed, unless it is unknown or repeatable. */
    public void markTopicDiscussed(String topicId) {
        if (this.level() instanceof ServerLevel server) {
            ResourceLocation id = ResourceLocation.parse(this.getProfileId());
            CompanionProgress progress = CompanionProgress.get(server);
            TalkTopic topic = TopicRegistry.topic(id, topicId);
            // Repeatable topics stay open for good.
            if (topic == null || topic.repeatable()) return;
            progress.markTopicDiscussed(id, topicId);
            syncTopics(progress, id);
        }
    }

    /**
     * Open the first chapter she is ready for - not yet open or discussed, affinity high enough,
     * and its predecessor (if any) discussed - and nudge the leader about it if idle chatter allows.
     */
    private void updateStoryTopics(ServerLevel server) {
        ResourceLocation id = ResourceLocation.parse(this.getProfileId());
        CompanionProgress progress = CompanionProgress.get(server);
        // Chapters are tried in registry order. The return below opens at most one per call, even
        // when no nudge is spoken.
        for (TalkTopic chapter : TopicRegistry.chapters(id)) {
            if (progress.isTopicOpen(id, chapter.id()) || progress.hasDiscussedTopic(id, chapter.id())) {
                continue;
            }
            if (this.getAffinity() < chapter.minAffinity()) continue;
            // A chapter with a predecessor waits until that predecessor is discussed, not merely
            // opened.
            if (chapter.after() != null && !progress.hasDiscussedTopic(id, chapter.after())) continue;
            this.unlockTopic(chapter.id());
            // A nudge is spoken only if it is non-empty, her owner is a player, and party chatter
            // is off cooldown. Chatter is marked right after, so one nudge spends the shared
            // cooldown.
            if (chapter.nudge() != null && !chapter.nudge().isEmpty()
                    && this.getOwner() instanceof Player leader
                    && PartyBanterEngine.chatterReady(leader, this.level().getGameTime())) {
                this.speak(chapter.nudge());
                PartyBanterEngine.markChatter(leader, this.level().getGameTime());
            }
            return; // one move only.
        }
    }

    /** Copy her open topics, known tastes and story flags out to the client. */
    private void syncTopics(CompanionProgress progress, ResourceLocation id) {
        // Entries are comma-joined, so an id containing a comma would read back as two entries.
        this.entityData.set(TOPICS, String.join(",", progress.openTopics(id)));
        this.entityData.set(TASTES, String.join(",", progress.knownTastes(id)));
        this.entityData.set(STORY, String.join(",", progress.storyFlags(id)));
    }

    /** Copy her known tastes out to the client. */
    private void syncTastes(CompanionProgress progress, ResourceLocation id) {
        this.entityData.set(TASTES, String.join(",", progress.knownTastes(id)));
    }

    /** Everything she has discovered about her tastes. */
    public List<String> knownTastes() {
        String blob = this.entityData.get(TASTES);
        // split drops trailing empty strings, and List.of returns an unmodifiable list.
        return blob.isEmpty() ? List.of() : List.of(blob.split(","));
    }

    /** Record a story flag in the store and sync it out. Null or empty flags are ignored. */
    public void setStoryFlag(String flag) {
        if (this.level() instanceof ServerLevel server && flag != null && !flag.isEmpty()) {
            ResourceLocation id = ResourceLocation.parse(this.getProfileId());
            CompanionProgress progress = CompanionProgress.get(server);
            progress.setStoryFlag(id, flag);
            syncTopics(progress, id);
        }
    }

    public boolean isChangingForm() {
        return this.formHoldTicks > 0;
    }

    /** While a form change plays out she stands still. */
    private void tickFormHold() {
        if (this.formHoldTicks <= 0) return;
        this.formHoldTicks--;
        this.getNavigation().stop();
        // Vertical motion is kept so gravity still acts while she holds still.
        this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
    }

    private boolean policyWantsAltForm(boolean lead) {
        long now = this.level().getGameTime();
        return switch (this.formPolicy()) {
            case FORM_IN_COMBAT -> { // the alternate form in a fight, back out of it 10s after
                boolean combat = CombatState.fighting(this);
                // Only the lead caller pushes the hold forward. The water check asks with lead
                // false, so looking does not extend the grace.
                if (lead && combat) this.formHoldUntil = now + FORM_COMBAT_GRACE;
                // The second test ignores a hold that lies more than FORM_COMBAT_GRACE ticks
                // ahead, so only a hold set by a recent fight counts. Worked example: a fight ends
                // at tick 1000, the hold runs to 1200, and she keeps the alternate form through
                // tick 1199.
                yield combat || (now < this.formHoldUntil
                        && this.formHoldUntil - now <= FORM_COMBAT_GRACE);
            }
            case FORM_ALWAYS -> true;
            default -> false;
        };
    }

    public int formPolicy() {
        return this.entityData.get(FORM_POLICY);
    }

    public void cycleFormPolicy() {
        // Cycles NEVER, IN_COMBAT, ALWAYS, then NEVER. Any out-of-range value falls into the
        // default branch of policyWantsAltForm and means no alternate form.
        this.entityData.set(FORM_POLICY, (this.formPolicy() + 1) % 3);
    }

    /** Put her into or out of her alternate form as the policy asks, once she has agreed to it. */
    private void updateFormPolicy() {
        // While the water holds her form, the policy must not put it back.
        if (this.waterHoldsHerForm()) return;
        if (this.isAuthorityBusy() || !this.hasStoryFlag("pink_form_agreed")) return;
        List<String> forms = CompanionRegistry.formsOf(ResourceLocation.parse(this.getProfileId()));
        if (forms.isEmpty()) return;
        // Only the first registered form is ever used as her alternate form.
        String alt = forms.get(0);
        boolean wantsAlt = policyWantsAltForm(true);
        String now = this.getForm();
        if (wantsAlt && !alt.equals(now)) {
            this.setForm(alt);
        } else if (!wantsAlt && alt.equals(now)) {
            this.setForm("");
        }
    }

    public List<String> storyFlags() {
        String blob = this.entityData.get(STORY);
        return blob.isEmpty() ? List.of() : List.of(blob.split(","));
    }

    public boolean hasStoryFlag(String flag) {
        String blob = this.entityData.get(STORY);
        // A null or empty flag never matches.
        if (blob.isEmpty() || flag == null || flag.isEmpty()) return false;
        // Only whole comma-separated entries count, never part of a longer flag.
        for (int at = blob.indexOf(flag); at >= 0; at = blob.indexOf(flag, at + 1)) {
            boolean startsClean = at == 0 || blob.charAt(at - 1) == ',';
            int end = at + flag.length();
            boolean endsClean = end == blob.length() || blob.charAt(end) == ',';
            if (startsClean && endsClean) return true;
        }
        return false;
    }

    public List<String> getOpenTopics() {
        String blob = this.entityData.get(TOPICS);
        return blob.isEmpty() ? List.of() : List.of(blob.split(","));
    }

    /** Any alternate form walks on water. */
    public boolean walksOnWater() {
        return !this.getForm().isEmpty();
    }

    public boolean waterHoldsHerForm() {
        return this.waterTookTheShape;
    }

    /**
     * Drop her alternate form once her owner has been under water nearby for a while and she is in
     * the water too; restore it after both have been out of the water long enough.
     */
    private void updateWaterForm(ServerLevel server) {
        List<String> bodies = CompanionRegistry.formsOf(ResourceLocation.parse(this.getProfileId()));
        if (bodies.isEmpty()) return;
        LivingEntity owner = this.getOwner();
        // 1024 is 32 blocks squared. An owner in another level never counts.
        boolean ownerUnder = owner != null && owner.level() == this.level() && owner.isUnderWater()
                && owner.distanceToSqr(this) < 1024.0;
        // Any tick out of the water resets the count, so it must reach 100 in a row, about 5 s.
        this.ownerUnderTicks = ownerUnder ? this.ownerUnderTicks + 1 : 0;
        if (!this.waterTookTheShape) {
            // She gives up the form only if she is in the water herself, not just near an owner
            // who is.
            if (!this.getForm().isEmpty() && this.ownerUnderTicks >= WATER_GIVE_UP_TICKS && this.isInWater()) {
                this.waterTookTheShape = true;
                this.outOfWaterTicks = 0;
                this.setForm("");
            }
            return;
        }
        // Both she and her owner must be clear of the water for 100 straight ticks before the form
        // can return.
        this.outOfWaterTicks = !this.isInWater() && !ownerUnder ? this.outOfWaterTicks + 1 : 0;
        if (this.outOfWaterTicks >= WATER_RESTORE_TICKS) {
            this.waterTookTheShape = false;
            this.outOfWaterTicks = 0;
            if (policyWantsAltForm(false) || this.hasStoryFlag("pink_form_agreed")) {
                this.setForm(bodies.get(0));
            }
        }
    }

    /** Keep her standing on the surface of the water column she is in (up to four blocks up). */
    private void tickWaterWalk() {
        if (!this.walksOnWater() || !this.isInWater() || this.isPassenger() || this.isDowned() || this.isSleeping()) {
            return;
        }
        BlockPos.MutableBlockPos at = this.blockPosition().mutable();
        int top = at.getY();
        for (int up = 0; up < 4; up++) {
            at.set(this.getBlockX(), this.getBlockY() + up, this.getBlockZ());
            // A fluid block higher in the four-block scan still raises the top, even across an air
            // gap. If none is found, top stays at her own block, one below the surface used.
            if (!this.level().getFluidState(at).isEmpty()) top = at.getY();
        }
        // The surface is one above the top fluid block. With water at y=62 and 63, she is set to
        // stand at 64.
        double surface = top + 1.0;
        if (this.getY() < surface) {
            this.setPos(this.getX(), surface, this.getZ());
            Vec3 v = this.getDeltaMovement();
            // Downward speed is clamped so she does not sink again next tick. Ground and fall
            // distance are reset so landing on the surface deals no fall damage.
            this.setDeltaMovement(v.x, Math.max(0.0, v.y), v.z);
            this.setOnGround(true);
            this.fallDistance = 0.0F;
        }
    }

    public ItemStack getPropItem() {
        return this.entityData.get(PROP_ITEM);
    }

    public boolean isHoldingProp() {
        return !this.getPropItem().isEmpty();
    }

    /** The prop her open topics call for. Recomputed only when her open topics change (see {@link #updateProp}). */
    private ItemStack propCandidate = ItemStack.EMPTY;

    /** Range, in blocks, within which she takes commands. */
    public static final double COMMAND_RANGE = 12.0;
    private static final int BODY_CHECK_INTERVAL = 40;

    private void updateProp() {
        // The candidate is recomputed only when her open topics change.
        String blob = this.entityData.get(TOPICS);
        // propTopicsSeen starts null, so the first check always differs from the non-null blob and
        // resolves.
        if (!blob.equals(this.propTopicsSeen)) {
            this.propTopicsSeen = blob;
            this.propCandidate = resolveProp();
        }
        // Nothing shows while her hands are busy.
        boolean handsFull = this.isDowned() || this.isSleeping() || this.isCasting()
                || this.getTarget() != null || CombatState.fighting(this)
                || !this.getOfferItem().isEmpty() || !this.getUseItem().isEmpty();
        ItemStack want = handsFull ? ItemStack.EMPTY : this.propCandidate;
        // The prop is written only when it changes, to avoid resyncing every tick. The copy keeps
        // the synced stack apart from the cached candidate.
        if (!ItemStack.matches(want, this.entityData.get(PROP_ITEM))) {
            this.entityData.set(PROP_ITEM, want.copy());
        }
    }

    /**
     * In her alternate form, step in unasked when her owner is close, badly hurt and under attack.
     * Checked every ten ticks.
     */
    private void maybeSpeakUnasked(ServerLevel server) {
        // All gates are cheap field tests, checked before the owner is looked at. The tick modulo
        // runs it every ten ticks.
        if (this.getForm().isEmpty() || !this.hasAuthority() || this.isAuthorityBusy()
                || this.authorityCooldown > 0 || this.tickCount % 10 != 0) {
            return;
        }
        LivingEntity owner = this.getOwner();
        if (owner == null || !owner.isAlive() || owner.level() != this.level()
                || owner.distanceToSqr(this) > 256.0
                || owner.getHealth() > owner.getMaxHealth() * 0.3F) {
            return;
        }
        // Either she is fighting, or something has hurt her owner.
        if (!CombatState.fighting(this) && owner.getLastHurtByMob() == null) return;
        this.beginAuthority(server);
    }

    /** The item of the first open topic that has a prop, or empty. */
    private ItemStack resolveProp() {
        ResourceLocation who = ResourceLocation.parse(this.getProfileId());
        for (String open : this.getOpenTopics()) {
            TalkTopic topic = TopicRegistry.topic(who, open);
            if (topic != null && topic.hasProp()) {
                Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(topic.prop())).orElse(null);
                if (item != null) return new ItemStack(item);
            }
        }
        return ItemStack.EMPTY;
    }

    /** Her bond with another companion, as synced to the client. */
    public record Bond(ResourceLocation otherId, int value) {}

    /** Re-derive her bonds with recruited party members within 32 blocks. */
    private void syncRelations(CompanionProgress progress, ResourceLocation myId) {
        StringBuilder sb = new StringBuilder();
        for (CompanionEntity other : this.level().getEntitiesOfClass(CompanionEntity.class,
                this.getBoundingBox().inflate(RELATION_RANGE), c -> c != this && c.isRecruited() && sameParty(c))) {
            ResourceLocation otherId = ResourceLocation.parse(other.getProfileId());
            if (sb.length() > 0) sb.append(MOODLET_REC_SEP);
            sb.append(otherId).append(MOODLET_FIELD_SEP).append(progress.relation(myId, otherId));
        }
        this.entityData.set(RELATIONS, sb.toString());
    }

    /** Her synced bonds, strongest first. Malformed records are skipped. */
    public List<Bond> getBonds() {
        String blob = this.entityData.get(RELATIONS);
        if (blob.isEmpty()) return List.of();
        List<Bond> out = new ArrayList<>();
        for (String rec : blob.split(MOODLET_REC_SEP)) {
            String[] f = rec.split(MOODLET_FIELD_SEP, 2);
            if (f.length < 2) continue;
            try {
                out.add(new Bond(ResourceLocation.parse(f[0]), Integer.parseInt(f[1])));
            } catch (RuntimeException ignored) { }
        }
        // Sorted in descending order: bonds of 3, 10 and -2 come out as 10, 3, -2.
        out.sort((a, b) -> Integer.compare(b.value(), a.value()));
        return out;
    }

    public int getLevel() {
        return this.entityData.get(LEVEL);
    }

    // ---- command gate: who may direct a recruited companion ----

    /** Until she is recruited anyone may; after that, only her owner. */
    public boolean answersTo(Player player) {
        // Before recruitment anyone may command her. Once recruited with no owner loaded, no one
        // may.
        if (this.getStage() != RecruitStage.RECRUITED) return true;
        LivingEntity o = this.getOwner();
        return o != null && o.getUUID().equals(player.getUUID());
    }

    public boolean canBeCommandedBy(Player player) {
        return this.answersTo(player)
                && this.distanceToSqr(player) <= COMMAND_RANGE * COMMAND_RANGE;
    }

    public int getXp() {
        return this.entityData.get(XP);
    }

    public Map<String, Integer> getNodeRanks() {
        return parseRanks(this.entityData.get(NODE_RANKS));
    }

    /** Parse {@code node=rank} pairs joined by ';'; malformed pairs are skipped. */
    private static Map<String, Integer> parseRanks(String serialized) {
        Map<String, Integer> ranks = new HashMap<>();
        if (serialized == null || serialized.isEmpty()) return ranks;
        for (String part : serialized.split(";")) {
            int eq = part.indexOf('=');
            // A pair with no '=' or an empty name ("=3") is skipped. If a name repeats, the later
            // rank wins.
            if (eq <= 0) continue;
            try {
                ranks.put(part.substring(0, eq), Integer.parseInt(part.substring(eq + 1)));
            } catch (NumberFormatException ignored) { }
        }
        return ranks;
    }

    private static String serializeRanks(Map<String, Integer> ranks) {
        StringBuilder sb = new StringBuilder();
        // HashMap order is unspecified, so the same ranks may serialize in a different order.
        for (Map.Entry<String, Integer> e : ranks.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public RecruitStage getStage() {
        return RecruitStage.byOrdinal(this.entityData.get(STAGE));
    }

    public boolean isRecruited() {
        return this.getStage() == RecruitStage.RECRUITED;
    }

    /** Whether she is recruited and this player is her owner, either on the entity or in the store. */
    public boolean belongsTo(Player player) {
        // On the client only the entity's owner UUID is checked. On the server the store's
        // recorded owner also counts.
        return player != null && this.isRecruited() && (player.getUUID().equals(this.getOwnerUUID())
                || this.level() instanceof ServerLevel sl && player.getUUID()
                        .equals(CompanionProgress.get(sl).ownerPlayer(ResourceLocation.parse(this.getProfileId()))));
    }

    public void refreshFromStore() { loadProgressFromStore(); }

    /* =====================================================================
     * Entity data
     * ===================================================================== */
    @Nullable
    private String voiceWhenAlone;

    private void loadProgressFromStore() {
        // This does nothing on the client; the progress store is only reached through a
        // ServerLevel.
        if (!(level() instanceof ServerLevel server)) return;
        // ResourceLocation.parse throws if the profile id is not a valid resource location.
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        entityData.set(AFFINITY, store.affinity(id));
        entityData.set(BATTLE_IQ, store.battleIq(id));
        syncMood(store, id);
        entityData.set(HOME_BASE, store.homeBaseId(id));
        // The store may have no last owner for her; an empty Optional is synced in that case.
        entityData.set(LAST_OWNER, Optional.ofNullable(store.lastOwnerPlayer(id)));
        syncBed(store, id);
        syncTopics(store, id);
        syncConversationSpent(store, id);
        syncPact(store, id);
        entityData.set(STAGE, store.stage(id).ordinal());
        entityData.set(LEVEL, store.level(id));
        entityData.set(XP, store.xp(id));
        entityData.set(NODE_RANKS, serializeRanks(store.nodeRanks(id)));
        entityData.set(AWAKENED, store.isAwakened(id));
        // An empty flag list syncs as an empty string.
        entityData.set(BEHAVIOR_FLAGS, String.join(",", store.behaviorFlags(id)));
        entityData.set(COMPLAINED, store.hasComplained(id));
        entityData.set(MISSION_STAGE, store.missionStage(id));
        // Mirror a recruited stage onto the tame/owner state.
        if (store.stage(id) == RecruitStage.RECRUITED) {
            UUID ownerUUID = store.ownerPlayer(id);
            // Tame and owner state are set only when an owner is stored. A RECRUITED stage with no
            // owner leaves them as they are.
            if (ownerUUID != null) {
                setTame(true, false);
                setOwnerUUID(ownerUUID);
            }
        }
    }

    /* =====================================================================
     * Identity (what her behaviours hang off)
     * ===================================================================== */

    /** Her temperament, keyed by her profile. */
    public Temperament temperament() { return Temperament.of(profile().id()); }
    public Gender gender() { return Gender.of(profile().id()); }
    public CompanionClassification classification() { return CompanionClassification.of(profile().id()); }

    /** Filter a moodlet through her temperament. */
    private Moodlet personalize(Moodlet moodlet) {
        int adjusted = temperament().adjust(moodlet.emotion, moodlet.weight);
        // The same instance is returned when her temperament leaves the weight unchanged.
        return adjusted == moodlet.weight ? moodlet
                : new Moodlet(moodlet.emotion, adjusted, moodlet.remainingTicks, moodlet.reason);
    }

    /** Nudge her mood; her temperament decides how she takes it. */
    public void addMoodlet(Moodlet moodlet) {
        if (!(level() instanceof ServerLevel server)) return;
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        store.addMoodlet(id, personalize(moodlet));
        syncMood(store, id);
    }

    /** Like {@link #addMoodlet} but refreshes rather than stacks — for mood hooks that fire repeatedly. */
    public void addOrRefreshMoodlet(Moodlet moodlet) {
        if (!(level() instanceof ServerLevel server)) return;
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        store.addOrRefreshMoodlet(id, personalize(moodlet).asSustained());
        syncMood(store, id);
    }

    /* =====================================================================
     * Recruitment lifecycle
     * The flow is gated server-side: TASKED on accept, READY on a
     * successful turn-in, RECRUITED through recruit().
     * ===================================================================== */

    /** Set her stage outright. */
    public void becomeStage(ServerLevel server, RecruitStage stage) { setStageSynced(server, stage); }

    /** Write a stage to the store and mirror it onto the entity. */
    private void setStageSynced(ServerLevel server, RecruitStage stage) {
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        // The first time she's anything but a stranger, this entity claims her body
        // (see enforceSingleBody).
        if (stage != RecruitStage.STRANGER && store.bodyUUID(id) == null) {
            store.setBodyUUID(id, getUUID());
        }
        store.setStage(id, stage);
        entityData.set(STAGE, stage.ordinal());
    }

    /** Called when she accepts the task. */
    public void acceptTask() {
        if (!(level() instanceof ServerLevel server)) return;
        // A task can be accepted only from STRANGER; repeat accepts are ignored.
        if (getStage() != RecruitStage.STRANGER) return;
        setStageSynced(server, RecruitStage.TASKED);
    }

    /**
     * Take one item matching her {@link RecruitReq} from the player's inventory.
     *
     * @return true if the req was satisfied and the stage advanced to READY
     */
    public boolean tryDeliverItem(ServerPlayer player) {
        if (!(level() instanceof ServerLevel server)) return false;
        RecruitStage stage = getStage();
        // Any stage other than READY or RECRUITED may deliver, STRANGER included. A stranger who
        // is handed the item goes straight to READY.
        if (stage == RecruitStage.READY || stage == RecruitStage.RECRUITED) return false;
        RecruitReq req = profile().recruitReq();
        if (req.isEmpty()) return false;

        Inventory inv = player.getInventory();
        // Slots are scanned in index order. Only the first matching stack loses one item, so each
        // call consumes at most one item.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (req.test(s)) {
                s.shrink(1);
                ResourceLocation id = ResourceLocation.parse(getProfileId());
                CompanionProgress store = CompanionProgress.get(server);
                // Affinity is raised to at least 10 and never lowered. For example, 3 becomes 10
                // and 25 stays 25.
                store.setAffinity(id, Math.max(store.affinity(id), 10));
                // This mirrors the value the store kept rather than the one computed above.
                entityData.set(AFFINITY, store.affinity(id));
                // Slightly enchanted by the moment.
                addMoodlet(Moodlet.ofMinutes(
                        Emotion.ENCHANTED, 8, 15, "Received what " + gender().subject + " asked for"));
                setStageSynced(server, RecruitStage.READY);
                return true;
            }
        }
        return false;
    }

    /** Take her into the player's party. */
    public void recruit(ServerPlayer player) {
        if (!(level() instanceof ServerLevel server)) return;
        RecruitStage stage = getStage();
        // Companions without a RecruitReq can be recruited from any stage short of
        // RECRUITED; those with one need to be READY first.
        boolean mayRecruit = stage == RecruitStage.READY
                || (stage != RecruitStage.RECRUITED && profile().recruitReq().isEmpty());
        if (!mayRecruit) return;

        // The stage is written first, which also records this entity as her body if none is
        // recorded yet. Taming follows.
        setStageSynced(server, RecruitStage.RECRUITED);
        travelingHome = false;  // she stops heading home
        clearRestriction();    // drop any home leash
        tame(player);

        ResourceLocation myId = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        // Decided BEFORE the owner is overwritten, from the last player she walked with.
        boolean firstWithHim = !player.getUUID().equals(store.lastOwnerPlayer(myId));
        Wanderers.LOGGER.info(
                "[cinema] {} joins {}: first time with him = {} (last owner {})",
                myId, player.getGameProfile().getName(), firstWithHim,
                store.lastOwnerPlayer(myId));
        store.setOwnerPlayer(myId, player.getUUID());
        if (firstWithHim) {
            // Stamp the recruit cinematic with her current animation clock.
            entityData.set(RECRUIT_CINE_TICK, animClock());
        }
        // Joining clears any stored wander position.
        store.setWanderPos(myId, null, null);
        // This entity is now her recorded body (see enforceSingleBody).
        store.setBodyUUID(myId, getUUID());
        // The synced last owner becomes this player straight away, so hasTravelledWith is true for
        // him from now on.
        entityData.set(LAST_OWNER, Optional.of(player.getUUID()));
        addMoodlet(Moodlet.ofMinutes(
                Emotion.HAPPY, 6, 15, "Joined a new friend"));
        // Rem keeps her own morningstar — granted once, ever.
        if ("rem".equals(profile().id().getPath())) {
            // The weapon and the ownership mark are handed out only when the flag call reports the
            // flag being set for the first time. Re-recruiting her gives nothing more.
            boolean firstEver = store.setBehaviorFlag(myId, "morningstar_given", true);
            if (firstEver) {
                getInventory().addItem(new ItemStack(
                        ModItems.RZ_REMWEAPON.get()));
                store.setOwnsMorningstar(myId, true);
            }
        }
        FormationTalk.partyChanged(player);

        // Place her beside her bond partner, if she has one.
        snapToBondPartner();
        voiceWhenAlone = "recruited";
    }

    /**
     * Move her next to her anchor companion, if any, looking at him.
     */
    private void snapToBondPartner() {
        com.lanvetix.wanderers.companion.CompanionEntity bond = findAnchorCompanion();
        if (bond == null) return;
        // Offset from the anchor's facing, at the top of his bounding box.
        float yaw = bond.yBodyRot * (float) Math.PI / 180f;
        // The 0.8 and 0.6 offsets rotate with his facing. At yaw 0 she lands 0.6 along +x and 0.8
        // along −z from him. At yaw 90 she lands 0.8 along +x and 0.6 along +z.
        double sx = bond.getX() + Math.sin(yaw) * 0.8 + Math.cos(yaw) * 0.6;
        // This places her 0.2 below the top of his box. For a partner 1.8 tall, that is 1.6 above
        // his feet.
        double sy = bond.getY() + bond.getBbHeight() - 0.2;
        double sz = bond.getZ() - Math.cos(yaw) * 0.8 + Math.sin(yaw) * 0.6;
        this.moveTo(sx, sy, sz, this.getYRot(), this.getXRot());
        // Clearing her velocity keeps her from sliding off the spot she was placed on.
        this.setDeltaMovement(Vec3.ZERO);
        this.getLookControl().setLookAt(bond, 30.0F, 30.0F);
    }

    /**
     * Carry her body claim across a dimension change.
     */
    @Override
    public Entity changeDimension(DimensionTransition transition) {
        // The entity that arrives is a new one; if this was her recorded body,
        // the claim moves to the arrival.
        boolean wasHers = level() instanceof ServerLevel from
                && getUUID().equals(CompanionProgress.get(from)
                        .bodyUUID(ResourceLocation.parse(getProfileId())));
        // wasHers must be worked out before the super call, while this entity is still in its old
        // level. The check reads the store of the level she is leaving.
        Entity moved = super.changeDimension(transition);
        // If the move returns null or something other than a CompanionEntity, the claim stays on
        // this entity's UUID.
        if (wasHers && moved instanceof CompanionEntity arrived
                && arrived.level() instanceof ServerLevel to) {
            CompanionProgress.get(to)
                    .setBodyUUID(ResourceLocation.parse(arrived.getProfileId()),
                            arrived.getUUID());
        }
        return moved;
    }

    /** Ticks until the next single-body check. */
    private int bodyCheckCooldown = 1;
    /** True while this entity is a story apparition: it skips the single-body check and is
     *  discarded once DreamGate no longer holds it as live. */
    /** Marks a story-spawned apparition. */
    private boolean storyApparition;
    private static final double TATTLE_RANGE = 8.0;

    /** Mark this entity as a story apparition. */
    public void setStoryApparition(boolean value) { storyApparition = value; }

    /** True if this entity is a Euthymia figure. */
    public boolean isEuthymiaFigure() { return entityData.get(EUTHYMIA_FIGURE); }
    /** Mark/unmark this entity as a Euthymia figure. */
    public void setEuthymiaFigure(boolean value) { entityData.set(EUTHYMIA_FIGURE, value); }

    public boolean isStoryApparition() { return storyApparition; }

    /**
     * One true body per soul: if another entity is recorded as her body, this one
     * is a duplicate and is removed. The first entity checked claims the body.
     * @return true if this entity was just removed
     */
    private boolean enforceSingleBody(ServerLevel server) {
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        // A stranger tied to a wanderer shrine is exempt.
        if (store.stage(id) == RecruitStage.STRANGER && WandererShrine.of(id) != null) return false;
        UUID body = store.bodyUUID(id);
        // The first entity that runs this check becomes her body. Every other entity with the same
        // profile is then discarded.
        if (body == null) { store.setBodyUUID(id, getUUID()); return false; }
        if (body.equals(getUUID())) return false;
        Wanderers.LOGGER.info(
                "[Wanderers] Removing a duplicate {} at {} — the real one is {}.",
                id, blockPosition(), body);
        // Returning true tells the caller this entity is gone and it should stop working on it.
        this.discard();
        return true;
    }

    /** Taken from her owner's party: back to READY, untamed, following, with no owner. */
    public void loseToCaptor() {
        if (!(level() instanceof ServerLevel server) || getStage() != RecruitStage.RECRUITED) return;
        // The owner is captured before setOwnerUUID(null) below, because getOwner() no longer
        // returns the player after that.
        Player was = getOwner() instanceof Player p ? p : null;
        setStageSynced(server, RecruitStage.READY);     // back to "found, not rostered"
        setTame(false, true);
        setOwnerUUID(null);
        setOrderedToSit(false);
        entityData.set(COMMAND_MODE, CommandMode.FOLLOW.ordinal());
        clearRestriction();
        // Unlike dismiss(), she does not start heading home; she stays where she was taken.
        CompanionProgress.get(server).setOwnerPlayer(ResourceLocation.parse(getProfileId()), null);
        if (was != null) FormationTalk.partyChanged(was);
    }

    public void dismiss() {
        if (!(level() instanceof ServerLevel server)) return;
        if (getStage() != RecruitStage.RECRUITED) return;
        setStageSynced(server, RecruitStage.READY);     // back to "found, not rostered"
        // The leaving owner is read here, before the owner UUID is cleared, so the party update
        // still reaches that player.
        if (getOwner() instanceof Player leaving) FormationTalk.partyChanged(leaving);
        setTame(false, true);
        setOwnerUUID(null);
        setOrderedToSit(false);
        entityData.set(COMMAND_MODE, CommandMode.FOLLOW.ordinal());
        clearRestriction();
        // Dismissal ends the partnership, not the memory — the last owner stays.
        CompanionProgress.get(server).setOwnerPlayer(ResourceLocation.parse(getProfileId()), null);
        // Home-bound if she HAS a home: start heading there immediately. No
        // base → nothing to do; she simply stands where she is.
        beginGoHome(server);
    }

    public int getHomeBaseId() { return entityData.get(HOME_BASE); }

    public UUID getLastOwnerUUID() { return entityData.get(LAST_OWNER).orElse(null); }

    /** How she takes this gift. */
    public GiftTaste.Reaction tasteOf(ItemStack stack) {
        // An empty stack is always NEUTRAL and never reaches her taste table.
        if (stack.isEmpty()) return GiftTaste.Reaction.NEUTRAL;
        return profile().giftTaste().reactionFor(stack.getItem());
    }

    /** Set her affinity outright. */
    public void setAffinityTo(int value) {
        if (!(level() instanceof ServerLevel server)) return;
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        store.setAffinity(id, value);
        entityData.set(AFFINITY, store.affinity(id));
    }

    /**
     * Someone other than her old owner brought her back from the dark. She wakes
     * READY and does not know the reviver; her last owner, if online, is told.
     */
    public void revivedByStranger(ServerPlayer reviver) {
        if (!(level() instanceof ServerLevel server)) return;
        ResourceLocation myId = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        setStageSynced(server, RecruitStage.READY);
        // Keep her true last owner on the synced data.
        UUID trueOwner = store.lastOwner(myId);
        // The synced last owner is overwritten only when the store has one; otherwise the current
        // synced value stays.
        if (trueOwner != null) entityData.set(LAST_OWNER, Optional.of(trueOwner));
        travelingHome = false;        // she stops heading home
        addMoodlet(Moodlet.ofMinutes(
                Emotion.SAD, 5, 30, "Torn back from the dark"));
        CompanionSounds.speak(this, "recruited");
        String name = CompanionNames.familiar(myId);
        reviver.displayClientMessage(Component
                .literal(name + " opens her eyes — and she does not know you.")
                .withStyle(ChatFormatting.GRAY), false);
        ServerPlayer owner = trueOwner == null ? null
                : server.getServer().getPlayerList().getPlayer(trueOwner);
        if (owner != null) owner.displayClientMessage(Component
                .literal(name + " has been called back from the dark by "
                        + reviver.getName().getString() + ".")
                .withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * A stranger sends her home: she walks to her home base if she has one (otherwise
     * she waits where she is), and her last owner, if online, is told.
     */
    public void sendHomeToOwner(ServerLevel server, ServerPlayer kindStranger) {
        ResourceLocation myId = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        String name = CompanionNames.familiar(myId);
        addMoodlet(Moodlet.ofMinutes(
                Emotion.HAPPY, 4, 15, "A kindness from a stranger"));
        // Without a base she stays put. The method returns before her last owner is told anything.
        if (homeBase(server) == null) {
            speak("That's kind of you. I've no house to go back to — I'll wait here, as I was told to.");
            kindStranger.displayClientMessage(Component
                    .literal(name + " has no home to return to; she'll wait where she stands.")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        speak("Thank you, stranger. I'll go home.");
        beginGoHome(server);            // walks to her house
        kindStranger.displayClientMessage(Component
                .literal(name + " sets off for home.")
                .withStyle(ChatFormatting.GRAY), false);
        UUID trueOwner = store.lastOwner(myId);
        ServerPlayer owner = trueOwner == null ? null
                : server.getServer().getPlayerList().getPlayer(trueOwner);
        if (owner != null) owner.displayClientMessage(Component
                .literal(kindStranger.getName().getString() + " sent " + name + " home to you.")
                .withStyle(ChatFormatting.GREEN), false);
    }

    /**
     * Once her last owner is within 8 blocks, tell him who tried to take her away,
     * then clear the pending tattle.
     */
    private void updateTattle(ServerLevel server) {
        ResourceLocation myId = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        String tattle = store.pendingTattle(myId);
        if (tattle == null) return;
        UUID trueOwner = store.lastOwner(myId);
        // With no last owner there is nobody to tell, so the pending tattle is dropped rather than
        // kept forever.
        if (trueOwner == null) { store.setPendingTattle(myId, null); return; }
        Player owner = server.getPlayerByUUID(trueOwner);
        // 64.0 is 8 blocks squared. If the owner is offline or farther away, the tattle stays
        // pending and is tried again on a later call.
        if (owner == null || owner.distanceToSqr(this) > 64.0) return;
        // Stored as "who|APPROACH"; without an approach it reads as an appeal.
        int bar = tattle.indexOf('|');
        String who = bar > 0 ? tattle.substring(0, bar) : tattle;
        String approach = bar > 0 ? tattle.substring(bar + 1) : "APPEAL";
        String line = switch (approach) {
            case "INTIMIDATE" -> who + " came here and threatened me — said I'd be leaving with them. I refused.";
            case "DECEIVE" -> who + " came by. Told me you'd abandoned me here. I didn't believe a word of it.";
            default -> who + " came by while you were away, asking me to go with them. I said no.";
        };
        speak(line);
        // She surfaces it in her own voice — a brief named moment in chat.
        if (owner instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.literal(
                            CompanionNames.familiar(myId) + ": ")
                    .withStyle(Style.EMPTY.withColor(
                            TextColor.fromRgb(
                                    CompanionColors.of(myId))))
                    .append(Component.literal(line)
                            .withStyle(ChatFormatting.WHITE)), false);
        }
        // The tattle is cleared only after it has been spoken, so an owner who never comes within
        // range leaves it pending.
        store.setPendingTattle(myId, null);
    }

    /** True if this player was her last owner. */
    public boolean hasTravelledWith(Player player) {
        UUID last = getLastOwnerUUID();
        // A companion who has never had an owner has no last owner, so this is false for every
        // player.
        return last != null && last.equals(player.getUUID());
    }

    public void setHomeBaseId(int baseId) {
        // The synced id never goes below 0. It is set before the server check, so the client-side
        // entity updates too.
        entityData.set(HOME_BASE, Math.max(0, baseId));
        if (!(level() instanceof ServerLevel server)) return;
        ResourceLocation profile = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        // A new base means new walls — her beds were made for the old house.
        if (store.homeBaseId(profile) != baseId) {
            store.setBed(profile, null, null);
            syncBed(store, profile);
        }
        store.setHomeBaseId(profile, baseId);
        // Recruited companions don't walk home; the rest head to the new base,
        // or drop their leash when the base is cleared.
        if (isRecruited()) return;
        // 0 means no home base: she stops travelling and loses her home leash.
        if (baseId == 0) { travelingHome = false; clearRestriction(); }
        else beginGoHome(server);
    }

    /* =====================================================================
     * Home travel
     * ===================================================================== */

    /** Set while heading home; cleared on revival. */
    /** True while walking home; ticks tickGoHome instead of the home anchor. */
    private boolean travelingHome = false;
    private BlockPos homeTarget = null;
    /** Dimension the travel is making for; slipping home across dimensions is why it is tracked. */
    private String homeDimension = null;
    /** Roaming radius around {@link #homeTarget}, fixed at the moment the departure begins. */
    private int homeRadius = 16;
    private int travelTicks = 0;

    private static final int HOME_WALK_RANGE = 32;
    private static final int HOME_WALK_TIMEOUT = 1200;
    private static final int VISIT_RANGE = 96;
    private static final int VISIT_MIN = 4800;
    private static final int VISIT_SPREAD = 7200;
    private static final int VISIT_COOLDOWN = 24000;
    private static final float VISIT_CHANCE = 0.004F;
    /** The base this companion is currently visiting, or 0 for none. */
    private int visitingBaseId;
    /** Game time the visit must have ended by. */
    private long visitUntil;
    /** Earliest game time their next visit may begin. */
    private long nextVisitAt;
    // ------ holding hands with the player ------
    private UUID handHeldBy;

    /** Set her walking to her home base. */
    private void beginGoHome(ServerLevel server) {
        HomeBase base = homeBase(server);
        if (base == null) return;
        travelingHome = true;
        travelTicks = 0;
        homeTarget = base.center();
        homeDimension = base.dimension();
        homeRadius = leashRadius(base);
        clearRestriction();     // she needs to roam to reach it
    }

    /** Push her current bed down the sync. */
    private void syncBed(CompanionProgress store, ResourceLocation id) {
        BlockPos bed = store.bedPos(id);
        // The synced string is "x,y,z", or "" for no bed. hasBed and getBedLabel both rely on this
        // format.
        entityData.set(BED, bed == null ? "" : bed.getX() + "," + bed.getY() + "," + bed.getZ());
    }

    /** Does she have a bed? */
    public boolean hasBed() { return !entityData.get(BED).isEmpty(); }

    /** The bed's coordinates as a readable "x, y, z", or null if she has none. */
    public String getBedLabel() {
        String raw = entityData.get(BED);
        // For example, "10,64,-3" is shown as "10, 64, -3".
        return raw.isEmpty() ? null : raw.replace(",", ", ");
    }

    /** Her assigned bed, or null. */
    public BlockPos bedPos(ServerLevel server) {
        return CompanionProgress.get(server).bedPos(ResourceLocation.parse(getProfileId()));
    }

    /** The bed she is set to sleep in, or null. */
    private BlockPos sleepTargetBed;

    public BlockPos getSleepTargetBed() { return sleepTargetBed; }

    public void setSleepTargetBed(BlockPos pos) { this.sleepTargetBed = pos; }

    /** Whether she is spirit-resting. */
    private boolean spiritResting;

    public boolean isSpiritResting() { return spiritResting; }

    public void setSpiritResting(boolean resting) { this.spiritResting = resting; }

    // ------ home travel ------
    /**
     * 20 ticks per second times 60, so 1200 ticks.
     */
    private static final int HOME_MAX_TICKS = 20 * 60; // give up after a minute of not finding home

    // ------ spirit beats ------
    /** A burst of end rod, snowflake and snowball particles as the spirit dissolves. */
    public void spiritDissolveVfx(ServerLevel server) {
        Vec3 c = getBoundingBox().getCenter();
        server.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 40, 0.35, 0.5, 0.35, 0.14);
        server.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 50, 0.3, 0.45, 0.3, 0.12);
        server.sendParticles(ParticleTypes.ITEM_SNOWBALL, c.x, c.y, c.z, 24, 0.3, 0.4, 0.3, 0.1);
    }

    /** A shrinking, turning ring of particles drawn in towards her as {@code progress} goes from 0 to 1. */
    public void spiritGatherVfx(ServerLevel server, float progress) {
        Vec3 c = getBoundingBox().getCenter();
        // Example: progress 0 gives radius 1.35, height c.y + 0.4 and pull 0.18; progress 1 gives
        // 0.15, c.y - 0.4 and 0.30.
        double radius = 1.2 * (1.0 - progress) + 0.15;
        int points = 10;
        for (int i = 0; i < points; i++) {
            // 2π spreads the ten points evenly; adding progress * 3 turns the ring three radians
            // over the whole gather.
            double angle = 6.283185307179586 * i / points + progress * 3.0;
            double px = c.x + Math.cos(angle) * radius;
            double pz = c.z + Math.sin(angle) * radius;
            double py = c.y + (0.5 - progress) * 0.8;
            double pull = 0.18 + progress * 0.12;
            // Count 0 makes the offsets a velocity, pulling each particle towards the centre.
            server.sendParticles(ParticleTypes.END_ROD, px, py, pz, 0, (c.x - px) * pull, (c.y - py) * pull,
                    (c.z - pz) * pull, 0.35);
            // Snowflakes on even points only, five of the ten.
            if ((i & 1) == 0) {
                server.sendParticles(ParticleTypes.SNOWFLAKE, px, py, pz, 0, (c.x - px) * pull, (c.y - py) * pull,
                        (c.z - pz) * pull, 0.25);
            }
        }
    }

    /** A smaller burst as the spirit comes back. */
    public void spiritReturnVfx(ServerLevel server) {
        Vec3 c = getBoundingBox().getCenter();
        server.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 22, 0.25, 0.4, 0.25, 0.06);
        server.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, 24, 0.25, 0.4, 0.25, 0.05);
    }

    /** The dimension her bed is in. */
    public String bedDimension(ServerLevel server) {
        // getProfileId must parse as a resource location; parse throws otherwise.
        return CompanionProgress.get(server).bedDimension(net.minecraft.resources.ResourceLocation.parse(getProfileId()));
    }

    /**
     * Give her this bed. The point is validated against HER OWN base, not the base
     * wherever the player is standing.
     *
     * <p>{@code null} clears it.
     */
    public boolean setBed(ServerLevel server, net.minecraft.core.BlockPos pos) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        if (pos == null) {
            // Clearing needs no base or dimension check.
            store.setBed(id, null, null);
            syncBed(store, id);
            return true;
        }

        HomeBase base = homeBase(server);
        String dim = server.dimension().location().toString();
        // Her own base must exist and be in this dimension; the clicked block may lie 5 blocks
        // out, but the head is held to 4 below.
        if (base == null || !base.dimension().equals(dim)) return false;
        // isLoaded is checked before BedFinder reads the block.
        if (!base.contains(pos, 5) || !server.isLoaded(pos)) return false;

        net.minecraft.core.BlockPos head =
                com.lanvetix.wanderers.companion.home.BedFinder.toHead(server, pos);
        if (head == null || !com.lanvetix.wanderers.companion.home.BedFinder.isUsable(server, head, store, id)) {
            return false;
        }
        // The head has to be inside HER base.
        if (!base.contains(head, 4)) return false;

        store.setBed(id, head, dim);
        syncBed(store, id);
        return true;
    }

    /**
     * Choose a free bed for herself inside her own base, when she is in its dimension.
     */
    public boolean chooseOwnBed(ServerLevel server) {
        HomeBase base = homeBase(server);
        if (base == null || !base.dimension().equals(server.dimension().location().toString())) {
            return false;
        }
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.parse(getProfileId());
        net.minecraft.core.BlockPos found =
                com.lanvetix.wanderers.companion.home.BedFinder.findFreeIn(server, base, id, this);
        if (found == null) return false;

        CompanionProgress store = CompanionProgress.get(server);
        store.setBed(id, found, base.dimension());
        syncBed(store, id);
        return true;
    }

    private HomeBase homeBase(ServerLevel server) {
        int id = CompanionProgress.get(server)
                .homeBaseId(net.minecraft.resources.ResourceLocation.parse(getProfileId()));
        // Zero means no base, so the store is not consulted.
        return id == 0 ? null : com.lanvetix.wanderers.companion.home.HomeBaseStore.get(server).get(id);
    }

    /**
     * How far she may stray for a base, counted from its centre to the farthest corner of its plot.
     */
    private static int leashRadius(HomeBase base) {
        // Half-extents are widened to double before multiplying to avoid int overflow. Example:
        // halves 10 and 10 give sqrt(200) = 14.14, rounded up to 15.
        return (int) Math.ceil(Math.sqrt(
                (double) base.plotHalfX() * base.plotHalfX() + (double) base.plotHalfZ() * base.plotHalfZ()));
    }

    /**
     * While she is neither recruited nor travelling home, and is in the dimension of the base she
     * belongs to at the moment, the restriction is that base's plot.
     */
    @Override
    public boolean isWithinRestriction(net.minecraft.core.BlockPos pos) {
        // On the client the vanilla restriction applies unchanged.
        if (!(level() instanceof ServerLevel server)) return super.isWithinRestriction(pos);
        if (isRecruited() || travelingHome) return super.isWithinRestriction(pos);

        HomeBase base = effectiveHome(server);
        // With no base, or a base in another dimension, the vanilla restriction stands.
        if (base == null || !server.dimension().location().toString().equals(base.dimension())) {
            return super.isWithinRestriction(pos);
        }
        // Against the PLOT and not the physical building.
        return base.containsPlot(pos, 0);
    }

    /**
     * While going home: walk to the marker and settle there. When no player is near, or after a minute,
     * she slips away home instead.
     */
    private void tickGoHome(ServerLevel server) {
        travelTicks++;
        boolean sameDimension = server.dimension().location().toString().equals(homeDimension);

        if (sameDimension && homeTarget != null) {
            // Squared distances; homeRadius 16 means within 256 squared blocks of the marker's
            // centre.
            if (position().distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(homeTarget)) <= (double) homeRadius * homeRadius) {
                arriveHome(this, homeTarget, homeRadius);
                return;
            }
            // Re-paths once every 20 ticks rather than every tick.
            if (travelTicks % 20 == 0) {
                getNavigation().moveTo(homeTarget.getX() + 0.5, homeTarget.getY(), homeTarget.getZ() + 0.5, 1.0);
            }
        }
        // Visible and not timed out → keep walking (do NOT relocate out from under a player's line of sight).
        boolean watched = server.getNearestPlayer(this, HOME_WALK_RANGE) != null;
        // She keeps walking only while a player is within 32 blocks and no more than 1200 ticks
        // have passed; otherwise she slips away. In another dimension this is the only way home.
        if (watched && travelTicks <= HOME_MAX_TICKS) return;
        slipAwayHome(server);
    }

    /**
     * She goes: a teleport within the same dimension, a dimension transfer otherwise. When the home
     * dimension is not loaded she stays where she is.
     */
    private void slipAwayHome(ServerLevel server) {
        // Target and radius are copied first because after a dimension transfer arriveHome runs on
        // the entity that arrived, and it is given these values rather than reading its own
        // fields.
        net.minecraft.core.BlockPos target = homeTarget;
        int radius = homeRadius;
        if (target == null) {
            travelingHome = false;
            return;
        }

        ServerLevel destination = server;
        if (homeDimension != null && !server.dimension().location().toString().equals(homeDimension)) {
            net.minecraft.resources.ResourceLocation dim =
                    net.minecraft.resources.ResourceLocation.tryParse(homeDimension);
            ServerLevel other = dim == null ? null
                    : server.getServer().getLevel(
                            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dim));
            if (other == null) {
                com.lanvetix.wanderers.Wanderers.LOGGER.warn(
                        "[Wanderers] {} cannot go home: dimension {} is not loaded. She stays where she is.",
                        getProfileId(), homeDimension);
                travelingHome = false;
                return;
            }
            destination = other;
        }

        // Reference comparison is enough: destination is either this level itself or a different
        // level instance.
        if (destination == server) {
            net.minecraft.core.BlockPos landing = safeLanding(server, target);
            teleportTo(landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5);
            arriveHome(this, target, radius);
            return;
        }

        net.minecraft.core.BlockPos landing = safeLanding(destination, target);
        net.minecraft.world.entity.Entity moved = changeDimension(new net.minecraft.world.level.portal.DimensionTransition(
                destination, net.minecraft.world.phys.Vec3.atBottomCenterOf(landing),
                net.minecraft.world.phys.Vec3.ZERO, getYRot(), getXRot(),
                net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING));
        // Cleared on the departing instance whether or not the transfer produced an entity.
        travelingHome = false;
        // The transfer hands back the entity that arrived in the other level.
        if (moved instanceof CompanionEntity arrived) {
            arriveHome(arrived, target, radius);
        }
    }

    /**
     * Somewhere she can be standing: two free blocks over a solid one, searched up to eight blocks above
     * and below the centre, else the surface there.
     */
    private static net.minecraft.core.BlockPos safeLanding(ServerLevel level, net.minecraft.core.BlockPos centre) {
        for (int offset = 0; offset <= 8; offset++) {
            // Search order is 0, +1, -1, +2, -2 up to ±8, so at each distance the spot above is
            // tried before the one below.
            for (int sign = 1; sign >= -1; sign -= 2) {
                net.minecraft.core.BlockPos at = centre.above(offset * sign);
                // Skips offset 0 with sign -1, which is the centre again.
                if (!(offset == 0 && sign < 0)
                        && level.isEmptyBlock(at)
                        && level.isEmptyBlock(at.above())
                        && !level.isEmptyBlock(at.below())) {
                    return at;
                }
            }
        }
        // Used only when no standable spot lies within eight blocks; the heightmap ignores leaves,
        // so she lands on the ground under a canopy.
        return level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centre);
    }

    private static void arriveHome(CompanionEntity companion, net.minecraft.core.BlockPos center, int radius) {
        companion.travelingHome = false;
        companion.travelTicks = 0;
        // Stops the walk home so the old path does not pull her past the new restriction.
        companion.getNavigation().stop();
        // Re-seat the vanilla home restriction where she just walked in.
        companion.restrictTo(center, radius);
    }

    /** The base she is visiting, or her own home base when she is not visiting. */
    public int effectiveHomeBaseId() {
        // A visit takes precedence over her own base.
        return visitingBaseId != 0 ? visitingBaseId : getHomeBaseId();
    }

    private HomeBase effectiveHome(ServerLevel server) {
        int id = effectiveHomeBaseId();
        return id == 0 ? null : com.lanvetix.wanderers.companion.home.HomeBaseStore.get(server).get(id);
    }

    /**
     * Now and then she visits another base of the same owner, in the same dimension and within 96 blocks.
     *
     * <p>Only ever towards a base where another companion is at home.
     */
    private void maybeVisit(ServerLevel server) {
        long now = server.getGameTime();
        if (visitingBaseId != 0 || getHomeBaseId() == 0) return;
        if (isSleeping() || isInteracting() || com.lanvetix.wanderers.companion.social.CombatState.fighting(this)) return;

        // Waits until nextVisitAt; then each call has a 0.4% chance of starting a visit.
        if (now < nextVisitAt || nextVisitAt - now > VISIT_COOLDOWN) return;
        if (getRandom().nextFloat() >= VISIT_CHANCE) return;

        HomeBase mine = homeBase(server);
        if (mine == null) return;

        java.util.List<HomeBase> options = new java.util.ArrayList<>();
        for (HomeBase other : com.lanvetix.wanderers.companion.home.HomeBaseStore.get(server).ownedBy(mine.owner())) {
            if (other.id() == mine.id() || !other.dimension().equals(mine.dimension())) continue;
            // Compared squared: 96 * 96 = 9216.
            if (other.center().distSqr(mine.center()) > VISIT_RANGE * VISIT_RANGE) continue;
            // Somebody there to be visited BY.
            if (server.getEntitiesOfClass(CompanionEntity.class, new net.minecraft.world.phys.AABB(other.center()).inflate(other.plotRadius()),
                    c -> c != this && !c.isRecruited() && c.getHomeBaseId() == other.id()).isEmpty()) continue;
            options.add(other);
        }
        if (options.isEmpty()) {
            // With nowhere to go she waits 6000 ticks before looking again.
            nextVisitAt = now + 6000L;
            return;
        }

        HomeBase host = options.get(getRandom().nextInt(options.size()));
        visitingBaseId = host.id();
        // The visit lasts 4800 to 11999 ticks (24000 / 5 plus 0 to 7199), so a fresh visit always
        // passes the "more than 12000 ticks left" check in updateHomeAnchor.
        visitUntil = now + VISIT_MIN + getRandom().nextInt(VISIT_SPREAD);
        // The leash follows the visit.
        restrictTo(host.center(), leashRadius(host));
    }

    private void endVisit(ServerLevel server) {
        visitingBaseId = 0;
        visitUntil = 0;
        // Do not look for somebody again straight away.
        nextVisitAt = server.getGameTime() + VISIT_COOLDOWN;

        // Be home again, and the leash with her.
        HomeBase mine = homeBase(server);
        if (mine != null) restrictTo(mine.center(), leashRadius(mine));
        else clearRestriction();
    }

    /**
     * Keep the movement restriction in step with her home BASE: held inside the property, moved to the
     * base she is visiting while a visit lasts, and ended when there is no base to go home to. When she
     * is outside her plot she slips away home.
     */
    private void updateHomeAnchor(ServerLevel server) {
        if (isRecruited() || travelingHome) return;

        if (visitingBaseId != 0) {
            long now = server.getGameTime();
            HomeBase host = com.lanvetix.wanderers.companion.home.HomeBaseStore.get(server).get(visitingBaseId);
            // A visit ends when the host base is gone, when its time is up, or when more than
            // 12000 ticks remain, which maybeVisit never sets.
            if (host == null || now >= visitUntil || visitUntil - now > VISIT_COOLDOWN / 2) {
                endVisit(server);
            } else if (!hasRestriction()) {
                restrictTo(host.center(), leashRadius(host));
            }
            return;
        }

        net.minecraft.resources.ResourceLocation id =
                net.minecraft.resources.ResourceLocation.parse(getProfileId());
        int baseId = CompanionProgress.get(server).homeBaseId(id);

        // Zero in the store means she has no base; the cleanup runs only once, while the synced id
        // still says otherwise.
        if (baseId == 0) {
            if (getHomeBaseId() != 0) {
                // The base is gone, and her bed goes with it.
                CompanionProgress store = CompanionProgress.get(server);
                store.setBed(id, null, null);
                entityData.set(HOME_BASE, 0);
                syncBed(store, id);
                clearRestriction(); // frees her.
            }
            return;
        }

        HomeBase base = com.lanvetix.wanderers.companion.home.HomeBaseStore.get(server).get(baseId);
        // A stored id whose base is missing is reset to 0 in the store as well, so this branch is
        // not hit again.
        if (base == null) {
            // The stored base no longer exists.
            CompanionProgress store = CompanionProgress.get(server);
            store.setHomeBaseId(id, 0);
            store.setBed(id, null, null);
            entityData.set(HOME_BASE, 0);
            syncBed(store, id);
            clearRestriction();
            return;
        }

        // Judged against the PLOT, not the building it happens to contain.
        boolean sameDimension = server.dimension().location().toString().equals(base.dimension());
        // An 8-block margin around the plot keeps her from slipping away the moment she steps just
        // outside.
        if (sameDimension && base.containsPlot(blockPosition(), 8)) {
            if (!hasRestriction()) restrictTo(base.center(), leashRadius(base));
        } else {
            // The fields are set first because slipAwayHome reads them, not parameters.
            homeTarget = base.center();
            homeDimension = base.dimension();
            homeRadius = leashRadius(base);
            slipAwayHome(server);
        }
    }

    /**
     * A kind word: a little affinity, a happy moodlet and the interact animation.
     */
    public void praise() {
        addAffinity(3);
        addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 5, 6, "A kind word"));
        playActionAnim("interact");
    }

    /** A pat on the head: a shy face, affinity, a happy moodlet, hearts and a soft sound. */
    public void headPat(ServerPlayer by) {
        express(null, 0, CompanionExpression.Face.SHY, 120);
        addAffinity(3);
        addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 5, 6, "A hand on my head"));
        by.swing(InteractionHand.MAIN_HAND, true);
        getLookControl().setLookAt(by, 30.0F, 30.0F);
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.HEART, getX(), getY(1.9), getZ(), 3, 0.25, 0.1, 0.25, 0.02);
            server.playSound(null, blockPosition(), SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 0.6F, 1.5F);
        }
    }

    /** Whether a player holds her hand. */
    public boolean isHoldingHands() {
        // -1 means nobody; any entity id is zero or greater.
        return entityData.get(HAND_HOLDER) >= 0;
    }

    /** Who, when somebody has. */
    public net.minecraft.world.entity.player.Player getHandHolder() {
        int id = entityData.get(HAND_HOLDER);
        // Entity ids are per level, so a holder who left or is in another level gives null.
        return id >= 0 && level().getEntity(id) instanceof net.minecraft.world.entity.player.Player p ? p : null;
    }

    /**
     * Take the player's hand, or let go when a hand is already held.
     */
    public void takeHand(ServerPlayer by) {
        // A toggle: a second call lets go, whoever makes it.
        if (isHoldingHands()) {
            releaseHand();
            return;
        }
        handHeldBy = by.getUUID();
        // The entity id is what clients see; the UUID stays on the server only.
        entityData.set(HAND_HOLDER, by.getId());

        express(null, 0, com.lanvetix.wanderers.companion.CompanionExpression.Face.SHY, 160);
        addAffinity(2);
        addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 6, 8, "Hand in hand"));
        if (level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.HEART, getX(), getY(1.6), getZ(), 4, 0.3, 0.2, 0.3, 0.02);
        }
    }

    public void releaseHand() {
        handHeldBy = null;
        entityData.set(HAND_HOLDER, -1);
        getNavigation().stop(); // stand here
    }

    // ------ climbing ------

    private String climbStatus = "";
    public void setClimbStatus(String status) { this.climbStatus = status; }
    public String getClimbStatus() { return climbStatus; }

    // ------ dive ------

    private String diveStatus = "";
    /** While diving, edge caution is off. */
    private boolean diving;
    private static final float EDGE_DROP = 1.0F;
    private static final double BANTER_RANGE = 35.0;
    private static final float VILLAGE_TALK_SHARE = 0.45F;
    private static final int GLANCE_TICKS = 180;
    private @Nullable net.minecraft.world.entity.Entity glanceTarget;
    private long glanceUntil;

    public void setDiveStatus(String status) {
        diveStatus = status;
    }

    public String getDiveStatus() {
        return diveStatus;
    }

    public void setDiving(boolean diving) {
        this.diving = diving;
    }

    public boolean isDiving() {
        return diving;
    }

    /** Whether a goal of this type is running right now. */
    public boolean isRunningGoal(Class<?> goalType) {
        for (WrappedGoal wrapped : goalSelector.getAvailableGoals()) {
            if (wrapped.isRunning() && goalType.isInstance(wrapped.getGoal())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Veto (zero) any horizontal step that would carry her off a ledge, while she moves on her own on the
     * ground with no path to follow.
     *
     * <p>Never applies while rising, downed, sleeping or diving.
     */
    @Override
    protected Vec3 maybeBackOffFromEdge(Vec3 motion, MoverType mover) {
        // !(y > 0) also lets through a NaN y. Only self-driven motion with a finished path is
        // vetoed, so path following and knockback are never held back.
        if (!(motion.y > 0.0) && onGround() && !isDowned() && !isSleeping() && !diving && mover == MoverType.SELF
                && getNavigation().isDone()) {
            double x = motion.x;
            double z = motion.z;
            if (x != 0.0 && wouldStepIntoAir(x, 0.0)) {
                x = 0.0;
            }
            if (z != 0.0 && wouldStepIntoAir(0.0, z)) {
                z = 0.0;
            }
            // Each axis alone can be safe while the diagonal corner is air, so the combined step
            // is checked too and both axes are dropped.
            if (x != 0.0 && z != 0.0 && wouldStepIntoAir(x, z)) {
                x = 0.0;
                z = 0.0;
            }
            return x == motion.x && z == motion.z ? motion : new Vec3(x, motion.y, z);
        }
        return motion;
    }

    /** Whether the block layer under her feet, shifted by this step, is empty. */
    private boolean wouldStepIntoAir(double dx, double dz) {
        net.minecraft.world.phys.AABB feet = getBoundingBox();
        // A one-block slab just under her feet, shifted by the step; the 1e-6 keeps it clear of
        // the block she stands on.
        net.minecraft.world.phys.AABB probe = new net.minecraft.world.phys.AABB(
            feet.minX + dx,     feet.minY - 1.0 - 1.0e-6, feet.minZ + dz,
            feet.maxX + dx,     feet.minY - 1.0e-6,       feet.maxZ + dz);
        // Empty means no collision shape, so non-solid blocks with no collision count as air.
        return level().noCollision(this, probe);
    }

    // ------ physical presence ------

    /**
     * She does not push her owner or the player holding her hand, and a downed body pushes nothing.
     */
    @Override protected void doPush(net.minecraft.world.entity.Entity other) {
        if (isDowned()) return;
        // The player who owns her is not pushed; she gives way instead, see push() below.
        if (other == getOwner()) return;
        if (isHoldingHands() && other == getHandHolder()) return;
        super.doPush(other);
    }

    @Override public void push(net.minecraft.world.entity.Entity other) {
        if (isHoldingHands() && other == getHandHolder()) return;
        // When her owner walks into her, she steps aside.
        if (other == getOwner()) { yieldTo(other); return; }
        super.push(other);
    }

    /** Moves her away from the pusher by the amount vanilla's push would. */
    private void yieldTo(net.minecraft.world.entity.Entity other) {
        // Mirrors vanilla's push maths. Example: owner 0.25 blocks away on x gives d = sqrt(0.25)
        // = 0.5, xd = 0.5, f = min(1, 2) * 0.05 = 0.05, so she moves -0.025 on x.
        double xd = other.getX() - getX();
        double zd = other.getZ() - getZ();
        double d = net.minecraft.util.Mth.absMax(xd, zd);
        // Below 0.01 the division would blow up, so she does not move at all.
        if (d < 0.01) return;
        d = Math.sqrt(d);
        xd /= d;
        zd /= d;
        double f = Math.min(1.0, 1.0 / d);
        f *= 0.05;
        // The velocity overload, not push(Entity), so this does not loop back into push below.
        if (!isVehicle() && isPushable()) push(-xd * f, 0.0, -zd * f);
    }

    @Override public boolean isPushable() {
        // Not while her hand is held, nor while she is down.
        if (isHoldingHands()) return false;
        return !isDowned() && super.isPushable();
    }
    @Override public boolean isPushedByFluid() {
        // A downed body is not carried by fluids.
        return !isDowned() && super.isPushedByFluid();
    }
    @Override public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) {
        // A downed body is not thrown by explosions.
        return isDowned() || super.ignoreExplosion(explosion);
    }

    // ------ senses ------
    /* What she perceives around her. */
    private final CompanionSenses senses = new CompanionSenses(this);

    // ------ traversal ------
    private final Traversal traversal = new Traversal(this);

    public Traversal traversal() {
        return traversal;
    }

    /** No suffocation while a traversal is active. */
    @Override
    public boolean isInWall() {
        // Reporting not-in-wall stops suffocation damage while a traversal moves her through
        // blocks.
        return !traversal.active() && super.isInWall();
    }

    /** On the ceiling, light is sampled a little above her position. */
    @Override
    public Vec3 getLightProbePosition(float partialTick) {
        TraversalPose pose = getTraversalPose();
        // Only the five ceiling poses move the probe up 0.4.
        if (pose != TraversalPose.CEILING_IDLE && pose != TraversalPose.CEILING_WALK
                && pose != TraversalPose.CEILING_RUN && pose != TraversalPose.STAND_TO_CEILING
                && pose != TraversalPose.CEILING_TO_FALL) {
            return super.getLightProbePosition(partialTick);
        }
        return getPosition(partialTick).add(0.0, 0.4, 0.0);
    }

    // ------ replicated clip selector ------

    /** Counts clip starts, so the same clip played again is seen as a new one. */
    private int kitClipSerial;
    private static final long GIFT_COOLDOWN_TICKS = 12000L;

    public void playKitClip(String clip) {
        // Pre-increment, so the first clip is "name#1"; an empty name clears the clip and leaves
        // the counter alone.
        entityData.set(KIT_CLIP, clip.isEmpty() ? "" : clip + "#" + ++kitClipSerial);
    }

    public String getKitClip() {
        return entityData.get(KIT_CLIP);
    }

    public int getKitWeapon() {
        // Low four bits give 0 to 15.
        return entityData.get(KIT_WEAPON) & 0xf;
    }

    public boolean isKitMayhem() {
        return (entityData.get(KIT_WEAPON) & 0x10) != 0;
    }

    /**
     * Evasive traversal poses cannot be hit by projectiles.
     */
    @Override
    public boolean canBeHitByProjectile() {
        return !getTraversalPose().evade() && super.canBeHitByProjectile();
    }

    public void setTraversalPose(TraversalPose pose) {
        entityData.set(TRAVERSAL_POSE, pose.id());
    }

    public TraversalPose getTraversalPose() {
        return TraversalPose.byId(entityData.get(TRAVERSAL_POSE));
    }

    public CompanionSenses senses() {
        return senses;
    }

    /** Registers her hearing with the server level. */
    public void updateDynamicGameEventListener(
            java.util.function.BiConsumer<net.minecraft.world.level.gameevent.DynamicGameEventListener<?>, ServerLevel> consumer) {
        // Hearing is registered only on the server.
        if (level() instanceof ServerLevel server) consumer.accept(senses.ears(), server);
    }

    /**
     * Her look sense, run after vanilla has had its turn, unless she has a target, a live glance,
     * an interaction or a cast.
     */
    @Override
    protected void customServerAiStep() {
        // Vanilla runs first so her look sense is applied last and is not overwritten this tick.
        super.customServerAiStep();
        if (getTarget() == null && glanceTargetLive() == null
                && !isInteracting() && !isCasting()) senses.applyLook();
    }

    public void glanceAt(net.minecraft.world.entity.Entity other) {
        // Null or herself is ignored.
        if (other == null || other == this) return;
        glanceTarget = other;
        // The glance lasts 180 ticks, nine seconds, from the current tick count.
        glanceUntil = tickCount + GLANCE_TICKS;
        getLookControl().setLookAt(other, 30.0F, 30.0F);
    }
    public static final double BASIC_ATTACK_BASE_RANGE = 12.0;
    public static final double COLUMBINA_ATTACK_RANGE = 12.0;
    public static final double COLUMBINA_KITE_RANGE = 7.0;
    public double basicAttackRange() {
        // The skill tree range_bonus is added on top of the per-profile base.
        double base = "columbina".equals(profile().id().getPath()) ? COLUMBINA_ATTACK_RANGE : BASIC_ATTACK_BASE_RANGE;
        return base + abilityParam("basic_attack", "range_bonus");
    }
    public double combatKiteRange() {
        // Spirits never kite. Columbina always kites at 7 whatever her role. Casters, healers and
        // supports kite at 5, and every other role stands its ground.
        if (isSpirit()) return 0;
        if ("columbina".equals(profile().id().getPath())) return COLUMBINA_KITE_RANGE;
        com.lanvetix.wanderers.companion.social.CombatRole role = classification().role();
        return (role == com.lanvetix.wanderers.companion.social.CombatRole.CASTER
                || role == com.lanvetix.wanderers.companion.social.CombatRole.HEALER
                || role == com.lanvetix.wanderers.companion.social.CombatRole.SUPPORT) ? KITE_RANGE : 0;
    }
    private static final double KITE_RANGE = 5.0;
    public boolean guardsAllies() {
        return !isSpirit() && classification().role() == com.lanvetix.wanderers.companion.social.CombatRole.SUPPORT;
    }
    public static final double GUARD_RADIUS = 6.0;
    private static final double GUARD_SCAN = 32.0;
    public java.util.List<net.minecraft.world.entity.LivingEntity> fightingAllies() {
        java.util.List<net.minecraft.world.entity.LivingEntity> out = new java.util.ArrayList<>();
        java.util.UUID owner = getOwnerUUID();
        // With no owner the list is empty, so guardedAlly returns null.
        if (owner == null) return out;
        // The search area is a box of ±32 blocks, not a sphere. It covers only recruited, standing
        // companions with the same owner, and never this one.
        for (CompanionEntity c : level().getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(GUARD_SCAN),
                c -> c != this && c.isAlive() && !c.isDowned() && c.isRecruited()
                        && owner.equals(c.getOwnerUUID()))) out.add(c);
        // The owner counts only when alive, not spectating, in this level, and within a 32-block
        // sphere.
        if (getOwner() instanceof net.minecraft.world.entity.player.Player p
                && p.isAlive() && !p.isSpectator() && p.level() == level()
                && p.distanceToSqr(this) < GUARD_SCAN * GUARD_SCAN) out.add(p);
        return out;
    }
    public @Nullable net.minecraft.world.entity.LivingEntity guardedAlly() {
        if (!guardsAllies()) return null;
        net.minecraft.world.entity.LivingEntity target = getTarget();
        net.minecraft.world.entity.LivingEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (net.minecraft.world.entity.LivingEntity ally : fightingAllies()) {
            // With a living target, the ally closest to that target is chosen; otherwise the ally
            // closest to this companion. On ties the first ally found is kept.
            double d = (target != null && target.isAlive())
                    ? ally.distanceToSqr(target) : ally.distanceToSqr(this);
            if (d < bestSqr) { bestSqr = d; best = ally; }
        }
        return best;
    }
    public static final double MELEE_RANGE = 2.8;
    private static final double MORNINGSTAR_SWEEP_RADIUS = 2.0;
    private static final double MORNINGSTAR_SLAM_RANGE = 3.5;
    private static final double MORNINGSTAR_SLAM_COS = 0.3;
    private static final int ATTACK_RECOIL_TICKS = 4;
    private static final double ATTACK_RECOIL_SPEED = 0.35;
    private static final int CHILL_ON_HIT_TICKS = 15;
    private boolean swordSwingAlt;
    private int lastSwordSwingTick = -1000;
    public net.minecraft.world.entity.Entity glanceTargetLive() {
        if (glanceTarget == null) return null;
        // An expired, dead, cross-level or more-than-24-block glance is cleared here, so later
        // calls return null at once.
        if (tickCount > glanceUntil || !glanceTarget.isAlive()
                || glanceTarget.level() != level()
                || glanceTarget.distanceToSqr(this) > 24 * 24.0) {
            glanceTarget = null;
            return null;
        }
        return glanceTarget;
    }
    public void joke() {
        addAffinity(1);
        addMoodlet(Moodlet.ofMinutes(
                Emotion.PLAYFUL, 6, 10, "Shared a laugh"));
        playActionAnim("interact");
    }
    public void tellStory() {
        addAffinity(2);
        addMoodlet(Moodlet.ofMinutes(
                Emotion.ENCHANTED, 5, 10, "Lost in a good story"));
    }
    public void receiveAdvice(String flag, net.minecraft.server.level.ServerPlayer player) {
        // Advice is ignored unless vision is locked. The flag is toggled, and nothing further
        // happens if learnBehavior rejects the change.
        if (!isVisionLocked()) return;
        boolean nowOn = !hasBehaviorFlag(flag);
        if (!learnBehavior(flag, nowOn)) return;
        String line = adviceLine(flag, nowOn);
        if (line != null) {
            speak(line);
            player.displayClientMessage(com.lanvetix.wanderers.companion.social.PartyBanterEngine
                    .styledLine(net.minecraft.resources.ResourceLocation.parse(getProfileId()), line), false);
        }
        // Only switching a behaviour on gives affinity and a moodlet.
        if (nowOn) {
            addAffinity(1);
            addMoodlet(Moodlet.ofMinutes(
                    Emotion.HAPPY, 5, 8, "Guided by you"));
        }
        playActionAnim("interact");
    }
    private static @Nullable String adviceLine(String flag, boolean on) {
        return switch (flag) {
            case "hide_behind_fighter" -> on
                    ? "Behind the strong ones — of course. A director always knows where to place her cast."
                    : "You'd have me choose my own shelter again? ...Very well.";
            case "stay_with_me" -> on
                    ? "By your side, then. ...Don't you dare wander off and leave me."
                    : "Free to seek my own cover again? How magnanimous of you.";
            default -> null;
        };
    }
    public void giveGift(net.minecraft.server.level.ServerPlayer player) {
        // Gifts run only on the server and only for recruited companions.
        if (!(level() instanceof net.minecraft.server.level.ServerLevel server)) return;
        if (getStage() != RecruitStage.RECRUITED) return;
        net.minecraft.world.item.ItemStack held = player.getMainHandItem();
        String name = profile().displayName();
        if (held.isEmpty()) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("Hold an item to give " + name + " a gift."), true);
            return;
        }
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.parse(getProfileId());
        var store = CompanionProgress.get(server);
        long now = server.getGameTime();
        long last = store.lastGiftTick(id);
        // Minimum ticks between two gifts that count fully.
        long gap = GIFT_COOLDOWN_TICKS;
        // Long.MIN_VALUE marks a companion that has never had a gift; it must be checked first
        // because now - Long.MIN_VALUE would overflow. A gift inside the gap returns early, so the
        // item is kept and the last gift tick is not moved forward. 12000 ticks is ten minutes at
        // 20 ticks per second.
        if (last != Long.MIN_VALUE && now - last < gap) {
            addMoodlet(Moodlet.ofMinutes(
                    Emotion.HAPPY, 2, 5, "A sweet gesture"));
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    name + " is still delighted by your last gift — maybe later."), true);
            speakGift(GiftLines.tooSoon(id), null);
            return;
        }
        String itemName = held.getHoverName().getString();
        GiftTaste.Reaction reaction =
                profile().giftTaste().reactionFor(held.getItem());
        var giftKey = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(held.getItem());
        // Only LOVED, LIKED and DISLIKED reactions are recorded, and clients are synced only when
        // recordTaste returns true.
        if (giftKey != null
                && reaction != GiftTaste.Reaction.NEUTRAL
                && store.recordTaste(id, reaction.name(), giftKey)) syncTastes(store, id);
        switch (reaction) {
            case LOVED -> {
                express(CompanionExpression.Emoji.HEART, 70, CompanionExpression.Face.SHY, 160);
                addAffinity(15);
                addMoodlet(Moodlet.ofMinutes(
                        Emotion.ENCHANTED, 9, 20, "Loved a gift"));
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        name + " adores the " + itemName + "!"), true);
                speakGift(GiftLines.forGift(id, reaction, held),
                        "gift_loved");
            }
            case LIKED -> {
                express(null, 0, CompanionExpression.Face.SHY, 120);
                addAffinity(8);
                addMoodlet(Moodlet.ofMinutes(
                        Emotion.HAPPY, 7, 12, "Liked a gift"));
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        name + " likes the " + itemName + "."), true);
                speakGift(GiftLines.forGift(id, reaction, held), null);
            }
            case NEUTRAL -> {
                express(null, 0, CompanionExpression.Face.SHY, 70);
                addAffinity(3);
                addMoodlet(Moodlet.ofMinutes(
                        Emotion.HAPPY, 3, 6, "A thoughtful gift"));
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        name + " accepts the " + itemName + " with a smile."), true);
                speakGift(GiftLines.forGift(id, reaction, held), null);
            }
            case DISLIKED -> {
                express(CompanionExpression.Emoji.SWEAT, 70, CompanionExpression.Face.DARK, 70);
                addAffinity(-4);
                addMoodlet(Moodlet.ofMinutes(
                        Emotion.UNCOMFORTABLE, 6, 10, "Disliked a gift"));
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        name + " doesn't care for the " + itemName + "…"), true);
                speakGift(GiftLines.forGift(id, reaction, held),
                        "gift_disliked");
            }
        }
        // The item is consumed and the gift time saved only after a reaction has played.
        held.shrink(1);
        store.setLastGiftTick(id, now);
        playActionAnim("interact");
    }

    private void speakGift(String line, @Nullable String voiceEvent) {
        // When a voiced line plays for the event, it replaces both the sound and the text.
        // Otherwise the event sound plays and the text line follows. A null event gives text only.
        if (voiceEvent != null
                && CompanionSounds.speakLine(this, voiceEvent) != null) return;
        if (voiceEvent != null) CompanionSounds.speak(this, voiceEvent);
        if (line != null && !line.isEmpty()) speak(line);
    }

    private String abilityId(String suffix) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.parse(getProfileId());
        // A profile "ns:name" with suffix "basic_attack" gives "ns:name/basic_attack".
        return id.getNamespace() + ":" + id.getPath() + "/" + suffix;
    }
    public boolean hasAbility(String suffix) {
        var tree = com.lanvetix.wanderers.companion.skilltree.SkillTreeRegistry.get(profile().id());
        return tree != null && tree.hasAbility(abilityId(suffix), getNodeRanks());
    }
    /**
     * A profile with no skill tree reads every parameter as 0, so bonuses become neutral.
     */
    public double abilityParam(String suffix, String param) {
        var tree = com.lanvetix.wanderers.companion.skilltree.SkillTreeRegistry.get(profile().id());
        return tree == null ? 0 : tree.abilityParam(abilityId(suffix), param, getNodeRanks());
    }
    public double traitValue(String traitId) {
        var tree = com.lanvetix.wanderers.companion.skilltree.SkillTreeRegistry.get(profile().id());
        return tree == null ? 0 : tree.traitValue(traitId, getNodeRanks());
    }
    public void startBasicAttack() {
        // The first matching style wins. Raiden and sword users record the synced attack tick;
        // flying combat plays no animation here.
        if (RaidenKit.isHer(this)) {
            RaidenKit.startSwing(this);
            entityData.set(ATTACK_ANIM_TICK, animClock());
        } else if (cartethyia() != null) {
            cartethyia().startSwing();
        } else if (fightsWithSword()) {
            boolean alt = nextSwingIsAlt();
            triggerAnim("swing", alt ? "attack2" : "attack");
            entityData.set(ATTACK_ANIM_TICK, animClock());
            lastSwordSwingTick = tickCount;
            // The next swing is the opposite of the one just played, so the sword attacks
            // alternate.
            swordSwingAlt = !alt;
        } else if (!isFlyingCombat()) {
            playActionAnim("attack");
        }
        // The attack sound plays on about 35% of swings.
        if (getRandom().nextFloat() < ATTACK_VOICE_CHANCE) {
            CompanionSounds.play(this, "attack");
        }
    }
    // Moonbeam's hit marks within Columbina's basic attack, shifted by the impact lag.
    private static final int[] MOONBEAM_MARKS = {7, 15, 41};
    /**
     * Static, so one lag value is shared by every companion instance; all of them shift their
     * moonbeam hits by the same amount.
     */
    private static int moonbeamImpactLag = 0;
    public static int moonbeamImpactLag() { return moonbeamImpactLag; }
    /**
     * This value is static, so every companion shares it. Negative input is clamped to 0.
     */
    public static void setMoonbeamImpactLag(int ticks) { moonbeamImpactLag = Math.max(0, ticks); }
    private static final double MOONBEAM_RAY_RADIUS = 2.0;
    private static final double MOONBEAM_FINAL_RADIUS = 3.5;
    private static final double MOONBEAM_OPENING_PENALTY = 0.20;
    private static final double MOONBEAM_FINAL_BONUS = 0.05;
    private static final double MOONBEAM_FINAL_BONUS_CAP = 0.30;
    public void fireMoonbeam(LivingEntity target, int hitIndex) {
        if (!(level() instanceof ServerLevel server)) return;

        // Any hit index at or past the last basic attack frame counts as the finale ray.
        boolean finale = hitIndex >= basicAttackHitFrames().length - 1;
        StatBlock stats = computeStats();
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * stats.get(StatKey.ABILITY_POWER);
        if (finale) {
            // The finale bonus is capped at 0.30. With final_ray_bonus 0.10 it is 0.15, giving
            // ×1.15; with 0.40 it stops at 0.30.
            double bonus = Math.min(MOONBEAM_FINAL_BONUS_CAP,
                    MOONBEAM_FINAL_BONUS + abilityParam("basic_attack", "final_ray_bonus"));
            dmg *= 1.0 + bonus;
        } else {
            // Opening rays hit weaker unless the skill tree reduces the penalty.
            double penalty = Math.max(0.0, MOONBEAM_OPENING_PENALTY
                    - abilityParam("basic_attack", "ray_damage"));
            // For example, ray_damage 0.05 leaves a 0.15 penalty, giving ×0.85. At 0.20 or more,
            // opening rays deal full damage.
            dmg *= 1.0 - penalty;
        }
        if (stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE)) {
            dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        }
        double radius = (finale ? MOONBEAM_FINAL_RADIUS : MOONBEAM_RAY_RADIUS)
                + abilityParam("basic_attack", "aoe_bonus");

        MoonbeamEntity beam = ModEntities.MOONBEAM.get().create(server);
        if (beam != null) {
            // The beam spawns at the target's feet, facing this companion's yaw, with zero pitch.
            beam.moveTo(target.getX(), target.getY(), target.getZ(), getYRot(), 0f);
            beam.setStrike(hitIndex);
            server.addFreshEntity(beam);
        }

        net.minecraft.world.damagesource.DamageSource source =
                com.lanvetix.wanderers.companion.combat.CompanionDamage.magic(server, this, this);
        java.util.List<LivingEntity> caught = server.getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(radius),
                e -> e.isAlive() && e != target
                        && com.lanvetix.wanderers.companion.combat.Threat.isFoeOf(this, e)
                        && com.lanvetix.wanderers.companion.combat.Threat.canHarm(this, e)
                        && e.distanceToSqr(target.position()) <= radius * radius);
        // The target is left out of the area query and added here, so it is struck only once. It
        // only needs canHarm, not isFoeOf, and no distance or liveness check.
        if (com.lanvetix.wanderers.companion.combat.Threat.canHarm(this, target)) caught.add(target);
        for (LivingEntity hit : caught) {
            // Every ray lands, even within the target's hurt cooldown.
            hit.invulnerableTime = 0;
            hit.hurt(source, (float) dmg);
            com.lanvetix.wanderers.companion.combat.ElementSystem.applyElement(
                    this, hit, com.lanvetix.wanderers.companion.combat.Element.HYDRO, (float) dmg);
        }
    }

    private static final double ULT_LIFESTEAL_SELF = 0.03;
    private static final double ULT_LIFESTEAL_ALLY = 0.015;
    private static final double ULT_LIFESTEAL_RANGE = 10.0;
    private static final double ULT_STACK_HP_SCALE = 0.01;
    private static final int ULT_STACK_MAX = 25;

    private static final double HEAL_MIRROR_SHARE = 0.5;
    private static final double HEAL_MIRROR_RANGE = 6.0;
    private void mirrorHealToDamage(ServerLevel server, double healed) {
        // Half of the amount healed hits every foe in range in full; it is not split. For example,
        // 6 healed deals 3 to each foe.
        float dmg = (float) (healed * HEAL_MIRROR_SHARE);
        if (dmg <= 0) return;
        net.minecraft.world.damagesource.DamageSource src =
                com.lanvetix.wanderers.companion.combat.CompanionDamage.magic(level(), this, this);
        boolean struck = false;
        for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(HEAL_MIRROR_RANGE),
                e -> e.isAlive() && com.lanvetix.wanderers.companion.combat.Threat.isFoeOf(this, e))) {
            foe.hurt(src, dmg);
            struck = true;
        }
        if (struck) {
            net.minecraft.world.phys.Vec3 c = getBoundingBox().getCenter();
            server.sendParticles(net.minecraft.core.particles.ParticleTypes.FALLING_WATER,
                    c.x, c.y + 0.5, c.z, 10, HEAL_MIRROR_RANGE * 0.3, 0.4, HEAL_MIRROR_RANGE * 0.3, 0);
        }
    }
    public void fireHydroProjectile(LivingEntity target, int hitIndex) {
        if (!(level() instanceof ServerLevel server)) return;
        StatBlock stats = computeStats();
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * stats.get(StatKey.ABILITY_POWER);

        double hpScale = abilityParam("basic_attack", "hydro_hp_scale");
        if (hpScale > 0) dmg += hpScale * getMaxHealth();
        if (isUltimateActive()) {
            // The ultimate adds 10% of max health, scaled by 1 + damage_mult.
            dmg += 0.1 * getMaxHealth()
                    * (1.0 + abilityParam("nereids_ascension", "damage_mult"));
            if (traitValue("ult_hit_stacks") > 0) {
                dmg += ultHitStacks * ULT_STACK_HP_SCALE * getMaxHealth();
                // The damage above uses the stack count from before this increment. The count is
                // capped at 25, so the bonus is at most 25% of max health; for example, 10 stacks
                // on 40 max health add 4 damage.
                ultHitStacks = Math.min(ULT_STACK_MAX, ultHitStacks + 1);
            }
        }

        // The aquatic ×1.3 is applied before the crit roll, so a crit multiplies it as well.
        if (traitValue("calm_water_mobs") > 0 && isAquaticFoe(target)) dmg *= 1.3;
        if (stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE)) {
            dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        }

        // Hit 0 leaves the right hand; every later hit leaves the left.
        net.minecraft.world.phys.Vec3 spawnPos = (hitIndex == 0)
                ? HydroProjectile.rightHandPos(this)
                : HydroProjectile.leftHandPos(this);
        HydroProjectile bolt = new HydroProjectile(server, this, spawnPos, target, (float) dmg);
        server.addFreshEntity(bolt);

        // Lifesteal triggers on every bolt fired while the ultimate is active.
        if (isUltimateActive() && traitValue("ult_lifesteal") > 0) applyUltLifesteal(server);
    }
    private void applyUltLifesteal(ServerLevel server) {
        // For example, with 40 max health the self heal is 1.2 and each ally heal is 0.6.
        float selfHeal = (float) (ULT_LIFESTEAL_SELF * getMaxHealth());
        heal(selfHeal);
        double healed = selfHeal;
        float allyHeal = (float) (ULT_LIFESTEAL_ALLY * getMaxHealth());
        if (getOwner() instanceof LivingEntity o && o.isAlive() && o.distanceToSqr(this) < ULT_LIFESTEAL_RANGE * ULT_LIFESTEAL_RANGE) {
            o.heal(allyHeal);
            healed += allyHeal;
        }
        for (CompanionEntity ally : server.getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(ULT_LIFESTEAL_RANGE),
                a -> a != this && a.isAlive() && !a.isDowned())) {
            // Companions are healed only when this one has an owner and they share it.
            if (getOwner() != null && getOwner().equals(ally.getOwner())) {
                ally.heal(allyHeal);
                healed += allyHeal;
                com.lanvetix.wanderers.companion.social.CompanionRelationEvents.healedAlly(
                        server, net.minecraft.resources.ResourceLocation.parse(getProfileId()), ally);
            }
        }
        net.minecraft.world.phys.Vec3 c = getBoundingBox().getCenter();
        server.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                c.x, c.y + 0.4, c.z, 1, 0.25, 0.3, 0.25, 0);
        // healed is the sum of the amounts passed to heal, not what was actually restored, so
        // healing allies already at full health still feeds the mirror.
        if (traitValue("heal_to_damage") > 0) mirrorHealToDamage(server, healed);
    }
    public void fireBasicProjectile(LivingEntity target, int hitIndex) {
        // Flying combat fires no basic projectile and plays no hit sound.
        if (isFlyingCombat()) return;
        CompanionSounds.playVariant(this, "sfx_hit", hitIndex);
        String path = profile().id().getPath();
        // The projectile type is chosen by profile path, and any unlisted profile fires hydro
        // bolts.
        if ("emilia".equals(path) || "puck".equals(path)) fireIceShard(target, hitIndex);
        else if ("ram".equals(path)) fireWindBlade(target);
        else if ("columbina".equals(path)) fireMoonbeam(target, hitIndex);
        else fireHydroProjectile(target, hitIndex);
    }
    public void fireWindBlade(LivingEntity target) {
        if (!(level() instanceof ServerLevel server)) return;
        StatBlock stats = computeStats();
        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * identityScalingPower(stats);
        boolean crit = false;
        if (stats.canCrit()) {
            // A target at full health (within float tolerance) is always crit when the opener
            // trait is present, but only if this companion can crit at all.
            boolean opener = traitValue("first_strike_crit") > 0
                    && target.getHealth() >= target.getMaxHealth() - 1.0e-4f;
            crit = opener || getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        }
        if (crit) {
            dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
            // Crits shorten the running skill cooldown by the configured seconds.
            double refundSeconds = abilityParam("wind_sphere", "cooldown_on_crit");
            if (refundSeconds > 0 && skillCooldown > 0) {
                // Seconds become ticks at 20 per second and are truncated; a 1.5 s refund removes
                // 30 ticks. The cooldown never goes below zero.
                skillCooldown = Math.max(0, skillCooldown - (int) (refundSeconds * 20.0));
            }
        }

        net.minecraft.world.phys.Vec3 muzzle = frontCastPos();
        WindBlade blade = new WindBlade(server, this, muzzle, target, (float) dmg);
        // A fractional trait value is truncated, and 0 or less leaves the blade without pierce.
        int pierce = (int) traitValue("pierce");
        if (pierce > 0) blade.setPierce(pierce);
        server.addFreshEntity(blade);
    }
    public void fireIceShard(LivingEntity target, int hitIndex) {
        if (!(level() instanceof ServerLevel server)) return;
        StatBlock stats = computeStats();

        double dmg = stats.get(StatKey.ATTACK_DAMAGE) * identityScalingPower(stats);
        if (stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE)) {
            dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        }
        // Without apply_chill, the chill is 0. Otherwise it is 1 + potency + the spirit bonus; for
        // example, potency 2 with no bonus gives 3.
        int chill = traitValue("apply_chill") > 0
                ? 1 + (int) traitValue("chill_potency") + anchoredSpiritChillBonus()
                : 0;
        net.minecraft.world.phys.Vec3 spawnPos = "emilia".equals(profile().id().getPath())
                ? IceShard.leftPivotPos(this)
                : frontCastPos();
        IceShard shard = new IceShard(server, this, spawnPos, target, (float) dmg, chill);
        if (abilityParam("basic_attack", "homing") > 0) shard.setHoming(target);
        if (traitValue("pierce_shards") > 0) {
            shard.setPierce(traitValue("shard_knockback") > 0);
        }
        server.addFreshEntity(shard);
    }
    /**
     * Only ABILITY_POWER and HEALING_POWER scale directly; any other key falls back to
     * ABILITY_POWER.
     */
    private double identityScalingPower(StatBlock stats) {
        com.lanvetix.wanderers.companion.stat.StatKey scale = profile().identity().scalesWith();
        return (scale == com.lanvetix.wanderers.companion.stat.StatKey.ABILITY_POWER
                || scale == com.lanvetix.wanderers.companion.stat.StatKey.HEALING_POWER)
                ? stats.get(scale) : stats.get(com.lanvetix.wanderers.companion.stat.StatKey.ABILITY_POWER);
    }
    private net.minecraft.world.phys.Vec3 frontCastPos() {
        // Head yaw in degrees becomes radians. The point is 0.4 blocks ahead at 55% of body
        // height, and yaw 0 faces +Z.
        float yaw = getYHeadRot() * (float) (Math.PI / 180.0);
        double ahead = 0.4;
        return new net.minecraft.world.phys.Vec3(
                getX() - Math.sin(yaw) * ahead,
                getY() + getBbHeight() * 0.55,
                getZ() + Math.cos(yaw) * ahead);
    }

	/* --- flight --- */
	private boolean flying = false;   // true while airborne

    /** Frames of the basic-attack animation on which hits land, per form. */
    public int[] basicAttackHitFrames() {
        String p = profile().id().getPath();
        if ("columbina".equals(p)) {
            // Moonbeam: each mark delayed by the measured impact lag.
            int[] f = new int[MOONBEAM_MARKS.length];
            // Every mark moves by the same lag: with a lag of 2 the hits land on frames 9, 17 and
            // 43.
            for (int i = 0; i < f.length; i++) f[i] = MOONBEAM_MARKS[i] + moonbeamImpactLag;
            return f;
        }
        if ("emilia".equals(p)) return new int[] { 6, 11, 18 };
        if ("puck".equals(p)) {
            // One hit per shard, 6 frames apart starting at frame 5.
            int n = puckShardCount();
            int[] f = new int[n];
            // Three shards give hits on frames 5, 11 and 17.
            for (int i = 0; i < n; i++) f[i] = 5 + i * 6;
            return f;
        }
        if ("ram".equals(p)) return new int[] { 20 };
        if ("rem".equals(p)) return new int[] { 10, 18, 30 };
        if (RaidenKit.isHer(this)) return RaidenKit.hitFrames(this);
        if (cartethyia() != null) return cartethyia().hitFrames();
        if (fightsWithSword()) return new int[] { nextSwingIsAlt() ? 5 : 4 };
        return new int[] { 5, 18, 40 };
    }
    /** Puck's shard count per basic attack: two plus the ability's extra shards. */
    private int puckShardCount() {
        // The cast to int truncates, so an extra shard count of 1.7 adds one shard.
        return 2 + (int) abilityParam("basic_attack", "shard_count");
    }
    /** Basic-attack hold in ticks, per form. */
    public int basicAttackComboTicks() {
        String p = profile().id().getPath();
        if ("columbina".equals(p)) return 69;
        if ("emilia".equals(p)) return 29;
        // This matches the hit frames: three shards put the last hit on frame 17, so the hold
        // lasts 5 + 12 + 6 = 23 ticks.
        if ("puck".equals(p)) return 5 + (puckShardCount() - 1) * 6 + 6; // through the last extra spawn + settle
        if ("ram".equals(p)) return 32;
        if ("rem".equals(p)) return 40;
        if (RaidenKit.isHer(this)) return RaidenKit.comboTicks(this);
        if (cartethyia() != null) return cartethyia().comboTicks();
        if (fightsWithSword()) return nextSwingIsAlt() ? 14 : 15;
        return 67;
    }
    /** Ticks until the next basic attack may start, per form. */
    public int basicAttackCadenceTicks() {
        String p = profile().id().getPath();
        if ("columbina".equals(p)) return 90;
        if ("emilia".equals(p)) return hasAnchoredSpirit() ? 62 : 72;
        if ("puck".equals(p)) { // cadence_reduction is given in seconds
            // Seconds are turned into ticks at 20 per second and truncated: 1.5 s cuts 30 ticks,
            // giving 90.
            int cut = (int) (abilityParam("basic_attack", "cadence_reduction") * 20.0);
            // The cadence never drops below 40 ticks, however large the reduction.
            return Math.max(40, 120 - cut);
        }
        if ("ram".equals(p)) return isOniActive() ? 55 : 110;
        // Without berserk the cadence is 50 ticks; a 0.3 bonus gives 35. The bonus is capped at
        // 0.6, so the cadence never falls below 20.
        if ("rem".equals(p)) return (int) Math.round(50.0 * (1.0 - berserkAttackSpeed())); // berserk speeds her up
        if (RaidenKit.isHer(this)) return RaidenKit.cadenceTicks(this);
        if (cartethyia() != null) return cartethyia().cadenceTicks();
        if (fightsWithSword()) return swordCadenceTicks();
        return 82;
    }

    /** Ticks of attack recoil left; the body is pushed along the recoil direction. */
    // Recoil after an attack: remaining ticks and horizontal direction.
    private int attackRecoilTicks = 0;
    private double attackRecoilDirX;
    private double attackRecoilDirZ;

    /** Edge detection for the Oni-style flourishes. */
    private boolean wasBerserk;
    private boolean wasBraced;
    private int interceptCooldown;
    private static final int RISE_TICKS = 34;
    private static final int FIGHT_OVER_TICKS = 200;
	/* --- death-defying --- */
	private boolean risenThisFight;   // whether the undying fall has been used this fight
	private int riseTicks;            // ticks left in the rise
    private int peaceTicks;
    private static final int DOWN_BLEED_TICKS = 600;
    private static final int DOWN_LAST_CALL = 200;
    private static final double RESCUE_RANGE = 4.0;
    private static final int RESCUE_CHANNEL_TICKS = 50;
    private static final float RESCUE_HEALTH_FRACTION = 0.3F;
    private static final int REVIVE_BOND = 12;

    public boolean isMeleeFighter() {
        // Spirits never count as melee fighters, whatever their role.
        if (isSpirit()) return false;
        CombatRole role = classification().role();
        return role == CombatRole.BRUISER || role == CombatRole.TANK || role == CombatRole.DUELIST
                || role == CombatRole.PALADIN || role == CombatRole.ASSASSIN;
    }

    public boolean hasMorningstar() {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(ModItems.RZ_REMWEAPON.get())) return true;
        }
        return false;
    }

    /** Rem only fights in melee while she carries her morningstar. */
    public boolean isArmedForMelee() {
        // Forms other than Rem are always armed for melee.
        return !"rem".equals(profile().id().getPath()) || hasMorningstar();
    }

    public boolean isBerserk() {
        // Berserk requires a positive berserk trait and a living entity.
        if (!(traitValue("berserk") <= 0.0) && isAlive()) {
            double threshold = berserkThreshold();
            // With the default threshold of 0.35 and 20 max health, berserk starts at 7 health or
            // less.
            return getHealth() <= getMaxHealth() * threshold;
        }
        return false;
    }

    public boolean isUnyielding() {
        return traitValue("unyielding") > 0.0 && isBerserk();
    }

    /** Health fraction at or below which berserk kicks in (0.35 when unset). */
    public double berserkThreshold() {
        double t = abilityParam("berserk", "threshold");
        // A zero or negative threshold counts as unset.
        return t > 0.0 ? t : 0.35;
    }

    public double berserkCrit() { return isBerserk() ? abilityParam("berserk", "crit_rate") : 0.0; }

    public double berserkArmor() { return isBerserk() ? abilityParam("berserk", "armor") : 0.0; }

    /** Berserk attack-speed bonus, capped at 0.6. */
    public double berserkAttackSpeed() {
        return isBerserk() ? Math.min(0.6, abilityParam("berserk", "attack_speed")) : 0.0;
    }

    public boolean isRising() { return riseTicks > 0; }

    /** Struck down instead of dying: held at minimal health while rising back up. */
    private void fall(DamageSource source) {
        // This allows only one fall per fight. The flag clears in tickRise after a stretch of
        // peace.
        risenThisFight = true;
        riseTicks = RISE_TICKS;
        // Health is held just above zero so the entity stays alive through the rise.
        setHealth(0.1F);
        getNavigation().stop();
        // Horizontal motion is cleared but vertical motion is kept, so a fall in the air still
        // reaches the ground.
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        setTarget(null);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.DAMAGE_INDICATOR, getX(), getY(0.9), getZ(), 25, 0.4, 0.3, 0.4, 0.1);
            sl.playSound(null, blockPosition(), SoundEvents.PLAYER_BIG_FALL, SoundSource.HOSTILE, 1.0F, 0.7F);
        }
        addMoodlet(Moodlet.ofMinutes(Emotion.ANGRY, 8, 3, "Struck down"));
    }

    private void tickRise(ServerLevel sl) {
        if (riseTicks > 0) {
            getNavigation().stop();
            // Particles spawn every fourth tick, which gives 8 bursts over the 34-tick rise.
            if (riseTicks % 4 == 0) {
                sl.sendParticles(ParticleTypes.CRIMSON_SPORE, getX(), getY(0.4), getZ(), 6, 0.35, 0.1, 0.35, 0.01);
            }
            // On the last rise tick health is restored to a third of max.
            if (--riseTicks == 0) {
                setHealth(getMaxHealth() * 0.33F);
                sl.sendParticles(ParticleTypes.CRIMSON_SPORE, getX(), getY(1.0), getZ(), 60, 0.5, 0.9, 0.5, 0.08);
                sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.9F, 0.8F);
                CombatBarks.bark(this, BanterTopic.COMBAT_LOW_HEALTH, 1.0F, null);
            }
            // Returning here keeps the peace counter from advancing during a rise.
            return;
        }
        if (!risenThisFight) return;
        // The rise is available again once the fight has been over long enough.
        boolean fighting = CombatState.fightingFoe(this) || getTarget() != null;
        // Any tick of fighting resets the count, so 200 unbroken calm ticks (10 s) are needed.
        peaceTicks = fighting ? 0 : peaceTicks + 1;
        if (peaceTicks >= FIGHT_OVER_TICKS) {
            risenThisFight = false;
            peaceTicks = 0;
        }
    }

    public void tickIntercept() {
        if (interceptCooldown > 0) interceptCooldown--;
    }

    public boolean canIntercept() {
        return traitValue("intercept") > 0.0 && interceptCooldown <= 0 && isAlive() && !isSleeping() && !isCasting();
    }

    public double interceptRange() {
        double r = abilityParam("intercept", "range");
        return r > 0.0 ? r : 6.0;
    }

    /** Leaps to the player and takes the hit in their place. */
    public void intercept(Player who, float amount) {
        if (level() instanceof ServerLevel sl) {
            // The cooldown is given in seconds and has a floor of 5 s, which is 100 ticks.
            interceptCooldown = (int) (Math.max(5.0, abilityParam("intercept", "cooldown_seconds")) * 20.0);
            Vec3 toward = who.position().subtract(position());
            // The teleport happens only when the player is more than one block away. The check
            // uses squared length.
            if (toward.lengthSqr() > 1.0) teleportTo(who.getX(), who.getY(), who.getZ());
            hurt(damageSources().generic(), amount);
            sl.sendParticles(ParticleTypes.CRIT, getX(), getY(1.0), getZ(), 25, 0.4, 0.5, 0.4, 0.2);
            sl.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.9F, 0.8F);
            CombatBarks.bark(this, BanterTopic.COMBAT_OWNER_DANGER, 1.0F, null);
        }
    }

    /** Ticks left while downed (0 = conscious). */
    private int downedTicks = 0;
    /** The body's yaw, frozen while downed. */
    private float downedBodyYaw = 0.0F;
    private boolean downedYawCaptured = false;
    /** Progress toward being raised, counts up while a rescuer holds close. */
    /** Held rescue progress and rescuer (-1/null when idle). */
    private int rescueTicks = -1;
    private UUID rescuerUUID = null;
    private static final float FALL_THAT_HURTS = 3.0F;
    private static final double FALL_PROBE = 24.0;
    private static final float WING_CATCH_FALL = 0.6F;
    private static final int WING_ARRIVE_TICKS = 10;
    private static final int WING_LIFT_AT = 18;
    private static final int WING_LIFT_TICKS = 12;
    private static final double WING_LIFT_SPEED = 0.25;
    private static final double WING_GLIDE_SPEED = -0.1;
    private static final int WING_GLIDE_MAX = 600;
    private static final int DODGE_WING_TICKS = 34;
    private static final int DODGE_WING_CUT = 29;
    private static final int DODGE_CLIP_TICKS = 55;
    private int wingCatchTicks = -1;
    private boolean wingsCarried = false;

    public double wingBeatSpeed() { return wingBeat; }

    // Eased flight values for the animation: wing-beat rate, turn rate and speed.
    private double wingBeat = 1.0;
    private float turnRate = 0.0F;
    private double flightSpeed = 0.0;
    private static final double SPEED_EASE = 0.15;
    private static final double WING_BEAT_EASE = 0.12;
    private static final float TURN_EASE = 0.2F;

    public double flightSpeed() { return flightSpeed; }

    public float flightTurnRate() { return turnRate; }

    private void tickFlightFeel() {
        double climb = getY() - yo;
        double dx = getX() - xo;
        double dz = getZ() - zo;
        double moved = Math.sqrt(dx * dx + dz * dz + climb * climb);
        // Each tick closes 15% of the gap to the measured speed.
        flightSpeed += (moved - flightSpeed) * SPEED_EASE;
        // Beat faster while climbing, slower while descending.
        double want = climb > 0.0 ? Math.min(2.4, 1.0 + climb * 7.0) : Math.max(0.38, 1.0 + climb * 4.0);
        if (!isFlying()) want = 1.0;
        wingBeat += (want - wingBeat) * WING_BEAT_EASE;
        // The difference wraps into -180..180, so crossing the ±180 seam does not spike the turn
        // rate.
        float turn = Mth.degreesDifference(yRotO, getYRot());
        turnRate += (turn - turnRate) * TURN_EASE;
    }

    private int eternalTidesTicks = 0;
    private boolean eternalTidesCrescendo = false;
    private int eternalTidesCollapse = -1;
    private static final int COLLAPSE_TICKS = 30;
    private int ultimateWings = 0;        // wings-out window after the ultimate
    private int skillWings = 0;
    public static final int SKILL_WINGS_TICKS = 30;

    public void openSkillWings() {
        // Skill wings never open over ultimate wings or during flight.
        if (ultimateWings <= 0 && !flying) skillWings = SKILL_WINGS_TICKS;
    }

    private int ultimateWingTick = 0;
    private int eternalTidesCastHold = 0;
    private int eternalTidesWave = -1;
    private static final int ETERNAL_TIDES_CAST_HOLD = 34;
    private static final int TIDE_DECAY = 40;

    public int getEternalTidesStacks() { return entityData.get(ETERNAL_TIDES_STACKS); }

    public boolean isEternalTidesActive() { return eternalTidesTicks > 0; }

    public boolean isSinging() { return entityData.get(ETERNAL_TIDES_SINGING); }

    /** Adds stacks, capped at 40. */
    public void addEternalTidesStacks(int amount) {
        entityData.set(ETERNAL_TIDES_STACKS, Math.min(40, getEternalTidesStacks() + amount));
    }

    public boolean isEternalTidesReady() {
        return hasAbility("nocturne") && skillCooldown <= 0 && eternalTidesTicks <= 0 && !isCasting();
    }

    public void castEternalTides() {
        if (level() instanceof ServerLevel sl && isEternalTidesReady()) {
            playActionAnim("skill");
            // The cast hold applies only when the song starts in flight.
            eternalTidesCastHold = flying ? ETERNAL_TIDES_CAST_HOLD : 0;
            // The song lasts 300 ticks (15 s).
            eternalTidesTicks = 300;
            entityData.set(ETERNAL_TIDES_SINGING, true);
            eternalTidesCrescendo = false;
            skillCooldown = EternalTides.cooldownFor(this);
            EternalTides.open(this, sl);
        }
    }

    private int tideIdle = 0;

    /** Out of the song and out of combat, stacks drain one every TIDE_DECAY ticks. */
    private void tickTideMeter() {
        if (!(level() instanceof ServerLevel)) return;
        int stacks = getEternalTidesStacks();
        if (stacks > 0 && !isEternalTidesActive() && !CombatState.fightingFoe(this)) {
            // One stack drains per 40 idle ticks, so a full 40 stacks take 1600 ticks to empty.
            if (++tideIdle >= TIDE_DECAY) {
                tideIdle = 0;
                entityData.set(ETERNAL_TIDES_STACKS, stacks - 1);
            }
            return;
        }
        // Activity resets the idle count, so draining restarts from zero afterwards.
        tideIdle = 0;
    }

    private void endEternalTides(ServerLevel sl) {
        // When no song is running this does nothing, so EternalTides.close runs at most once per
        // song.
        if (eternalTidesTicks <= 0) return;
        eternalTidesTicks = 0;
        entityData.set(ETERNAL_TIDES_SINGING, false);
        eternalTidesCollapse = -1;
        eternalTidesWave = -1;
        eternalTidesCastHold = 0;
        EternalTides.close(this, sl);
    }

    private void tickEternalTides() {
        // While downed the song is frozen: its timers do not count down.
        if (eternalTidesTicks > 0 && !isDowned() && level() instanceof ServerLevel sl) {
            // Shimmer twice as often during the crescendo.
            if (eternalTidesCrescendo ? eternalTidesTicks % 8 == 0 : eternalTidesTicks % 16 == 0) {
                EternalTides.shimmer(this, sl, true);
            }
            // A value of -1 means no collapse is pending. The collapse fires on the tick the
            // counter drops below zero, 31 ticks after it is set, and clears the stacks.
            if (eternalTidesCollapse >= 0 && --eternalTidesCollapse < 0) {
                EternalTides.burst(this, sl);
                EternalTides.interfere(this, sl);
                entityData.set(ETERNAL_TIDES_STACKS, 0);
            }
            // This is the song's seventh tick, since the first tick sees 300.
            if (eternalTidesTicks == 294) EternalTides.blow(this, sl);
            // A note plays at 280, 240 and so on down to 40, seven in all. Each note starts a wave
            // run.
            if (eternalTidesTicks % 40 == 0 && eternalTidesTicks != 300) {
                EternalTides.note(this, sl);
                eternalTidesWave = 0;
            }
            if (eternalTidesWave >= 0) {
                EternalTides.waves(this, sl, eternalTidesWave);
                // A wave run covers steps 0 to 7, which is shorter than the 40-tick note spacing,
                // so runs never overlap.
                if (++eternalTidesWave >= 8) eternalTidesWave = -1;
            }
            // Full stacks start the crescendo and schedule the collapse.
            if (!eternalTidesCrescendo && eternalTidesCollapse < 0 && getEternalTidesStacks() >= 40) {
                eternalTidesCrescendo = true;
                eternalTidesCollapse = COLLAPSE_TICKS;
            }
            // Natural end of the song. It mirrors endEternalTides for the synced flag and the
            // collapse.
            if (--eternalTidesTicks <= 0) {
                entityData.set(ETERNAL_TIDES_SINGING, false);
                eternalTidesCollapse = -1;
                EternalTides.close(this, sl);
            }
        }
    }

    // Eye phase: 0 veiled, 1 unveiling, 2 open, 3 veiling.
    public int getEyePhase() { return entityData.get(EYE_PHASE); }

    public boolean isUnveiled() {
        int phase = getEyePhase();
        // A client-side hook can show the eyes open from the very start of unveiling. By default
        // it never does.
        if (phase == EYES_OPENING && level().isClientSide() && UNVEIL_AT_ONCE.test(this)) return true;
        // Out of the 20-tick transition, the mask lifts 6 ticks into unveiling and returns 10
        // ticks into veiling.
        return phase == EYES_OPEN || phase == EYES_OPENING && eyeTicks >= MASK_LIFTS_AT || phase == EYES_CLOSING && eyeTicks < MASK_RETURNS_AT;
    }

    public static Predicate<CompanionEntity> UNVEIL_AT_ONCE = e -> false;
    private static final int EYE_TRANSITION = 20;
    private static final int MASK_LIFTS_AT = 6;
    private static final int MASK_RETURNS_AT = 10;
    private int eyeTicks = 0;
    private int eyesOpenFor = 0;
    private int blinkIn = 0;
    public static final int WINGS_STOW_TICKS = 32;
    private static final int WINGS_FLYIN_TICKS = 42;

    /** Opens the eyes (if veiled or veiling) and keeps them open for at least {@code ticks}. */
    public void revealEyes(int ticks) {
        // If the eyes are already unveiling or open, only the duration is extended. Interrupting a
        // veil restarts the unveil from tick 0.
        if (getEyePhase() == EYES_VEILED || getEyePhase() == EYES_CLOSING) {
            entityData.set(EYE_PHASE, EYES_OPENING);
            eyeTicks = 0;
        }
        // A shorter request never cuts an existing open time.
        eyesOpenFor = Math.max(eyesOpenFor, ticks);
    }

    public void veilEyes() {
        if (getEyePhase() == EYES_OPEN || getEyePhase() == EYES_OPENING) {
            entityData.set(EYE_PHASE, EYES_CLOSING);
            eyeTicks = 0;
            eyesOpenFor = 0;
        }
    }

    private void tickEyes() {
        // Phases advance only on the server; clients see them through the synced value.
        if (level().isClientSide()) return;
        eyeTicks++;
        switch (getEyePhase()) {
            case EYES_OPENING:
                if (eyeTicks >= EYE_TRANSITION) {
                    entityData.set(EYE_PHASE, EYES_OPEN);
                    eyeTicks = 0;
                    // A blink comes every 60 to 139 ticks.
                    blinkIn = 60 + getRandom().nextInt(80);
                }
                break;
            case EYES_OPEN:
                // Open time is counted only in phase 2. If nothing is left, the eyes start veiling
                // on the first open tick.
                if (--eyesOpenFor <= 0) {
                    entityData.set(EYE_PHASE, EYES_CLOSING);
                    eyeTicks = 0;
                    break;
                }
                if (--blinkIn <= 0) {
                    blinkIn = 60 + getRandom().nextInt(80);
                    playFaceAnim("expression_eyesopened_blink");
                }
                break;
            case EYES_CLOSING:
                if (eyeTicks >= EYE_TRANSITION) {
                    entityData.set(EYE_PHASE, EYES_VEILED);
                    eyeTicks = 0;
                }
                break;
            default:
                break;
        }
    }

    public void playFaceAnim(String action) {
        // Triggered on the server only, so the animation is started once rather than from both
        // sides.
        if (!level().isClientSide()) triggerAnim("face", action);
    }

    public int getWingPhase() { return entityData.get(WING_PHASE); }

    public boolean isGliding() {
        int phase = getWingPhase();
        // Phases 2 and 3 count as gliding. Phase 0 means no wings.
        return phase == WING_TAKEOFF || phase == WING_FLY;
    }

    public boolean hasWingsOut() { return getWingPhase() != WING_NONE; }

    private void setWingPhase(int phase) { entityData.set(WING_PHASE, phase); }

	// Counts down toward closing the wings; -1 when no withdraw is pending.
    /**
     * Stays -1 until a Columbina dodge schedules the wings to leave.
     */
    private int wingsLeaveIn = -1;
    private static final double SWIM_ACCEL = 0.022;
    private static final double SWIM_SPEED = 0.16;
    private static final double SWIM_CATCHUP_AT = 10.0;
    private static final double SWIM_CATCHUP = 1.5;
    private static final int SWIM_AIR_FLOOR = 60;
    private static final double DIVE_NEAR = 2.5;
    private static final double DIVE_RANGE = 24.0;
    private static final double SWIM_NEAR = 3.5;
    private static final float SWIM_TURN = 7.0F;
    private static final double SWIM_EASE = 3.0;

    /** Where to swim: toward (or away from, when kiting) the dive target, else to the owner's travel slot. */
    private Vec3 swimTarget() {
        LivingEntity foe = diveTarget();
        // An owner returned as dive target falls through to the travel-slot logic below.
        if (foe != null && foe != getOwner()) {
            double keep = combatKiteRange();
            // Inside the kite range the swim point is 2 blocks directly away from the foe.
            if (keep > 0.0 && distanceToSqr(foe) < keep * keep) {
                return position().add(position().subtract(foe.position()).normalize().scale(2.0));
            }
            // The swim point is 40% up the foe's height.
            return foe.position().add(0.0, foe.getBbHeight() * 0.4, 0.0);
        }
        LivingEntity owner = getOwner();
        // Following applies only while off the ground or while the owner is underwater.
        if (owner != null && owner.isAlive() && isFollowingOwner() && (!onGround() || owner.isUnderWater())) {
            double distance = distanceToSqr(owner);
            // These are squared distances: between 3.5 and 24 blocks.
            if (distance > 12.25 && distance < 576.0) {
                Vec3 slot = PartyFormation.travelSlot(this, owner);
                // The height is half the owner's height underwater, otherwise one fifth.
                return new Vec3(slot.x, owner.getY(owner.isUnderWater() ? 0.5 : 0.2), slot.z);
            }
        }
        return null;
    }

    public boolean wantsToDive() {
        if (!isInWater() || isDowned() || isSleeping() || isPassenger() || isSpirit() || walksOnWater()) return false;
        // Diving stops below 60 air so the companion can surface.
        if (getAirSupply() < SWIM_AIR_FLOOR) return false;
        return diveTarget() != null;
    }

    private LivingEntity diveTarget() {
        LivingEntity target = getTarget();
        // A target counts only while it is in water and within 24 blocks.
        if (target != null && target.isAlive() && target.isInWater() && distanceToSqr(target) < 576.0) return target;
        LivingEntity owner = getOwner();
        if (owner != null && owner.isAlive() && isFollowingOwner() && owner.isUnderWater()) {
            double distance = distanceToSqr(owner);
            // These are squared distances, between 2.5 and 24 blocks. Outside that band the result
            // is null rather than falling through.
            return distance > 6.25 && distance < 576.0 ? owner : null;
        }
        return null;
    }

	// <editor-fold desc="FIELDS">
	// </editor-fold>



	// <editor-fold desc="MOVEMENT (SWIM, FLIGHT LOOK, STUCK DETECTION, BODY CONTROL)">
	private void tickSwim() {
		// Runs only on the server. Riding, sleeping, downed, spirit and water-walking states all
		// leave swimming to default movement.
		if (level() instanceof ServerLevel
			&& isInWater() && !isPassenger() && !isSpirit()
			&& !isDowned() && !isSleeping() && !walksOnWater()) {
			// Air supply is counted in ticks. Below 60 she stops chasing the target and looks for
			// air instead.
			boolean breathless = getAirSupply() < SWIM_AIR_FLOOR;
			// Follow the swim target while there is air; when out of breath and
			// submerged, head straight up instead.
			Vec3 target = breathless ? null : swimTarget();
			Vec3 to;
			if (target != null) to = target.subtract(position());
			else if (breathless && isUnderWater()) to = new Vec3(0, 1, 0); // thrust for the surface
			else return; // nothing to swim toward

			double length = to.length();
			if (length < 0.6) return; // at the target - don't jitter on top of it

			// Steer directly: turn toward the target, then thrust along that facing.
			getNavigation().stop();

			// Minecraft yaw has 0 facing +Z, so the atan2 angle is shifted by 90 degrees. Pitch
			// comes out negative when the target is above.
			float wantYaw = (float) (Mth.atan2(to.z, to.x) * (180D / Math.PI)) - 90.0F;
			float wantPitch = (float) -(Mth.atan2(to.y,
				Math.sqrt(to.x * to.x + to.z * to.z)) * (180D / Math.PI));
			// Turning is limited to 7 degrees per tick on both axes, so the heading eases round
			// rather than snapping.
			float yaw = rotateTowards(getYRot(), wantYaw, SWIM_TURN);
			float pitch = rotateTowards(getXRot(), wantPitch, SWIM_TURN);
			setYRot(yaw);
			setXRot(pitch);
			yBodyRot = yaw;
			yHeadRot = yaw;

			// Each tick accelerate along the facing, ease off as the target
			// closes, and cap the top speed.
			Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
			// Thrust scales down linearly inside 3 blocks. At 1.5 blocks it is 0.011 per tick; at
			// 3 or more it is 0.022.
			double thrust = SWIM_ACCEL * (length < SWIM_EASE ? length / SWIM_EASE : 1.0);
			double cap = SWIM_SPEED;
			// A distant target gets faster thrust and a higher ceiling.
			if (length > SWIM_CATCHUP_AT) { thrust *= SWIM_CATCHUP; cap *= SWIM_CATCHUP; }
			Vec3 moved = getDeltaMovement().add(forward.scale(thrust));
			// The clamp is applied after adding thrust, so carried momentum cannot push past the
			// cap. Beyond 10 blocks the cap is 0.24 instead of 0.16.
			if (moved.length() > cap) moved = moved.normalize().scale(cap);
			setDeltaMovement(moved);
		}
	}

	private static float rotateTowards(float from, float to, float max) {
		// wrapDegrees takes the short way round. From 170 to -170 the difference is 20, which is
		// clamped to a 7-degree step, giving 177.
		return from + Mth.clamp(Mth.wrapDegrees(to - from), -max, max);
	}

	private PathNavigation groundNavigation;

	private MoveControl groundMoveControl;
	// Debounce so flight decisions don't thrash between air and ground.
	private int flightCheck = 0;
	private int flightCommit = 0;     // ticks the flight stays committed

	private static final double FLIGHT_SPEED_BONUS = 1.2;
	private static final ResourceLocation FLIGHT_SPEED_ID =
		ResourceLocation.fromNamespaceAndPath("wanderers", "columbina_flight_speed");
	private boolean orbiting = false;

	private static final double FLIGHT_STATION_HEIGHT = 3.0;

	private static final double FLIGHT_HOLD = 6.0;

	private static final int GROUND_STUCK_TICKS = 40;

	public void setOrbiting(boolean value) { this.orbiting = value; }

	private int groundStuckTicks = 0;

	private double groundStuckBest = Double.MAX_VALUE;

	private static final int FLIGHT_CHECK_INTERVAL = 20;
	private static final int FLIGHT_COMMIT_TICKS = 60;

	public boolean groundStuck() { return groundStuckTicks >= GROUND_STUCK_TICKS; }

	private void tickGroundProgress() {
		LivingEntity owner = getOwner();
		// Flying or having no owner resets the tracker, so a later stretch on the ground starts
		// fresh.
		if (flying || owner == null) { groundStuckTicks = 0; groundStuckBest = Double.MAX_VALUE; return; }
		double gap = distanceTo(owner);
		// Only a gain of more than half a block counts as progress. After 40 ticks without one,
		// groundStuck turns true.
		if (gap < groundStuckBest - 0.5) { groundStuckBest = gap; groundStuckTicks = 0; }
		else groundStuckTicks++;
	}

	private int flightLaunch = -1;
	private Vec3 flightTarget = Vec3.ZERO;
	private LookControl groundLookControl;
	private static final int COMBAT_AIR_MAX = 160;
	private static final int COMBAT_GROUND_TICKS = 100;

	// Height of the drop below, up to 24 blocks, stopping at blocks or water.
	private double dropBelow() {
		Vec3 from = position();
		HitResult hit = level().clip(new ClipContext(from, from.add(0, -FALL_PROBE, 0),
			ClipContext.Block.COLLIDER, ClipContext.Fluid.WATER, this));
		// A miss means no collider or water within 24 blocks, so the full probe length is
		// reported.
		if (hit.getType() == HitResult.Type.MISS) return FALL_PROBE;
		return from.y - hit.getLocation().y;
	}

	private boolean dodgingPast(int from) {
		int t0 = getDodgeAnimTick();
		// Integer.MIN_VALUE marks that no dodge has been played.
		if (t0 == Integer.MIN_VALUE) return false;
		int into = animClock() - t0;
		// The window runs from the given tick up to, but not including, tick 55 of the dodge.
		return into >= from && into < DODGE_CLIP_TICKS;
	}

	private boolean wingsStillOut() {
		int t0 = getDodgeAnimTick();
		return t0 != Integer.MIN_VALUE && animClock() - t0 < DODGE_WING_TICKS;
	}

	public boolean isLaunching() { return flightLaunch >= 0; }
	public Vec3 getFlightTarget() { return flightTarget; }
	public void setFlightTarget(Vec3 target) { this.flightTarget = target; }
	public boolean reachedFlightTarget() {
		// This compares squared distance, so being within 2 blocks counts as reached.
		return flightTarget.distanceToSqr(getX(), getY(), getZ()) < 4.0;
	}

	@Override
	protected BodyRotationControl createBodyControl() {
		return new BodyRotationControl(this) {
			@Override
			public void clientTick() {
				if (flying) {
					// While flying the body follows the yaw and the head is
					// clamped around it.
					yHeadRot = getYRot()
						+ Mth.clamp(Mth.degreesDifference(getYRot(), yHeadRot),
							-getMaxHeadYRot(), getMaxHeadYRot());
					yBodyRot = getYRot();
				} else {
					super.clientTick();
				}
			}
		};
	}

	public boolean isFlying() { return entityData.get(FLIGHT_MODE) != FLIGHT_NONE; }
	public int getFlightMode() { return entityData.get(FLIGHT_MODE); }
	public boolean isFlyingCombat() { return orbiting; }

	private void updateFlightMode() {
		int mode = FLIGHT_NONE;
		if (flying) {
			mode = FLIGHT_FLY;
		}
		// The value is written only when it changes, so the synced entry is not marked dirty every
		// tick.
		if (entityData.get(FLIGHT_MODE) != mode) entityData.set(FLIGHT_MODE, mode);
	}

	private void tickFlight() {
		if (level().isClientSide()) return;
		tickGroundProgress();
		updateFlightMode();

		if (flying) {
			setNoGravity(true);
		}
		if (flightCommit > 0) flightCommit--;

		// Flying too long against a ground-bound foe: land and rest a while.
		LivingEntity airFoe = getTarget();
		if (flying && airFoe != null && airFoe.isAlive()
				&& !WingedFlight.trulyAerial(airFoe)) {
			combatAirTicks++;
			if (combatAirTicks > COMBAT_AIR_MAX) {
				combatAirTicks = 0;
				endFlight();
				// This is assigned after endFlight because endFlight sets its own shorter rest of
				// 40 ticks, which would otherwise win.
				flightRest = COMBAT_GROUND_TICKS;
				return;
			}
		} else if (!flying) combatAirTicks = 0;
		// Hold position while a cast is still playing out.
		if (eternalTidesCastHold > 0) {
			eternalTidesCastHold--;
			setFlightTarget(position()); // hold station, don't glide off mid-cast
			return;
		}
		// While escaping, the escape logic owns movement.
		tickEscape();
		if (isEscaping()) return;
		// Outside a launch or orbit, hold a point above the owner while following.
		if (flying && flightLaunch < 0 && !isFlyingCombat()) {
			if (!isFollowingOwner()) {
				// Not following the owner: land.
				endFlight();
				return;
			} else {
				LivingEntity owner = getOwner();
				if (owner != null) {
					// Close to the owner with no reason to stay airborne: land.
					if (distanceToSqr(owner) <= 36.0 && !WingedFlight.shouldFly(this)) {
						endFlight();
						return;
					} else {
					// Flying but not closing the gap to the owner: count it and
					// give up on flight once it lasts too long.
					double gap = distanceTo(owner);
					// Within 8 blocks counts as keeping up and resets the counter, whatever the
					// trend.
					if (gap <= 8.0) { airStuckBest = gap; airStuckTicks = 0; }
					else if (gap < airStuckBest - 0.5) { airStuckBest = gap; airStuckTicks = 0; }
					else if (++airStuckTicks > AIR_STUCK_TICKS) {
						// Land and walk; teleport to the owner if there is no ground path.
						airStuckTicks = 0;
						airStuckBest = Double.MAX_VALUE;
						endFlight();
						// endFlight has already restored the ground navigation, so this asks for a
						// walking path.
						if (getNavigation().createPath(owner, 0) == null) {
							teleportToOwnerSpot(owner);
						}
						return;
					}
					setFlightTarget(new Vec3(owner.getX(), owner.getY() + FLIGHT_STATION_HEIGHT, owner.getZ()));
					}
				}
			}
		}

		// Take-off and landing are only re-evaluated every FLIGHT_CHECK_INTERVAL ticks.
		if (--flightCheck > 0) return;
		flightCheck = FLIGHT_CHECK_INTERVAL;

		// The rest is spent 20 ticks per check. The default 40 skips two checks and the combat
		// rest of 100 skips five.
		if (flightRest > 0) { flightRest -= FLIGHT_CHECK_INTERVAL; return; }

		// flightCommit blocks landing here for 60 ticks after take-off, even when flight is no
		// longer wanted.
		boolean wants = WingedFlight.shouldFly(this);
		if (wants && !flying) beginFlight();
		else if (!wants && flying && flightCommit <= 0) endFlight();
	}

	private void beginFlight() {
		// The ground controllers are stashed so endFlight can put them back. This must happen
		// before any of them is replaced.
		groundNavigation = navigation;
		groundMoveControl = moveControl;
		groundLookControl = lookControl;
		lookControl = new FlightLookControl(this);

		installFlightControl();

		// 3D navigation for flight; doors are passed but not opened.
		FlyingPathNavigation nav = new FlyingPathNavigation(this, level());
		nav.setCanOpenDoors(false);
		nav.setCanFloat(true);
		nav.setCanPassDoors(true);
		navigation = nav;
		flightTarget = position();
		setXRot(0.0F);
		setNoGravity(true);

		flying = true; // synced via tickFlight's updateFlightMode call
		flightCommit = FLIGHT_COMMIT_TICKS;

		wingCatchTicks = -1;
		wingsCarried = false;
		wingsLeaveIn = -1;
		if (onGround()) {
			// Starting at 10 skips the first ten launch ticks when the wings are already out.
			flightLaunch = hasWingsOut() ? WING_ARRIVE_TICKS : 0;
			setWingPhase(hasWingsOut() ? WING_TAKEOFF : WING_ARRIVE);
		} else {
			// Already airborne: no launch.
			flightLaunch = -1;
			setWingPhase(hasWingsOut() ? WING_FLY : WING_TAKEOFF);
		}
	}

	private void tickLaunch() {
		if (flightLaunch < 0) return;
		getNavigation().stop();
		if (flightLaunch == WING_ARRIVE_TICKS) setWingPhase(WING_TAKEOFF);
		Vec3 v = getDeltaMovement();
		// Launch timeline: through tick 17 she hovers with horizontal speed damped, ticks 18 to 29
		// rise at 0.25 per tick, and at 30 the launch ends.
		if (flightLaunch < WING_LIFT_AT) {
			setDeltaMovement(v.x * 0.6, 0.0, v.z * 0.6);
		} else if (flightLaunch < 30) {
			setDeltaMovement(v.x * 0.8, WING_LIFT_SPEED, v.z * 0.8);
		} else {
			flightLaunch = -1;
			setWingPhase(WING_FLY); // launch done: wings held open
			return;
		}
		hasImpulse = true;
		flightLaunch++;
	}

	private void installFlightControl() {
		moveControl = new WingedMoveControl(this);
		getNavigation().stop();
	}

	private int combatAirTicks = 0;

	private static final int FLIGHT_REST_TICKS = 40;
	private int flightRest = 0;
	private static final int AIR_STUCK_TICKS = 100; // ~5s of flying no-progress
	private int airStuckTicks = 0;
	private double airStuckBest = Double.MAX_VALUE;

	private void teleportToOwnerSpot(LivingEntity owner) {
		Vec3 at = owner.position();
		teleportTo(at.x, at.y, at.z);
		getNavigation().stop();
	}

	private void endFlight() {
		// Controllers are restored only if beginFlight saved them, so calling this while grounded
		// leaves them alone.
		if (groundNavigation != null) {
			navigation = groundNavigation;
			moveControl = groundMoveControl;
			groundNavigation = null;
			groundMoveControl = null;
		}
		if (groundLookControl != null) { lookControl = groundLookControl; groundLookControl = null; }
		setXRot(0.0F);
		flightRest = FLIGHT_REST_TICKS;

		orbiting = false;
		setNoGravity(false);
		flying = false; // updateFlightMode syncs mode 0 at next tickFlight
		flightLaunch = -1; // a landing mid-launch must not leave her pointing skyward
		navigation.stop();
		// This pins the move target to where she stands, so the restored control does not head for
		// a stale point.
		getMoveControl().setWantedPosition(getX(), getY(), getZ(), 1.0);
		wingsCarried = true;
		setWingPhase(WING_FLY); // descent: wings open and held
	}

	private void stowWings() {
		setWingPhase(WING_LEAVE);
		// tickWingCatch counts this down and closes the wings once it drops below zero, on the
		// 33rd call.
		wingsLeaveIn = WINGS_STOW_TICKS;
	}

	private void tickWingCatch() {
		if (level().isClientSide()) return;
		// The decrement comes before the test, so a value of 0 fires on this tick.
		if (wingsLeaveIn >= 0 && --wingsLeaveIn < 0) setWingPhase(WING_NONE);

		// The ultimate's wing formation owns the wings while it runs on the
		// ground; in the air only the launch is ticked.
		if (ultimateWings > 0) {
			ultimateWings--;
			if (flying) { tickLaunch(); return; } // airborne: formation paused, not abandoned
			// Post-increment means since is 0 on the first ground tick of the formation.
			int since = ultimateWingTick++;
			ServerLevel wingServer = level() instanceof ServerLevel sl ? sl : null;
			// Ticks 0 to 19 gather, tick 20 forms the wings as phase 6, and from tick 41 the
			// dissolve runs with its own count starting at 0.
			if (since < MoonlitMelancholy.WINGS_FORM_AT) {
				if (wingServer != null) MoonlitMelancholy.gather(this, wingServer, since);
			} else if (getWingPhase() != WING_HELD) {
				wingsLeaveIn = -1; // the formation must not be withdrawn by a pending stow
				setWingPhase(WING_HELD);
				if (wingServer != null) MoonlitMelancholy.formed(this, wingServer);
			} else if (since >= MoonlitMelancholy.WINGS_FADE_AT && wingServer != null) {
				MoonlitMelancholy.dissolve(this, wingServer, since - MoonlitMelancholy.WINGS_FADE_AT);
			}
			if (ultimateWings == 0 && getWingPhase() == WING_HELD) {
				setWingPhase(WING_NONE); // wings withdraw on release
				wingsLeaveIn = -1;
			}
			return;
		}
		// Skill wings: a 30-tick wings-out beat on the ground, stowed at the
		// end if she has landed.
		if (skillWings > 0 && !flying) {
			// This assumes skillWings starts at 30, so since counts 0 to 29.
			int since = 30 - skillWings;
			skillWings--;
			if (since == 0) {
				wingsLeaveIn = -1;
				setWingPhase(hasWingsOut() ? WING_FLY : WING_ARRIVE);
			} else if (since == WING_ARRIVE_TICKS && getWingPhase() == WING_ARRIVE) setWingPhase(WING_FLY);
			// The wings are stowed only on the ground; if she is still airborne they stay as they
			// are.
			if (skillWings == 0 && onGround()) stowWings();
			return;
		}
		if (flying) { tickLaunch(); return; }

		boolean able = traitValue("no_fall_damage") > 0;
		boolean grounded = onGround() || isInWater() || isDowned() || isPassenger();
		if (!able) {
			// Without the trait there is no wing catch: fold any open wings.
			if (hasWingsOut() && wingsLeaveIn < 0) stowWings();
			wingCatchTicks = -1;
			wingsCarried = false;
			return;
		}

		// A dodge at least 29 ticks old, while airborne over a drop of more than 3 blocks, becomes
		// a catch that starts at the arc phase.
		if (wingCatchTicks < 0 && !grounded && dodgingPast(DODGE_WING_CUT)
			&& getWingPhase() != WING_TAKEOFF && getWingPhase() != WING_FLY && dropBelow() > FALL_THAT_HURTS) {
			wingsCarried = false;
			wingsLeaveIn = -1;
			wingCatchTicks = WING_ARRIVE_TICKS;
			setWingPhase(WING_TAKEOFF);
		}

		if (wingCatchTicks < 0) {
			if (wingsCarried) {
				if (grounded) { wingsCarried = false; stowWings(); }
			} else if (!grounded && wingsStillOut() && getWingPhase() == WING_NONE) {
				wingsCarried = true;
				setWingPhase(WING_FLY); // spread the dodge's wings; release on landing
			}
		}

		if (wingCatchTicks < 0) {
			if (grounded) return;
			// Rising or barely falling never triggers a catch.
			if (fallDistance < WING_CATCH_FALL || getDeltaMovement().y >= 0) return;
			// The fall so far plus the drop still ahead must exceed 3 blocks. For example, 1 block
			// fallen over a 2-block drop does not catch.
			if (fallDistance + dropBelow() <= FALL_THAT_HURTS) return;
			wingsCarried = false;
			wingsLeaveIn = -1; // the falling branch owns the wings now
			if (hasWingsOut()) {
				wingCatchTicks = WING_ARRIVE_TICKS;
				setWingPhase(WING_TAKEOFF); // wings already out: arc the catch, don't flare
			} else {
				// With the wings closed the catch starts at 0, so ticks 0 to 9 play the flare
				// before the arc.
				wingCatchTicks = 0;
				setWingPhase(WING_ARRIVE);
			}
		}

		// Landed or caught for too long: end the catch and stow the wings.
		if (grounded || wingCatchTicks > WING_GLIDE_MAX) { wingCatchTicks = -1; stowWings(); return; }

		if (wingCatchTicks == WING_ARRIVE_TICKS) setWingPhase(WING_TAKEOFF);
		else if (wingCatchTicks == 52) setWingPhase(WING_FLY);

		Vec3 v = getDeltaMovement();
		// Once a stow or a post-flight rest is pending, the catch only glides down at 0.1 per
		// tick.
		boolean landing = wingsLeaveIn >= 0 || flightRest > 0;
		// Catch timeline: below tick 18 the fall speed halves each tick, ticks 18 to 29 lift at
		// 0.25, then a steady -0.1 glide follows.
		double y;
		if (landing) y = WING_GLIDE_SPEED;
		else if (wingCatchTicks < WING_LIFT_AT) y = v.y * 0.5;
		else if (wingCatchTicks < 30) y = WING_LIFT_SPEED;
		else y = WING_GLIDE_SPEED;
		setDeltaMovement(v.x, y, v.z);
		// Clearing fallDistance every tick keeps fall damage from building up while the catch
		// runs.
		fallDistance = 0;
		hasImpulse = true;
		wingCatchTicks++;
	}
	// </editor-fold>


	// <editor-fold desc="DOWNED + HEAL SUPPRESSION">
	public boolean isDowned() { return entityData.get(DOWNED); }

	@Override
	public void heal(float amount) { if (!isDowned()) super.heal(amount); }
	// </editor-fold>

	// <editor-fold desc="AUTHORITY">
	private static final Set<String> SITTERS = Set.of("columbina", "rose_quartz");

	private BlockPos sitTargetBlock;

	private static final double AUTHORITY_RANGE = 16.0;
	private static final int AUTHORITY_WINDUP = 12;
	private static final int AUTHORITY_OUT_TICKS = 12;
	private int authorityWindup;
	private static final int AUTHORITY_COOLDOWN_DEFAULT = 20 * 120; // 2 min
	// Length of the ultimate clip in ticks.
	public static final int ULTIMATE_CLIP_TICKS = 55;
	private int authorityDuration;
	private long authorityUntil;

	private static final double AUTHORITY_TOPUP_RANGE = 15.0;
	private static final float AUTHORITY_RESCUE_HEALTH = 0.3F;

	public boolean canSit() { return SITTERS.contains(profile().id().getPath()); }
	public BlockPos getSitTargetBlock() { return sitTargetBlock; }
	/**
	 * immutable() stops a mutable position passed in from changing the stored seat later.
	 */
	public void setSitTargetBlock(BlockPos seat) { this.sitTargetBlock = seat == null ? null : seat.immutable(); }
	public int authorityCooldownTicks() { return entityData.get(AUTHORITY_COOLDOWN); }
	public boolean isAuthorityBusy() { return authorityWindup > 0 || isAuthorityActive(); }

	public int authorityTicks() { return entityData.get(AUTHORITY); }

	public boolean isUltimateWithin(int ticks) {
		int since = animClock() - getUltimateAnimTick();
		// A negative since means the stored tick lies ahead of the clock, and it is not counted.
		return since >= 0 && since < ticks;
	}
	// True while the ultimate clip is still playing.
	public boolean isUltimateClipPlaying() {
		int since = animClock() - getUltimateAnimTick();
		return since >= 0 && since < ULTIMATE_CLIP_TICKS;
	}

	public boolean isAuthorityActive() { return authorityTicks() > 0; }

	public boolean beginAuthority(ServerLevel server) {
		// Each refusal returns before any state changes, so a refused call has no side effects.
		if (!hasAuthority() || isDowned() || isCasting() || authorityCooldown > 0) return false;
		int duration = (int) abilityParam("authority", "duration_ticks");
		int most = (int) abilityParam("authority", "max_converted");
		double ceiling = abilityParam("authority", "max_target_health");
		// Zero or negative parameters refuse the authority instead of running it with nothing to
		// do.
		if (duration <= 0 || most <= 0 || ceiling <= 0) return false;
		// Switch to the profile's first form for the authority.
		List<String> bodies = CompanionRegistry.formsOf(ResourceLocation.parse(getProfileId()));
		if (!bodies.isEmpty()) setForm(bodies.get(0));
		authorityWindup = AUTHORITY_WINDUP;
		authorityDuration = duration;
		playActionAnim("authority_in");
		setTarget(null);
		getNavigation().stop();
		return true;
	}

	// Centre of the authority: the owner when nearby in the same level,
	// otherwise herself.
	private Vec3 centreOfTheRoom() {
		LivingEntity owner = getOwner();
		// 256 is 16 squared, matching AUTHORITY_RANGE.
		return owner != null && owner.level() == level() && owner.distanceToSqr(this) <= 256.0
			? owner.position() : position();
	}

	// Converts nearby hostile mobs within the health ceiling, nearest first,
	// until the conversion limit is reached. Returns how many she now holds.
	private int speakToTheRoom(ServerLevel server,
							   double radius, Vec3 centre) {
		int most = (int) abilityParam("authority", "max_converted");
		double ceiling = abilityParam("authority", "max_target_health");
		int held = RoseAuthority.heldBy(this);
		// Mobs already held count toward the limit, so a repeated call only fills the remaining
		// slots.
		if (held >= most) return held;
		// Without an owner, null is passed as the party.
		UUID party = getOwner() != null ? getOwner().getUUID() : null;
		// The search volume is a cube of side 2 * radius around the centre, not a sphere.
		AABB room = new AABB(centre.x - radius, centre.y - radius, centre.z - radius,
			centre.x + radius, centre.y + radius, centre.z + radius);
		List<Mob> around = server.getEntitiesOfClass(Mob.class, room,
			m -> m.isAlive() && !(m instanceof CompanionEntity)
				&& m.getMaxHealth() <= ceiling
				&& !RoseAuthority.isListening(m)
				&& Threat.isFoeOf(this, m));
		// Nearest first.
		around.sort(Comparator.comparingDouble(m -> m.position().distanceToSqr(centre)));
		for (Mob mob : around) {
			if (held >= most) break;
			RoseAuthority.convert(mob, this, party, authorityUntil);
			held++;
		}
		return held;
	}

	private void takeAuthority(ServerLevel server) {
		int duration = authorityDuration;
		// The synced counter runs AUTHORITY_OUT_TICKS past the duration, so a duration of 200
		// keeps the authority active for 212 ticks.
		entityData.set(AUTHORITY, duration + AUTHORITY_OUT_TICKS);
		authorityUntil = server.getGameTime() + duration;
		// authorityUntil must be set before converting, because every convert call is passed it.
		int spoken = speakToTheRoom(server, AUTHORITY_RANGE, centreOfTheRoom());
		mendTheParty(server, duration);
		server.sendParticles(ParticleTypes.HEART, getX(), getY() + 1.2, getZ(), 24, 1.2, 0.8, 1.2, 0.02);
		// Different line when nothing was converted.
		speak(spoken == 0 ? "...Nothing here is small enough to listen."
			: "Enough. You don't have to do this \u2014 not today, not for me.");
	}
	// </editor-fold>

    // ---- Downed state ----

    // ===== SERVER: El Fura — the Sealed sphere ("gather -> sealed -> burst") =====
    /** El Fura countdown. */
    /** Ticks since El Fura was cast; -1 idle. Phases: [0..5] gather, (5..14) the Sealed (the sphere pulses),
     *  14 the burst, ends after 23. */
    /** El Fura phase tick (-1 = idle). */
    private int elFuraTick = -1;      // >=0 = El-Fura in progress
    /** Shatter countdown. */
    /** Ticks since the Shattering Blow was cast; -1 idle. */
    /** Shattering Blow phase tick (-1 = idle). */
    private int shatterTick = -1;      // >=0 = shatter in progress
    
    /** Ticks since El Huma was cast; -1 idle. */
    /** El Huma phase tick (-1 = idle). */
    /** Elven Blessings countdown. */
    private int elHumaTick = -1;
    /** While positive the companion counts as talking. */
    private int speechTicks;
    /** Ticks left on the dodge's forward drive (0 = idle). */
    /** Ticks and speed of the drive that follows a dodge strike. */
    /** Dodge-Drive timers. */
    private int dodgeDriveTicks = 0;
    /** Delay before the dodge drive fires. */
    private int dodgeDriveDelay = 0;

    /** Regeneration for this companion, the owner within 16 blocks and the owner's other
     * companions within 16 blocks. */
    private void mendTheParty(ServerLevel server, int duration) {
        // one below the configured amplifier, never negative
        int amplifier = Math.max(0, (int) abilityParam("authority", "regen_amplifier") - 1);
        LivingEntity owner = getOwner();
        java.util.List<LivingEntity> allies = new java.util.ArrayList<>();
        allies.add(this);
        // The owner is checked against a 16-block sphere by squared distance. Mates are found by
        // an inflated box, so corner mates can be farther. Without an owner, no mates are added.
        if (owner != null && owner.distanceToSqr(this) <= 16.0 * 16.0) allies.add(owner);
        // other companions of the same owner count too
        for (CompanionEntity mate : server.getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(16.0),
                c -> c != this && c.isAlive() && owner != null
                        && owner.equals(c.getOwner()))) {
            allies.add(mate);
        }
        for (LivingEntity ally : allies) {
            ally.addEffect(new MobEffectInstance(MobEffects.REGENERATION, duration,
                    amplifier, false, true));
        }
    }

    /** Counts down the cooldown, the windup and the active authority window. */
    private void tickAuthority(ServerLevel server) {
        maybeSpeakUnasked(server);
        if (authorityCooldown > 0) {
            authorityCooldown--;
            // The cooldown is synced once a second and again on reaching zero, so the client only
            // sees whole-second steps.
            if (authorityCooldown % 20 == 0 || authorityCooldown == 0) {
                entityData.set(AUTHORITY_COOLDOWN, authorityCooldown);
            }
        }
        if (authorityWindup > 0) {
            // The target stays cleared for the whole windup. The return keeps the active-window
            // logic from running on the tick authority is taken.
            setTarget(null);
            if (--authorityWindup == 0) takeAuthority(server);
            return;
        }
        int left = authorityTicks();
        if (left <= 0) return;
        setTarget(null);
        // speaks to the room every second until the last 12 ticks
        if (left > 12 && tickCount % 20 == 0) {
            speakToTheRoom(server, 15.0, centreOfTheRoom());
        }
        if (left > 12 && tickCount % 10 == 0) {
            server.sendParticles(ParticleTypes.FALLING_DRIPSTONE_WATER,
                    getX(), getY() + 1.6, getZ(), 2, 0.5, 0.3, 0.5, 0.0);
        }
        // release shortly before the window ends
        if (left == 13) {
            RoseAuthority.releaseAll(this, server);
            playActionAnim("authority_out");
        }
        // AUTHORITY holds the ticks remaining in the active window and is decremented once per
        // tick.
        entityData.set(AUTHORITY, left - 1);
        if (left - 1 <= 0) endAuthority(server);
    }

    private void endAuthority(ServerLevel server) {
        entityData.set(AUTHORITY, 0);
        authorityWindup = 0;
        double param = abilityParam("authority", "cooldown_ticks");
        // A missing or non-positive parameter falls back to 2400 ticks, two minutes at 20 ticks
        // per second.
        authorityCooldown = param > 0 ? (int) param : AUTHORITY_COOLDOWN_DEFAULT;
        entityData.set(AUTHORITY_COOLDOWN, authorityCooldown);
        RoseAuthority.releaseAll(this, server);
        // drop the alternate form unless the policy wants to keep it
        if (!policyWantsAltForm(false)) setForm("");
    }

    public boolean isTalking() { return speechTicks > 0; }

    /** A sitting companion with no AI inside a Harley room. */
    public boolean isBoundCaptive() {
        return isSitting() && isNoAi()
                && HarleyRoom.isRoom(level());
    }

    public boolean isSitting() {
        return entityData.get(SITTING);
    }

    public void setSitting(boolean sitting) {
        // Only a real change is written, so nothing is resent to clients when the value is
        // unchanged.
        if (entityData.get(SITTING) != sitting) entityData.set(SITTING, sitting);
    }

    // ---- Condition ----

    /** Recruited non-spirit companions go downed instead of dying. */
    private boolean canBeDowned() {
        return isRecruited() && !isSpirit();
    }

    private void enterDowned(DamageSource source) {
        BattleIqEvents.onDowned(this, source);
        // 600 ticks is the 30 seconds the leader is told about below.
        downedTicks = DOWN_BLEED_TICKS;
        rescueTicks = -1;
        rescuerUUID = null;
        entityData.set(DOWNED, true);
        // Health is held at 1 so the companion stays alive while downed.
        setHealth(1.0F);
        getNavigation().stop();
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        setTarget(null);
        setSprinting(false);
        clearActionStates();
        // Particles, sound, ending the tides and the aggro handoff only happen on the server.
        if (level() instanceof ServerLevel server) {
            endEternalTides(server);
            redirectAggro(server);
            server.sendParticles(ParticleTypes.DAMAGE_INDICATOR, getX(), getY(0.6), getZ(), 30, 0.4, 0.2, 0.4, 0.05);
            server.playSound(null, blockPosition(), SoundEvents.PLAYER_BIG_FALL, SoundSource.NEUTRAL, 1.0F, 0.7F);
        }
        // fall back to the plain sound and a bark when no voiced line plays
        if (CompanionSounds.speakLine(this, "low_hp") == null) {
            CompanionSounds.speak(this, "low_hp");
            CombatBarks.bark(this, BanterTopic.COMBAT_LOW_HEALTH, 1.0F, null);
        }
        tellLeader(ChatFormatting.RED,
                CompanionNames.familiar(ResourceLocation.parse(getProfileId())) + " is down \u2014 30 seconds to reach "
                + Gender.of(ResourceLocation.parse(getProfileId())).object + ".");
        LunarVigil.onDowned(this);
    }

    public boolean canUsePortal(boolean allowPassengers) {
        // Companions never use portals themselves. Changing dimension happens only through
        // updateStrandedFromLeader.
        return false;
    }

    /** Pulls a following companion into the leader's dimension when they are apart. */
    private void updateStrandedFromLeader(ServerLevel server) {
        if (!isFollowingOwner()) return;
        UUID leaderId = getOwnerUUID();
        if (leaderId == null || server.getServer() == null) return;
        ServerPlayer leader = server.getServer().getPlayerList().getPlayer(leaderId);
        // A different level means a different dimension. The pull uses a random angle from 0 to
        // 2π. As in the travel listeners, nobody is pulled into the Dream or out of it.
        if (leader != null && leader.level() != server && leader.level() instanceof ServerLevel destination
                && !com.lanvetix.wanderers.world.DreamGate.DREAM.equals(destination.dimension())
                && !com.lanvetix.wanderers.world.DreamGate.DREAM.equals(server.dimension())) {
            // Riding is stopped before the cross-dimension pull.
            if (isPassenger()) stopRiding();
            CompanionTravelEvents.pull(this, destination, leader,
                    getRandom().nextDouble() * 3.141592653589793 * 2.0);
        }
    }

    /** True if fighting a foe other than {@code ignore}, or hurt by someone neither {@code ignore}
     * nor owned by it. */
    private boolean fightingAnyoneBut(Entity ignore) {
        LivingEntity target = getTarget();
        if (target != null && target.isAlive() && target != ignore
                && Threat.isFoeOf(this, target)) return true;
        LivingEntity hurtBy = getLastHurtByMob();
        // Damage from the ignored entity, or from anything it owns, does not count as fighting.
        return hurtBy != null && hurtBy != ignore && !isOwnedBy(hurtBy, ignore);
    }

    private static boolean isOwnedBy(Entity tamable, Entity owner) {
        // A null owner never owns anything.
        return owner != null && tamable instanceof OwnableEntity ot
                && owner.getUUID().equals(ot.getOwnerUUID());
    }

    /** To the leader's chat. */
    public void tellLeader(ChatFormatting color, String text) {
        Player leader =
                getOwner() instanceof Player p ? p : null;
        if (leader == null) return;
        leader.displayClientMessage(Component.literal(text).withStyle(color), false);
    }

    /** A downing cancels every pending action. */
    private void clearActionStates() {
        // Every pending countdown goes back to its idle value: -1, or 0 for the plain timers.
        pendingKurageSpawn = -1; pendingSpiritBeam = -1; pendingUltimateBurst = -1;
        elFuraTick = -1; elHumaTick = -1; shatterTick = -1; shardStormTick = -1;
        ultimateIntangibleTicks = 0; dodgeDriveTicks = 0; dodgeDriveDelay = 0;
    }

    /** Mobs targeting this companion switch to the nearest living ally: the owner or another
     * standing companion of the same owner. */
    private void redirectAggro(ServerLevel server) {
        List<LivingEntity> allies = new ArrayList<>();
        LivingEntity owner = getOwner();
        if (owner != null && owner.isAlive()) allies.add(owner);
        for (CompanionEntity mate : server.getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(20.0),
                c -> c != this && c.isAlive() && !c.isDowned() && c.isRecruited() && owner != null
                        && owner.equals(c.getOwner()))) {
            allies.add(mate);
        }
        for (Mob mob : server.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(24.0))) {
            // The revenge memory pointing at this companion is cleared even for mobs targeting
            // someone else.
            if (mob.getLastHurtByMob() == this) mob.setLastHurtByMob(null);
            if (mob.getTarget() != this) continue;
            LivingEntity next = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity ally : allies) {
                double d = mob.distanceToSqr(ally);
                if (d < best) {
                    best = d;
                    next = ally;
                }
            }
            // With no allies, next stays null and the mob drops its target.
            mob.setTarget(next);
        }
    }

    /** Downed tick: hold still, advance a rescue in progress, bleed out when time runs out. */
    private void tickDowned(ServerLevel server) {
        getNavigation().stop();
        setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
        setTarget(null);
        // Repeated every 10 ticks because mobs can pick the downed companion up as a target again.
        if (tickCount % 10 == 0) redirectAggro(server);
        if (tickCount % 6 == 0) {
            server.sendParticles(ParticleTypes.SOUL, getX(), getY(0.4), getZ(), 2, 0.25, 0.2, 0.25, 0.01);
        }
        if (rescueTicks >= 0) {
            LivingEntity rescuer = rescuerUUID != null && server.getEntity(rescuerUUID) instanceof LivingEntity le
                    ? le : null;
            // 16.0 is the squared 4-block rescueRange().
            boolean present = rescuer != null && rescuer.isAlive() && rescuer.distanceToSqr(this) <= 16.0
                    && ableToRaise(rescuer);
            // A rescuer that can't be found (unloaded or not living) cancels the rescue. One who
            // is only out of range or unable pauses it, and the progress is kept.
            if (rescuer == null) {
                rescueTicks = -1;
                rescuerUUID = null;
            } else if (!present) {
                if (rescuer instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.literal("Get closer to raise "
                            + CompanionNames.familiar(ResourceLocation.parse(getProfileId())) + ".")
                            .withStyle(ChatFormatting.GRAY), true);
                }
            } else {
                if (tickCount % 4 == 0) {
                    server.sendParticles(ParticleTypes.HEART, getX(), getY(1.0), getZ(), 1, 0.3, 0.3, 0.3, 0.0);
                }
                // Progress is read before the increment. For example, rescueTicks 25 shows 50%,
                // and the last message shown is 98% because the raise completes at 50 ticks (2.5
                // seconds).
                int pct = Math.min(100, (int) (100.0F * rescueTicks / RESCUE_CHANNEL_TICKS));
                if (rescuer instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.literal("Raising "
                            + CompanionNames.familiar(ResourceLocation.parse(getProfileId())) + "\u2026 " + pct + "%")
                            .withStyle(ChatFormatting.AQUA), true);
                }
                // The return skips the bleed-out countdown on the tick the companion gets up.
                if (++rescueTicks >= RESCUE_CHANNEL_TICKS) {
                    recoverFromDowned(server, rescuer);
                    return;
                }
            }
        }
        // The bleed-out timer keeps running during a rescue. 200 ticks left is 10 seconds,
        // matching the message.
        if (--downedTicks == DOWN_LAST_CALL) {
            tellLeader(ChatFormatting.RED,
                    CompanionNames.familiar(ResourceLocation.parse(getProfileId())) + " is fading \u2014 10 seconds.");
        }
        if (downedTicks <= 0) bleedOut(server);
    }

    public boolean forceDowned() {
        if (canBeDowned() && !isDowned()) {
            enterDowned(damageSources().generic());
            return true;
        }
        return false;
    }

    /**
     * The cast picks the LivingEntity overload. Without it, this method would call itself forever.
     * The prompt below only shows when that overload actually started a rescue, meaning this
     * companion is downed and on the server.
     */
    public void beginRescue(ServerPlayer rescuer) {
        beginRescue((LivingEntity) rescuer);
        if (isDowned() && level() instanceof ServerLevel) {
            rescuer.displayClientMessage(Component.literal("Raising "
                    + CompanionNames.familiar(ResourceLocation.parse(getProfileId())) + "\u2026 stay close.")
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    public boolean isRaisedBy(LivingEntity who) {
        // A rescueTicks of -1 means no rescue is running.
        return rescueTicks >= 0 && who.getUUID().equals(rescuerUUID);
    }

    /** The rescuer, if a rescue is running and they are alive within 4 blocks. */
    public LivingEntity currentRescuer() {
        if (rescueTicks >= 0 && rescuerUUID != null && level() instanceof ServerLevel server) {
            // Same squared 4-block range as tickDowned. Out of range returns null even while a
            // rescue is running.
            return server.getEntity(rescuerUUID) instanceof LivingEntity who
                    && (who.isAlive() && who.distanceToSqr(this) <= 16.0) ? who : null;
        }
        return null;
    }

    /** Companions can't raise while downed, sleeping or resting as a spirit. */
    private static boolean ableToRaise(LivingEntity rescuer) {
        // Entities that are not companions can always raise.
        return !(rescuer instanceof CompanionEntity companion)
                || !companion.isDowned() && !companion.isSleeping() && !companion.isSpiritResting();
    }

    public boolean isRaisedBySomeoneElse(LivingEntity me) {
        LivingEntity who = currentRescuer();
        return who != null && who != me;
    }

    /** A downed companion of the same owner being raised by someone else, to guard; cached per tick. */
    private CompanionEntity coverCache;
    private int coverCacheTick = -1;

    public CompanionEntity rescueToCover() {
        // The starting -1 forces the first call to compute. A null result is cached for the tick
        // as well.
        if (coverCacheTick == this.tickCount) return coverCache;
        coverCacheTick = this.tickCount;
        return coverCache = findRescueToCover();
    }

    private static final double COVER_SCAN = 16.0;

    private CompanionEntity findRescueToCover() {
        // The owner is checked here, so the getOwner() call inside the loop is not null.
        if (isDowned() || getOwner() == null) return null;
        for (CompanionEntity down : level().getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(COVER_SCAN),
                c -> c != this && c.isAlive() && c.isDowned())) {
            // only the same owner's companions that someone else is raising
            if (getOwner().equals(down.getOwner())
                    && down.isRaisedBySomeoneElse(this)) return down;
        }
        return null;
    }

    /**
     * The 16.0 squared distances used for rescue checks are this range squared.
     */
    public static double rescueRange() {
        return RESCUE_RANGE;
    }

    /** Starts raising a downed companion; progress advances in tickDowned. */
    public void beginRescue(net.minecraft.world.entity.LivingEntity rescuer) {
        // Only a downed companion on the server can be raised. Calling again replaces the rescuer
        // and restarts progress from 0.
        if (!isDowned() || !(level() instanceof net.minecraft.server.level.ServerLevel server)) return;
        rescuerUUID = rescuer.getUUID();
        rescueTicks = 0;
        server.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                getX(), getY(0.8), getZ(), 12, 0.3, 0.4, 0.3, 0.01);
        server.playSound(null, blockPosition(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.2F);
    }

    // ---- Getting up after a rescue ----
private static final int GET_UP_TICKS = 30;

public boolean isGettingUp() { return getUpTicks > 0; }
    /** Post-downed rise ticks remaining. */
private int getUpTicks;

private UUID momentumTarget;
private int momentumStacks;
public static final String HANDS_CONTROLLER = "hands";
public static final String HAND_RIGHT_CONTROLLER = "hand_right";
public static final String HAND_LEFT_CONTROLLER = "hand_left";
public static final String ANIM_FINGERS = "fingers";
public static final String ANIM_HOLD_RIGHT = "hold_right";
public static final String ANIM_HOLD_LEFT = "hold_left";

private void recoverFromDowned(ServerLevel server, LivingEntity rescuer) {
    recoverFromDowned(server, rescuer, RESCUE_HEALTH_FRACTION, true);
}

/** Brings a companion back with the given share of max health; {@code bond} lets a
 * companion rescuer gain relation and announce the raise. */
private void recoverFromDowned(ServerLevel server, LivingEntity rescuer, float healthFraction,
                              boolean bond) {
    // DOWNED is cleared before redirectAggro so mobs are moved off a companion that is standing
    // again.
    entityData.set(DOWNED, false);
    getUpTicks = GET_UP_TICKS;
    getNavigation().stop();
    downedTicks = 0;
    rescueTicks = -1;
    rescuerUUID = null;
    // Health never drops below 1. For example, 40 max health at 0.3 gives 12.
    setHealth(Math.max(1f, getMaxHealth() * healthFraction));
    DevHooks.server.noteRaised(this, rescuer);
    redirectAggro(server);
    addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 8, 20, "Pulled back from the brink"));
    if (rescuer.equals(getOwner())) addAffinity(4);
    if (rescuer instanceof ServerPlayer sp) {
        sp.displayClientMessage(Component.literal("You raised " + CompanionNames.familiar(
                ResourceLocation.parse(getProfileId())) + ".").withStyle(ChatFormatting.GREEN), true);
    } else if (rescuer instanceof CompanionEntity saviour && bond) {
        CompanionProgress.get(server).addRelation(
                ResourceLocation.parse(saviour.getProfileId()),
                ResourceLocation.parse(getProfileId()), REVIVE_BOND);
        saviour.tellLeader(ChatFormatting.GREEN, CompanionNames.familiar(
                ResourceLocation.parse(saviour.getProfileId())) + " raised "
                + CompanionNames.familiar(ResourceLocation.parse(getProfileId())) + ".");
    }
    server.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, getX(), getY(1.0), getZ(), 40, 0.5, 0.8, 0.5, 0.2);
    server.playSound(null, blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.7F, 1.2F);
}

    private void bleedOut(ServerLevel server) {
        // DOWNED is cleared first and super.hurt is used, so the parent's damage handling runs
        // instead of this class's own. Float.MAX_VALUE with genericKill makes the kill certain.
        entityData.set(DOWNED, false);
        downedTicks = 0;
        rescueTicks = -1;
        rescuerUUID = null;
        tellLeader(ChatFormatting.DARK_RED, CompanionNames.familiar(ResourceLocation.parse(getProfileId()))
                + " is gone. " + Gender.of(ResourceLocation.parse(getProfileId())).possessiveCap()
                + " Resurrection Totem remains where " + Gender.of(ResourceLocation.parse(getProfileId())).subject + " fell.");
        super.hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void revivedBy(ServerPlayer player) {
        if (!(level() instanceof ServerLevel server)) return;
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        // the reviving player becomes the owner
        store.setOwnerPlayer(id, player.getUUID());
        setStageSynced(server, RecruitStage.RECRUITED);
        setTame(true, false);
        this.setOwnerUUID(player.getUUID());
        entityData.set(LAST_OWNER, java.util.Optional.of(player.getUUID()));
        travelingHome = false;
        this.clearRestriction();
        addMoodlet(Moodlet.ofMinutes(Emotion.SAD, 5, 30, "Torn back from the dark"));
        CompanionSounds.speak(this, "recruited");
    }

    // ---- Berserk ----
    private void updateBerserk(ServerLevel server) {
        boolean berserk = isBerserk();
        boolean braced = bracedArmor() > 0;
        // Stats are reapplied when either berserk or braced changes. The flourish below only runs
        // when berserk turns on.
        if (berserk == wasBerserk && braced == wasBraced) return;
        boolean attackRise = berserk && !wasBerserk;
        wasBerserk = berserk;
        wasBraced = braced;
        applyProfileStats();
        if (!attackRise) return;
        playActionAnim("oni_in");
        server.sendParticles(
                ParticleTypes.ANGRY_VILLAGER, getX(), getY(1.6), getZ(), 12, 0.35, 0.25, 0.35, 0.0);
        server.sendParticles(
                ParticleTypes.CRIMSON_SPORE, getX(), getY(1.2), getZ(), 40, 0.5, 0.8, 0.5, 0.02);
        server.playSound(null, blockPosition(),
                SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.5F, 1.6F);
        // on the berserk rise, nearby foes are shoved away
        oniBurstShove(server);
        // Unyielding also clears slowness
        if (isUnyielding()) removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        
        CombatBarks.bark(this, BanterTopic.COMBAT_LOW_HEALTH, 1f, null);
    }

    /** Knocks every foe within 3.5 blocks away from this companion. */
    private void oniBurstShove(ServerLevel server) {
        double range = 3.5;
        double shove = 0.5;
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(range),
                e -> e.isAlive() && e != this && Threat.isFoeOf(this, e))) {
            double dx = e.getX() - getX();
            double dz = e.getZ() - getZ();
            if (dx * dx + dz * dz <= 1.0E-6D) continue;  // standing on her: no direction to push
            // The vector is negated so the foe is pushed away from this companion. hurtMarked
            // makes the new velocity reach clients.
            e.knockback(shove, -dx, -dz);
            e.hurtMarked = true;
        }
    }

    /** The braced trait's armor, granted only while a monster is within 3 blocks. */
    public double bracedArmor() {
        double capacity = traitValue("braced");
        if (capacity <= 0 || !(level() instanceof ServerLevel server)) return 0;
        // This scans for monsters on every call, and updateBerserk calls it every time it runs.
        boolean hostilesNear = !server.getEntitiesOfClass(Monster.class, getBoundingBox().inflate(3)).isEmpty();
        return hostilesNear ? capacity : 0;
    }

    /**
     * A basic attack's impact, one call per strike of the combo.
     * {@code hitIndex} is 0-based; the last hit either whirls around the
     * companion (radius from {@code whirl_radius}, optional knockback) or
     * sweeps the frontal arc, and ends with an impact burst and a short recoil.
     */
    public void meleeAttackHit(LivingEntity target, int hitIndex, int totalHits) {
        // Hits resolve only on the server, and a target that is null or already dead is ignored.
        if (!(this.level() instanceof ServerLevel server) || target == null || !target.isAlive()) {
            return;
        }
        // Each kit check returns early, so only one attack path runs per hit.
        if (RaidenKit.isHer(this)) {
            RaidenKit.hit(this, server, target, hitIndex);
            return;
        }
        // the kit owns the whole combo
        if (cartethyia() != null) {
            cartethyia().hit(server, target, hitIndex, totalHits);
            return;
        }
        if (fightsWithSword()) {
            swordAttackHit(server, target);
            return;
        }
        var stats = computeStats();
        // The trait value is truncated to whole stacks. At zero or below, stacks are neither built
        // nor reset.
        int maxStacks = (int) traitValue("momentum");
        if (maxStacks > 0) { // consecutive hits on the same target build momentum
            if (!target.getUUID().equals(momentumTarget)) {
                momentumTarget = target.getUUID();
                momentumStacks = 0;
            }
            // The stack is added before damage is computed, so the first hit on a target already
            // counts one stack. With momentum_per_stack 0.1 and a cap of 3, the multipliers run
            // 1.1, 1.2, 1.3, 1.3 and so on. Changing target drops it back to 1.1.
            momentumStacks = Math.min(maxStacks, momentumStacks + 1);
        }
        double momentum = 1.0 + momentumStacks * abilityParam("basic_attack", "momentum_per_stack");
        double damage = stats.get(StatKey.ATTACK_DAMAGE) * momentum;
        boolean crit = stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) {
            damage *= 1.0 + stats.get(StatKey.CRIT_DMG);
        }

        boolean lastHit = hitIndex == totalHits - 1;
        double radius = abilityParam("basic_attack", "whirl_radius");
        // A whirl also needs a positive whirl_radius. Otherwise the last hit falls back to the
        // frontal sweep.
        boolean whirl = lastHit && traitValue("whirl") > 0 && radius > 0;
        List<LivingEntity> caught;
        if (!lastHit) {
            // combo hits: foes close around the companion
            caught = server.getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().inflate(MORNINGSTAR_SWEEP_RADIUS), e -> e.isAlive() && Threat.isFoeOf(this, e));
        } else if (whirl) {
            caught = server.getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().inflate(radius),
                    e -> e.isAlive() && Threat.isFoeOf(this, e));
        } else {
            // finisher: a broad frontal sweep
            caught = frontalFoes(server, MORNINGSTAR_SLAM_RANGE);
        }
        // The aimed target is always struck, even when it lies outside the gathered area. The list
        // must therefore accept additions.
        if (target.isAlive() && !caught.contains(target)) {
            caught.add(target);
        }
        boolean knockback = whirl && traitValue("whirl_knockback") > 0;
        for (LivingEntity foe : caught) {
            // shatter: bonus damage against a chilled foe, consuming the chill
            double hitDamage = damage;
            if (traitValue("shatter") > 0 && isChilled(foe)) {
                hitDamage *= 1.0 + abilityParam("basic_attack", "shatter_bonus");
                // The chill is consumed before chill_on_hit marks it again below. Swapping the two
                // would let every hit on a chill_on_hit companion shatter.
                consumeChill(foe);
                ElHumaVfx.shatter(server, foe.getBoundingBox().getCenter());
            }
            // Every caught foe takes the crit-multiplied damage, but crit particles show only on
            // the aimed target.
            strike(server, foe, (float) hitDamage, crit && foe == target);
            if (knockback && foe != target) {
                foe.knockback(0.6, this.getX() - foe.getX(), this.getZ() - foe.getZ());
            }
            if (traitValue("chill_on_hit") > 0) {
                markChilled(foe, CHILL_ON_HIT_TICKS); // 0.75s chill
            }
        }

        if (lastHit) {
            // finisher emphasis: an impact burst in front of the feet and a
            // short recoil away from what was struck
            float yr = this.yBodyRot * Mth.DEG_TO_RAD;
            // This is the horizontal unit vector of the body's facing. The burst sits 1.6 blocks
            // ahead of it, 0.1 above the feet.
            double fx = -Mth.sin(yr), fz = Mth.cos(yr);
            double sx = this.getX() + fx * 1.6, sz = this.getZ() + fz * 1.6,
                    sy = this.getY() + 0.1;
            server.sendParticles(ParticleTypes.EXPLOSION, sx, sy, sz, 1, 0, 0, 0, 0);
            server.sendParticles(ParticleTypes.CLOUD, sx, sy, sz, 24, 0.9, 0.05, 0.9, 0.04);
            server.sendParticles(ParticleTypes.CRIT, sx, sy + 0.1, sz, 18, 0.7, 0.15, 0.7, 0.2);
            server.sendParticles(ParticleTypes.SWEEP_ATTACK, sx, sy + 0.3, sz, 2, 0.4, 0.1, 0.4, 0);
            server.playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 0.5F, 0.8F);
            double rx = this.getX() - target.getX(), rz = this.getZ() - target.getZ();
            double rl = Math.sqrt(rx * rx + rz * rz);
            // The target stands on the companion's own x/z, so the away vector has no length.
            // Recoil then goes straight back from the facing, and dividing by a near-zero length
            // is avoided.
            if (rl < 1.0e-4) {
                rx = -fx;
                rz = -fz;
                rl = 1.0;
            }
            attackRecoilDirX = rx / rl;
            attackRecoilDirZ = rz / rl;
            // This leaves 4 ticks of recoil along the unit vector away from the struck target.
            attackRecoilTicks = ATTACK_RECOIL_TICKS;
        }
    }

    /**
     * Foes inside the frontal arc around the body's facing.
     */
    private List<LivingEntity> frontalFoes(ServerLevel server, double range) {
        // The default arc cosine of 0.3 gives the wedge used by the finisher's sweep.
        return frontalFoes(server, range, MORNINGSTAR_SLAM_COS);
    }

    /** @param arcCos  frontal arc cosine threshold — 0.3 ≈ a 145° forward wedge */
    List<LivingEntity> frontalFoes(ServerLevel server, double range, double arcCos) {
        float yr = this.yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yr), fz = Mth.cos(yr);
        List<LivingEntity> in = server.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(range),
                e -> e.isAlive() && Threat.isFoeOf(this, e));
        in.removeIf(e -> {
            double ex = e.getX() - this.getX(), ez = e.getZ() - this.getZ();
            double el = Math.sqrt(ex * ex + ez * ez);
            // A foe within 1.0e-4 blocks horizontally has no usable direction, so it is always
            // kept. Any other foe is kept when the cosine of its angle off the body's facing is at
            // least arcCos. With 0.3 that is about 72.5° to each side.
            return el >= 1.0e-4 && ex / el * fx + ez / el * fz < arcCos;
        });
        return in;
    }
    private static final RawAnimation A_FINGERS = RawAnimation.begin().thenLoop("fingers");

    private static final RawAnimation A_HOLD_RIGHT = RawAnimation.begin().thenLoop("hold_right");

    private static final RawAnimation A_HOLD_LEFT = RawAnimation.begin().thenLoop("hold_left");


    // ─── Action clips ────────────────────────────────────────────────────
    public static final String ANIM_EAT = "eat";

    public static final String ANIM_DRINK = "drink";

    public static final String ANIM_NEW_ARMOR = "newarmor";

    public static final String ANIM_SWIM_IDLE = "swim_idle";

    public static final String ANIM_SWIM_WALK = "swim_walk";

    private static final RawAnimation A_EAT = RawAnimation.begin().thenPlay(ANIM_EAT);

    private static final RawAnimation A_DRINK = RawAnimation.begin().thenPlay(ANIM_DRINK);

    private static final RawAnimation A_NEW_ARMOR = RawAnimation.begin().thenPlay(ANIM_NEW_ARMOR);

    private static final RawAnimation A_SWIM_IDLE = RawAnimation.begin().thenLoop(ANIM_SWIM_IDLE);

    private static final RawAnimation A_SWIM_WALK = RawAnimation.begin().thenLoop(ANIM_SWIM_WALK);

    // ─── Crouching (movement posture) ────────────────────────────────────
    public static final String ANIM_CROUCH = "crouch";

    public static final String ANIM_CROUCH_WALK = "crouchwalk";

    private boolean creeping(AnimationState<CompanionEntity> state) {
        return state.isMoving() || this.walkAnimation.speed() > 0.05F;
    }
    private static final RawAnimation A_CROUCH = RawAnimation.begin().thenLoop(ANIM_CROUCH);

    private static final RawAnimation A_CROUCH_WALK = RawAnimation.begin().thenLoop(ANIM_CROUCH_WALK);

    // ─── Enchanting ──────────────────────────────────────────────────────
    public static final String ANIM_ENCHANT = "enchant";
    private static final RawAnimation A_ENCHANT = RawAnimation.begin().thenPlay(ANIM_ENCHANT);

    private static final int ENCHANT_SWAP_TICK = 14;

    // ─── Melee Swing ─────────────────────────────────────────────────────
    public static final String SWING_CONTROLLER = "swing";

    public static final String ANIM_SKILL_CLIP = "skill";

    private static final RawAnimation A_SKILL_CLIP = RawAnimation.begin().thenPlay(ANIM_SKILL_CLIP);

    private static final int SKILL_SPARKS_TICK = 15;

    private static final int SKILL_LANDS_TICK = 24;

    private static final int SKILL_CLIP_TICKS = 28;

    public static final String ANIM_CHARGED = "charged_full";

    public static final String ANIM_CHARGED_SPECIAL = "charged_special_full";

    private static final RawAnimation A_CHARGED = RawAnimation.begin().thenPlay(ANIM_CHARGED);

    private static final RawAnimation A_CHARGED_SPECIAL = RawAnimation.begin().thenPlay(ANIM_CHARGED_SPECIAL);

    public static final String ANIM_ULT_GAME = "ult_full";

    private static final RawAnimation A_ULT_GAME = RawAnimation.begin().thenPlay(ANIM_ULT_GAME);

    public static final String ANIM_ATTACK_ALT = "attack2";

    private static final RawAnimation A_ATTACK_ALT = RawAnimation.begin().thenPlay(ANIM_ATTACK_ALT);

    private static final int SWING_CHAIN_RESET = 30;

    // ─── Fighting with a sword ───────────────────────────────────────────
    private static final double SWORD_REACH = 3.0;

    private static final ResourceLocation SWING_SLOW_ID = ResourceLocation.fromNamespaceAndPath("wanderers", "swing_slow");

    private static final double SWING_SLOW = -0.5;

    private static final ResourceLocation SNEAK_SLOW_ID = ResourceLocation.fromNamespaceAndPath("wanderers", "sneak_slow");

    private static final double SNEAK_SLOW = -0.2;

    // Movement traits granted by abilities: high_jump is a jump-strength bump,
    // glide a fall-speed cap.
    public static final String TRAIT_GLIDE = "glide";

    public static final String TRAIT_HIGH_JUMP = "high_jump";

    private static final double GLIDE_SPEED = 0.12;

    private static final double HIGH_JUMP_BONUS = 0.14;

    /**
     * Should this companion fight with a sword? True for the {@code rose_quartz}
     * profile and for Cartethyia.
     */
    public boolean fightsWithSword() {
        return "rose_quartz".equals(profile().id().getPath())
                || CartethyiaKit.isHer(this);
    }

    private boolean nextSwingIsAlt() {
        // After more than 30 ticks without a sword swing, the next swing goes back to the first
        // clip.
        if (this.tickCount - lastSwordSwingTick > SWING_CHAIN_RESET) {
            swordSwingAlt = false;
        }
        return swordSwingAlt;
    }

    /** A sword swing is playing right now — gates the movement slow. */
    private boolean isMidSwing() {
        // A swing counts as playing for 15 ticks after it starts. Shield blocking is also refused
        // during this window.
        return this.tickCount - lastSwordSwingTick < 15;
    }

    private static final ResourceLocation HIGH_JUMP_ID = ResourceLocation.fromNamespaceAndPath("wanderers", "high_jump");

    private boolean canGlide;

    /** Applies the glide fall-speed cap and the high-jump bonus from the
     * companion's traits. */
    private void updateMovementTraits() {
        canGlide = traitValue(TRAIT_GLIDE) > 0;
        // The fall-speed cap engages only after more than one block of falling. Short drops and
        // steps keep normal gravity.
        if (canGlide && !this.onGround() && !this.isInWater() && !this.isPassenger() && !this.isFlying() && this.fallDistance > 1.0F) {
            Vec3 motion = this.getDeltaMovement();
            // Only a downward speed faster than 0.12 blocks per tick is clamped. Upward motion is
            // left alone.
            if (motion.y < -GLIDE_SPEED) {
                this.setDeltaMovement(motion.x, -GLIDE_SPEED, motion.z);
                this.hasImpulse = true;       // push the corrected motion to the client
            }
        }

        // High Jump — flat bump on the companion's own jump strength
        var jump = this.getAttribute(Attributes.JUMP_STRENGTH);
        if (jump != null) {
            boolean want = traitValue(TRAIT_HIGH_JUMP) > 0;
            // Each modifier is applied under a fixed id. Checking hasModifier first keeps it
            // applied once, and the matching branch below removes it when the trait goes away.
            if (want && !jump.hasModifier(HIGH_JUMP_ID)) {
                jump.addTransientModifier(new AttributeModifier(HIGH_JUMP_ID,
                        HIGH_JUMP_BONUS, AttributeModifier.Operation.ADD_VALUE));
            } else if (!want && jump.hasModifier(HIGH_JUMP_ID)) {
                jump.removeModifier(HIGH_JUMP_ID);
            }
        }
    }

    @Override
    public int getMaxFallDistance() {
        // A gliding companion accepts drops of up to 64 blocks instead of the default limit.
        return canGlide ? 64 : super.getMaxFallDistance();
    }

    /** Tank sword fighters swing at 70% damage. */
    private static final double TANK_SWORD_DAMAGE = 0.7;

    private static final double CONTRACT_OF_POWER_AP = 0.15;

    private static final double MAX_SPIRIT_AP = 0.18;

    private static final int BARRIER_INTERVAL = 100;

    private static final float BARRIER_HP = 4.0F;

    /** Cached anchor-spirit lookup, re-resolved at most once per second by
     *  {@link #anchoredSpiritCooldownFraction}. */
    private CompanionEntity cachedAnchorSpirit;

    /**
     * Slows movement while a sword swing plays and while sneaking, using
     * transient multiplicative modifiers that are removed once the state ends.
     */
    private void updateSwingSlow() {
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        boolean slow = fightsWithSword() && isMidSwing();
        if (slow && !speed.hasModifier(SWING_SLOW_ID)) {
            // ADD_MULTIPLIED_TOTAL scales the final speed by (1 + amount). A swing alone halves
            // speed. Swinging while sneaking gives 0.5 * 0.8 = 0.4 of normal speed.
            speed.addTransientModifier(new AttributeModifier(SWING_SLOW_ID, SWING_SLOW,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!slow && speed.hasModifier(SWING_SLOW_ID)) {
            speed.removeModifier(SWING_SLOW_ID);
        }
        // a modest fixed slow while sneaking
        boolean sneaking = this.isShiftKeyDown();
        if (sneaking && !speed.hasModifier(SNEAK_SLOW_ID)) {
            speed.addTransientModifier(new AttributeModifier(SNEAK_SLOW_ID, SNEAK_SLOW,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!sneaking && speed.hasModifier(SNEAK_SLOW_ID)) {
            speed.removeModifier(SNEAK_SLOW_ID);
        }
    }

    /**
     * Ticks between this fighter's sword swings: the weapon's own attack speed,
     * but never shorter than a few ticks past the basic combo.
     */
    private int swordCadenceTicks() {
        double[] speed = {4.0}; // base attack speed (iron sword 1.6 → 12.5 ticks)
        this.getHeldWeapon().getAttributeModifiers()
                .forEach(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
                    if (attribute.is(Attributes.ATTACK_SPEED)
                            && modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
                        speed[0] += modifier.amount();
                    }
                });
        // Only ADD_VALUE attack-speed modifiers on the main hand count. An iron sword's -2.4 gives
        // 1.6, and 20 / 1.6 = 12.5, which rounds to 13 ticks. The 0.25 floor caps the interval at
        // 80 ticks and avoids dividing by zero or a negative speed.
        int weaponTicks = (int) Math.round(20.0 / Math.max(0.25, speed[0]));
        // However fast the weapon is, swings never come sooner than 4 ticks after the basic
        // combo's length.
        return Math.max(basicAttackComboTicks() + 4, weaponTicks);
    }

    /**
     * The blade's impact — reach-gated, with crits, swing sounds and the
     * item's own sweeping edge.
     */
    private void swordAttackHit(ServerLevel server, LivingEntity target) {
        // Reach is measured to the target's centre, so half its width is added. For a mob 0.6
        // wide, reach is 3.3 blocks.
        double reach = SWORD_REACH + target.getBbWidth() * 0.5;
        if (this.distanceToSqr(target) > reach * reach) {
            server.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_NODAMAGE,
                    SoundSource.NEUTRAL, 0.8F, 1.0F);
            return;
        }
        var stats = computeStats();
        ItemStack weapon = getHeldWeapon();
        double damage = stats.get(StatKey.ATTACK_DAMAGE) + weaponDamage(weapon);
        if (wieldsOwnSword()) {
            damage += abilityParam("own_sword", "damage_bonus");
        }
        if (classification().role() == CombatRole.TANK) {
            damage *= TANK_SWORD_DAMAGE;
        }
        boolean crit = stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) {
            damage *= 1.0 + stats.get(StatKey.CRIT_DMG);
        }
        strike(server, target, (float) damage, crit);
        server.playSound(null, this.blockPosition(),
                crit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.NEUTRAL, 0.9F, 1.0F);

        // the item's own sweeping edge — side foes around the blow
        if (weapon.canPerformAction(ItemAbilities.SWORD_SWEEP)) {
            LivingEntity owner = this.getOwner();
            for (LivingEntity near : server.getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(1.0, 0.25, 1.0),
                    e -> e != target && e != this && e != owner
                            && e.isAlive() && Threat.isFoeOf(this, e))) {
                // Sweep victims are gated by the same reach and take a flat 1 damage, no matter
                // the weapon or a crit.
                if (this.distanceToSqr(near) < reach * reach) {
                    near.hurt(server.damageSources().mobAttack(this), 1.0F);
                    near.knockback(0.4, this.getX() - near.getX(), this.getZ() - near.getZ());
                }
            }
            float yr = this.yBodyRot * Mth.DEG_TO_RAD;
            server.sendParticles(ParticleTypes.SWEEP_ATTACK,
                    this.getX() - Mth.sin(yr), this.getY(0.5), this.getZ() + Mth.cos(yr),
                    1, 0, 0, 0, 0);
            server.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.NEUTRAL, 0.8F, 1.0F);
        }
    }

    /**
     * The first stack in the pack that can block like a shield, or
     * {@link ItemStack#EMPTY}.
     */
    private ItemStack shieldInPack() {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            // The first matching slot of the 19-slot pack wins, and the stack found there is the
            // one that takes the wear.
            if (stack.canPerformAction(ItemAbilities.SHIELD_BLOCK)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Blocks the hit outright when a non-spirit tank with a shield in the pack
     * faces the blow. A heavy blow also staggers; the shield wears with the
     * damage, and direct melee attackers are knocked back.
     */
    private boolean tryShieldBlock(DamageSource source, float amount) {
        if (this.isAuthorityBusy() || this.isChangingForm()) return false;
        if (!(this.level() instanceof ServerLevel server)) return false;
        // Spirits, non-tanks and a companion mid-swing never block.
        if (isSpirit() || classification().role() != CombatRole.TANK || isMidSwing()) return false;
        if (source.is(DamageTypeTags.BYPASSES_SHIELD)) return false;

        // a piercing arrow goes through the shield
        if (source.getDirectEntity() instanceof AbstractArrow arrow
                && arrow.getPierceLevel() > 0) return false;

        Vec3 from = source.getSourcePosition();
        ItemStack shield = shieldInPack();
        // Sources without a position can't be judged front or back, so they always go through.
        if (from == null || shield.isEmpty() || isShieldAway()) return false;

        // the hit has to come from the front half
        Vec3 facing = this.calculateViewVector(0, this.yBodyRot);
        Vec3 incoming = from.vectorTo(this.position());
        incoming = new Vec3(incoming.x, 0, incoming.z).normalize();
        // incoming points from the attacker toward the companion, so a blow from the front gives a
        // negative dot. Hits from the side (dot 0) or from behind are not blocked.
        if (incoming.dot(facing) >= 0) return false;

        faceThreat(from);
        // GUARD_START is set only when a guard begins. Blocks that follow during the same guard
        // refresh GUARD_TICK alone.
        if (!isGuarding()) {
            this.entityData.set(GUARD_START, animClock());
        }
        this.entityData.set(GUARD_TICK, animClock());

        // a heavy blow plays the strong-hit clip and starts a stagger
        if (isHeavyBlow(source, amount) && staggerTick < 0) {
            playActionAnim("shield_strong_hit");
            this.entityData.set(STRONG_TICK, animClock());
            // This overwrites the guard tick set just above with a value 7 ticks earlier (-20 +
            // 13).
            entityData.set(GUARD_TICK, animClock() - GUARD_TICKS + STAGGER_TICKS);          // hold the guard under the recovery
            staggerTick = 0;
            staggerFrom = from;
        }

        server.playSound(null, this.blockPosition(), SoundEvents.SHIELD_BLOCK,
                SoundSource.NEUTRAL, 1.0F, 0.8F + getRandom().nextFloat() * 0.4F);
        // durability wears with the hit (1 + floor damage, reduced by wear_reduction);
        // the fractional part is applied by chance
        if (amount >= 3.0F) {
            double reduction = Mth.clamp(abilityParam("shield", "wear_reduction"), 0, 1);
            double wear = (1 + Mth.floor(amount)) * (1 - reduction);
            // Whole points of wear always apply and the fraction applies by chance. For example,
            // amount 4.5 with a reduction of 0.5 gives (1 + 4) * 0.5 = 2.5, which is 2 points plus
            // 1 more half the time. Amount 7.6 with a reduction of 0.25 gives 8 * 0.75 = 6.0,
            // exactly 6.
            int applied = (int) wear + (getRandom().nextDouble() < (wear - (int) wear) ? 1 : 0);
            if (applied > 0) {
                shield.hurtAndBreak(applied, server, null, broken ->
                        server.playSound(null, this.blockPosition(), SoundEvents.SHIELD_BREAK,
                                SoundSource.NEUTRAL, 0.8F, 0.8F + getRandom().nextFloat() * 0.4F));
            }
        }
        // melee attackers are knocked back; projectiles are not
        if (!source.is(DamageTypeTags.IS_PROJECTILE)
                && source.getDirectEntity() instanceof LivingEntity attacker) {
            attacker.knockback(0.5, this.getX() - attacker.getX(), this.getZ() - attacker.getZ());
        }
        return true;
    }

    /**
     * A strike's impact on a single target: damage, knockback, and (on a crit)
     * crit particles.
     */
    void strike(ServerLevel server, LivingEntity target, float damage, boolean crit) {
        // Every strike is a mob attack from this companion with a fixed 0.4 knockback.
        target.hurt(server.damageSources().mobAttack(this), damage);
        target.knockback(0.4, this.getX() - target.getX(), this.getZ() - target.getZ());
        if (crit) {
            server.sendParticles(ParticleTypes.CRIT,
                    target.getX(), target.getY(0.6), target.getZ(), 8, 0.3, 0.3, 0.3, 0.1);
        }
    }

    /** Whether this companion's basic attack recoils (kokomi, emilia and ram). */
    public boolean basicAttackRecoils() {
        String id = profile().id().getPath();
        return "kokomi".equals(id) || "emilia".equals(id) || "ram".equals(id);
    }

    /** Whether a spirit is anchored to this companion. */
    public boolean hasAnchoredSpirit() {
        return getAnchoredSpirit() != null;
    }

    /** The first recruited, following spirit of this companion's profile with the
     *  same owner within 48 blocks; null if there is none. */
    public CompanionEntity getAnchoredSpirit() {
        var owner = this.getOwner();
        // Without an owner, no spirit can match.
        if (owner == null) return null;
        String myId = this.getProfileId();
        for (var other : this.level().getEntitiesOfClass(CompanionEntity.class,
                this.getBoundingBox().inflate(48.0), candidate ->
                        candidate != this && candidate.profile().isSpirit()
                                && candidate.isRecruited()
                                && candidate.profile().spiritOf() != null
                                && myId.equals(candidate.profile().spiritOf().toString())
                                && owner.equals(candidate.getOwner())
                                && candidate.getCommandMode() == CommandMode.FOLLOW)) {
            // When several spirits qualify, the first one the query returns is used.
            return other;
        }
        return null;
    }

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
        if (spirit.traitValue("contract_of_power") > 0.0) ap += CONTRACT_OF_POWER_AP;
        // The total is capped at 0.18. For example, contract_of_power (0.15) plus
        // anchor_ice_damage 5 (0.05) gives 0.20, which is capped to 0.18.
        return Math.min(ap, MAX_SPIRIT_AP);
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
    /** The point the sphere gathers on: the cast-time centre of the caster's target. */
    private Vec3 elFuraCentre = null;

    public boolean isSpiritBeamReady() {
        return hasAbility("skill") && skillCooldown <= 0 && pendingSpiritBeam < 0 && !isCasting();
    }

    /** Clairvoyance clock counting up from 0; -1 = inactive. */
    private int revealTick = -1;
    private static final int REVEAL_IN_TICKS = 21;
    private static final int REVEAL_BASE_DURATION = 400;           // 20s, duration_bonus extends
    private static final int CLAIRVOYANCE_BASE_RADIUS = 10;

    /** Tick until which the Trance Focus bonus applies to the next burst; -1 none. */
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
        return t != Integer.MIN_VALUE && animClock() - t < DODGE_LOCK_TICKS;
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
    /** The phases of the Oni Form. */
    public enum OniPhase {
        /** Dormant. */
        NONE,
        /** Start of the windup. */
        RISING,
        /** Second part of the windup. */
        MANIFEST,
        /** The form is live and drains the pact partner. */
        ACTIVE,
        /** Start of the ending. */
        RECEDING,
        /** Last part of the ending; exhaustion follows. */
        FADING;

        /**
         * Ordinals outside the enum's range fall back to NONE. Adding or reordering constants
         * changes what each synced integer means.
         */
        /** Ordinal -> phase, treating anything out of range as dormant. */
        static OniPhase byOrdinal(int i) {
            OniPhase[] v = values();
            // Any ordinal outside the enum, negative ones included, reads as NONE rather than
            // throwing.
            return (i >= 0 && i < v.length) ? v[i] : NONE;
        }
    }

    /** Ticks into the current windup or ending; -1 while idle. */
    private int oniTick = -1;
    /** Remaining manifested ticks while ACTIVE. */
    private int oniActiveTicks = 0;
    /** Ticks remaining in the spent/exhausted state. */
    private int oniSpentTicks = 0;
    /** Ticks toward the next pact-partner drain while ACTIVE. */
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

    // ===== SERVER: Oni Form =====

    /** Moonlit Melancholy ticks left; 0 when inactive. */
    private int melancholyTicks = 0;
    /** Tick of the last blood toll; regen pauses for 3s after it. */
    /** Tick of the last Blood Toll drained from this companion. Starts far in the past so that a tickCount of 0
     *  does not read as a toll taken on the first tick. */
    private int bloodTollTick = Integer.MIN_VALUE / 2;

    public boolean isOniReady() { return hasAbility("oni_form")
            && ultimateEnergy.ready() && oniSpentTicks <= 0 && getOniPhase() == OniPhase.NONE
            && !isCasting() && pactPartnerNear() != null; }
    /** Manifested time (ticks): a base plus the ability's bonus. */
    private int oniDuration() { return ONI_BASE_DURATION + (int) abilityParam("oni_form", "duration_ticks"); }

    /** Starts the Oni Form windup and spends the ultimate gauge. */
    public void castOniForm() {
        // Runs only on the server. On the client, or when not ready, nothing is spent and no phase
        // changes.
        if (!(level() instanceof ServerLevel) || !isOniReady()) return;
        playActionAnim("ultimate");
        oniTick = 0; // -> windup
        ultimateEnergy.spend(ONI_COOLDOWN);
        setOniPhase(OniPhase.RISING);
        CombatBarks.ultimate(this);
    }

    /** Ends the manifested form and starts the ending phases. */
    private void endOniForm(ServerLevel server) {
        // A companion partner's relation with this one grows.
        if (pactPartnerNear() instanceof CompanionEntity pp) {
            // Only a partner that is itself a companion gains relation (+2). Other partners just
            // end the form.
            CompanionProgress.get(server).addRelation(
                    ResourceLocation.parse(getProfileId()), ResourceLocation.parse(pp.getProfileId()), 2);
        }
        playActionAnim("oni_out");
        oniTick = 0; // -> the receding beat
        oniActiveTicks = 0;
        setOniPhase(OniPhase.RECEDING);
    }

    /** Exhaustion after the form ends: a spent window shortened by the ability's relief (capped at 75%),
     *  worn as mana-burn moodlets for the same time. */
    private void beginOniExhaustion() {
        double relief = Math.min(0.75, abilityParam("oni_form", "exhaustion_reduction"));
        // Example: a relief of 0 gives 600 ticks (30 s), 0.5 gives 300 ticks, and the 0.75 cap
        // gives a floor of 150 ticks.
        oniSpentTicks = (int) (ONI_EXHAUST_TICKS * (1.0 - relief));
        entityData.set(ONI_SPENT, 1);
        // Integer division truncates, so 150 ticks wear as 7-second moodlets.
        int seconds = oniSpentTicks / 20;
        addMoodlet(Moodlet.ofSeconds(Emotion.SAD, 4, seconds, "Mana-burned"));
        addMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 3, seconds, "Mana-burned"));
    }

    /** Drains one toll of health from the pact partner. Returns false when the partner would drop below 4 HP. */
    private boolean drainPartner(LivingEntity partner) {
        double relief = Math.min(0.75, abilityParam("oni_form", "drain_reduction"));
        // Toll example: a relief of 0 gives 2.0 HP, 0.5 gives 1.0 HP, and the 0.75 cap gives at
        // least 0.5 HP.
        float toll = (float) (ONI_DRAIN * (1.0 - relief));
        // The check runs before any health is taken, so a refused toll leaves the partner
        // untouched. For example, a partner at 5.5 HP facing a toll of 2.0 would land on 3.5,
        // below 4, so nothing is drained and the form ends.
        if (partner.getHealth() - toll < ONI_DRAIN_FLOOR) return false;
        partner.setHealth(partner.getHealth() - toll);
        if (partner instanceof CompanionEntity pc) {
            // A companion partner feels the drain and records when the toll was taken.
            pc.addMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 3, 60, "She's drawing on me"));
            // The partner's own tickCount is stored, not this companion's, so the record is
            // measured on the partner's clock.
            pc.bloodTollTick = pc.tickCount;
        }
        return true;
    }

    /** One tick of the Oni Form. Phases: windup (RISING, then MANIFEST from tick 15) -> ACTIVE -> ending
     *  (RECEDING, then FADING from tick 30) -> spent state. Server-side. */
    private void tickOniForm(ServerLevel server) {
        // The spent state decays on its own clock, independent of the phases.
        if (oniSpentTicks > 0 && --oniSpentTicks == 0) {
            entityData.set(ONI_SPENT, 0);
        }
        switch (getOniPhase()) {
            case RISING, MANIFEST -> { // windup
                // The phase check keeps MANIFEST from being set again on every tick from 15
                // through 58.
                if (++oniTick >= ONI_HORN_AT && getOniPhase() == OniPhase.RISING) setOniPhase(OniPhase.MANIFEST);
                // The windup runs ticks 1 to 59 of oniTick: RISING until 14, then MANIFEST.
                if (oniTick >= ONI_IN_TICKS) {   // windup done -> open the manifested window
                    oniTick = -1;
                    oniActiveTicks = oniDuration();
                    oniDrainTick = 0;
                    setOniPhase(OniPhase.ACTIVE);
                }
            }
            case ACTIVE -> { // manifested — the form is live and on the clock
                LivingEntity partner = pactPartnerNear();
                // Losing the partner ends the form at once. The return skips the duration
                // countdown, because endOniForm has already moved the phase on.
                if (partner == null) { endOniForm(server); return; }
                // The first drain comes on the 40th ACTIVE tick. With the base 300-tick duration,
                // drains land at ticks 40, 80, and so on up to 280, which makes 7 tolls.
                if (++oniDrainTick >= ONI_DRAIN_INTERVAL) { // drain every 2 seconds
                    oniDrainTick = 0;
                    if (!drainPartner(partner)) { endOniForm(server); return; } // partner too weak: end early
                }
                // endOniForm resets oniTick to 0, and the ending phases count up from there.
                if (--oniActiveTicks <= 0) endOniForm(server);
            }
            case RECEDING, FADING -> { // ending
                // The ending runs RECEDING until tick 29, then FADING, and finishes on tick 40.
                if (++oniTick >= ONI_HORN_GONE_AT && getOniPhase() == OniPhase.RECEDING) setOniPhase(OniPhase.FADING);
                if (oniTick >= ONI_OUT_TICKS) {   // ending done -> dormant again, spent clock begins
                    oniTick = -1;
                    setOniPhase(OniPhase.NONE);
                    beginOniExhaustion();
                }
            }
            default -> { }
        }
    }

    // ===== Pact bond: movement speed for a nearby pact partner =====
    private static final ResourceLocation PACT_BOND_ID =
            ResourceLocation.fromNamespaceAndPath("wanderers", "pact_bond");
    private static final double PACT_BOND_SPEED = 0.03;
    private LivingEntity bondedPartner;
    private double bondedRanks;
    private static final int SHATTER_SLAM_AT = 25;
    private static final int SHATTER_END = 40;
    private static final int SHATTER_COOLDOWN = 700;
    private static final double SHATTER_BASE_MULT = 2.6;

    /** While the pact partner is near, its movement speed gets a transient ADD_MULTIPLIED_BASE bonus scaled by
     *  the pact_bond rank. Re-applied only when the partner or rank changes. */
    private void updatePactBond() {
        // Without a pact the rank is 0, so the partner resolves to null and the bonus is cleared.
        double ranks = hasPact() ? traitValue("pact_bond") : 0;
        LivingEntity partner = ranks > 0 ? pactPartnerNear() : null;
        // An unchanged partner and rank leave the modifier in place. Clearing before re-adding
        // keeps at most one modifier under PACT_BOND_ID.
        if (partner == bondedPartner && ranks == bondedRanks) return;
        clearPactBond();
        if (partner != null) {
            AttributeInstance a = partner.getAttribute(Attributes.MOVEMENT_SPEED);
            if (a != null) {
                // The bonus is 0.03 per rank of base speed. Rank 2, for example, gives +6%.
                a.addTransientModifier(new AttributeModifier(
                        PACT_BOND_ID, PACT_BOND_SPEED * ranks,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
                // These are recorded only when the modifier was actually added. If the partner has
                // no speed attribute, the fields stay empty and the next update tries again.
                bondedPartner = partner;
                bondedRanks = ranks;
            }
        }
    }
    /** Drops the pact speed bonus from the current bonded partner. */
    private void clearPactBond() {
        if (bondedPartner != null) {
            AttributeInstance a = bondedPartner.getAttribute(Attributes.MOVEMENT_SPEED);
            if (a != null) a.removeModifier(PACT_BOND_ID);
            bondedPartner = null;
            bondedRanks = 0;
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Cleared before removal so the partner does not keep the speed bonus after this entity is
        // gone.
        clearPactBond();
        // End an active Moonlit Melancholy before the entity goes.
        if (melancholyTicks > 0 && level() instanceof ServerLevel sl) moonlitMelancholyEnd(sl);
        // A discarded body clears the stored body UUID, but only if this entity is still the recorded body.
        if (reason == Entity.RemovalReason.DISCARDED && level() instanceof ServerLevel server
                && getProfileId() != null && !getProfileId().isEmpty()) {
            ResourceLocation myId = ResourceLocation.parse(getProfileId());
            CompanionProgress store = CompanionProgress.get(server);
            // Only a body whose UUID matches the stored one clears the record. A newer body
            // recorded under the same profile keeps its entry.
            if (getUUID().equals(store.bodyUUID(myId))) store.setBodyUUID(myId, null);
        }
        super.remove(reason);
    }

    /** Action-point bonus from the pact and the Oni Form. */
    private double pactApBonus() {
        if (isOniActive()) return ONI_AP_BONUS;
        if (isOniSpent()) return ONI_EXHAUST_AP;   // mana-burned
        if (pactPartnerNear() == null) return 0;
        // Oni states take precedence over the pact bonus. Outside them, a nearby partner gives 0.1
        // plus 0.05 per rank, so rank 2 gives 0.2.
        return PACT_PASSIVE_AP + PACT_BOND_AP * traitValue("pact_bond");
    }

    /** Sets the glow bit of the target's shared flags byte directly (data only, no effects) and returns the
     *  previous glow bit so the caller can restore it. */
    public static boolean setClientGlow(Entity target, boolean glowing) {
        byte flags = target.getEntityData().get(Entity.DATA_SHARED_FLAGS_ID);
        boolean was = (flags & 0x40) != 0;
        // The flags are written only when the glow bit actually changes. All other bits of the
        // byte are preserved.
        if (was != glowing)
            target.getEntityData().set(Entity.DATA_SHARED_FLAGS_ID, (byte) (glowing ? (flags | 0x40) : (flags & ~0x40)));
        return was;
    }

    // ===== SERVER: Shattering Blow — a windup, then a slam around her =====
    private static final int EL_HUMA_ERUPT_AT = 32;
    private static final int EL_HUMA_END = 45;
    private static final int EL_HUMA_COOLDOWN = 220;
    private static final int EL_HUMA_BASE_SPEARS = 1;
    private static final double EL_HUMA_BASE_RADIUS = 1.8;
    private static final double EL_HUMA_BASE_MULT = 0.8;
    private static final double EL_HUMA_CAST_RANGE = 12.0;
    private static final double EL_HUMA_MIN_RANGE = 5.5;

    public boolean isShatteringBlowReady() {
        return hasAbility("shattering_blow") && hasMorningstar() && ultimateEnergy.ready() && shatterTick < 0
                && !isCasting();
    }
    public boolean isCastingShatteringBlow() { return shatterTick >= 0; }

    public void castShatteringBlow(LivingEntity target) {
        if (level() instanceof ServerLevel && isShatteringBlowReady() && target != null) {
            playActionAnim("ultimate");
            shatterTick = 0;
            // The incorporeal window is 40 ticks, matching SHATTER_END.
            ultimateIntangibleTicks = 40;
            ultimateEnergy.spend(SHATTER_COOLDOWN);
            CombatBarks.ultimate(this);
            CompanionSounds.play(this, "ultimate");
        }
    }

    /** One tick of the Shattering Blow: she stands still facing her target until the slam tick, then lands it. */
    private void tickShatteringBlow(ServerLevel server) {
        // For ticks 0 to 24 she holds still and faces the target. The slam lands on tick 25, and
        // she is idle again once the counter passes 40.
        if (shatterTick < SHATTER_SLAM_AT) {
            getNavigation().stop();
            setDeltaMovement(0, getDeltaMovement().y, 0);
            LivingEntity target = getTarget();
            if (target != null && target.isAlive()) getLookControl().setLookAt(target, 30f, 30f);
            server.sendParticles(ParticleTypes.CRIT, getX(), getY(0.2), getZ(), 2, 0.2, 0.05, 0.2, 0.02);
        } else if (shatterTick == SHATTER_SLAM_AT) {
            shatteringBlowLand(server);
        }
        if (++shatterTick > SHATTER_END) shatterTick = -1;
    }

    /** The slam: damages every foe within the radius, knocks it back and, unless it is CC-immune, up. */
    private void shatteringBlowLand(ServerLevel server) {
        double radius = 3.0 + abilityParam("shattering_blow", "radius");
        var stats = computeStats();
        // Example: with damage_mult 0.5, the multiplier is 2.6 × 1.5 = 3.9 times scaled attack
        // damage.
        double base = stats.get(StatKey.ATTACK_DAMAGE) * identityScalingPower(stats) * SHATTER_BASE_MULT
                * (1.0 + abilityParam("shattering_blow", "damage_mult"));
        boolean crit = stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) base *= 1.0 + stats.get(StatKey.CRIT_DMG);
        setDeltaMovement(0, getDeltaMovement().y, 0);
        Vec3 at = position();
        ShatterVfx.slam(server, at, radius, blockUnderfoot());
        for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(radius),
                e -> e.isAlive() && e != this && Threat.isFoeOf(this, e))) {
            // The inflated box is a cube, and this trims hits to a sphere around her feet
            // position.
            if (foe.position().distanceToSqr(at) > radius * radius) continue;
            foe.hurt(damageSources().mobAttack(this), (float) base);
            Vec3 away = foe.position().subtract(at);
            // A foe standing exactly on her position has no direction to be pushed in, so it takes
            // damage but no knockback.
            if (away.lengthSqr() > 1.0e-6) {
                // knockback pushes opposite to the vector it is given, so passing the negated
                // offset sends the foe away from her.
                foe.knockback(1.4, -away.x, -away.z);
                if (!ccImmune(foe)) foe.setDeltaMovement(foe.getDeltaMovement().add(0, 0.55, 0));
                // Marks the velocity change so it is sent to clients.
                foe.hurtMarked = true;
            }
        }
    }

    private BlockState blockUnderfoot() { return level().getBlockState(blockPosition().below()); }

    // ===== SERVER: El Huma — ice spears erupting at the target =====
    /** The point the spears erupt from: the cast-time centre of the caster's target. */
    private Vec3 elHumaCentre = null;

    public boolean isElHumaReady() { return hasAbility("el_huma") && skillCooldown <= 0 && elHumaTick < 0 && !isCasting(); }
    public boolean isCastingElHuma() { return elHumaTick >= 0; }
    /** Maximum cast range. */
    public double elHumaRange() { return EL_HUMA_CAST_RANGE; }
    /** Minimum cast range. */
    public double elHumaMinRange() { return EL_HUMA_MIN_RANGE; }

    public void castElHuma(LivingEntity target) {
        if (level() instanceof ServerLevel && isElHumaReady() && target != null) {
            playActionAnim("skill");
            elHumaTick = 0;
            elHumaCentre = target.getBoundingBox().getCenter();
            double faster = abilityParam("el_huma", "cast_speed");
            // Cast speed shortens the cooldown by at most half, with a floor of 20 ticks. Example:
            // 0.5 or more gives 110 ticks.
            skillCooldown = (int) Math.max(20, EL_HUMA_COOLDOWN * (1.0 - Math.min(0.5, faster)));
            CompanionSounds.play(this, "skill");
        }
    }

    /** One tick of El Huma: the gather effect until the eruption tick, then the eruption; idle again after the end. */
    private void tickElHuma(ServerLevel server) {
        Vec3 c = elHumaCentre;
        // With no stored centre, the cast is dropped instead of erupting at an unknown point.
        if (c == null) { elHumaTick = -1; return; }
        getNavigation().stop();
        double radius = EL_HUMA_BASE_RADIUS + abilityParam("el_huma", "radius");
        if (elHumaTick < EL_HUMA_ERUPT_AT) ElHumaVfx.gather(server, c, elHumaTick, EL_HUMA_ERUPT_AT, radius);
        else if (elHumaTick == EL_HUMA_ERUPT_AT) elHumaErupt(server, c, radius);
        // The centre is cleared along with the counter once tick 45 has passed.
        if (++elHumaTick > EL_HUMA_END) { elHumaTick = -1; elHumaCentre = null; }
    }

    /** The eruption: cryo damage to every foe within the radius, then a freeze (with the freeze trait) or a chill. */
    private void elHumaErupt(ServerLevel server, Vec3 c, double radius) {
        int spears = EL_HUMA_BASE_SPEARS + (int) abilityParam("el_huma", "spears");
        ElHumaVfx.erupt(server, c, radius, spears);
        var stats = computeStats();
        double base = stats.get(StatKey.ATTACK_DAMAGE) * identityScalingPower(stats) * EL_HUMA_BASE_MULT;
        boolean crit = stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) base *= 1.0 + stats.get(StatKey.CRIT_DMG);
        double chillSeconds = abilityParam("el_huma", "chill_seconds");
        // Freeze needs the trait, and it replaces the chill rather than stacking with it.
        double freezeSeconds = traitValue("freeze") > 0 ? abilityParam("el_huma", "freeze_seconds") : 0;
        for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(radius),
                e -> e.isAlive() && Threat.isFoeOf(this, e))) {
            if (foe.getBoundingBox().getCenter().distanceToSqr(c) > radius * radius) continue;
            foe.hurt(CompanionDamage.magic(level(), this, this), (float) base);
            ElementSystem.applyElement(this, foe, Element.CRYO, (float) base);
            if (freezeSeconds > 0) {
                // Seconds become ticks at 20 per second. For example, 1.5 s becomes 30 ticks.
                int ticks = (int) (freezeSeconds * 20);
                foe.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 250, false, false));
                foe.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 4, false, false));
                markChilled(foe, ticks);
            } else if (chillSeconds > 0) {
                int ticks = (int) (chillSeconds * 20);
                foe.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 1, false, true));
                markChilled(foe, ticks);
            }
        }
    }

    /** Chilled foes by UUID -> game time the chill ends. */
    private final Map<UUID, Long> chilled = new HashMap<>();
    private static final int ULTIMATE_COOLDOWN = 700;
    private static final int ULTIMATE_BURST_DELAY = 25;
    private static final int ULTIMATE_ANIM_TICKS = 43;
    private static final int ULTIMATE_BASE_DURATION = 260;
    static final double ULTIMATE_BURST_RADIUS = 5.0;
    private static final int FROZEN_WORLD_COOLDOWN = 1000;
    private static final int FROZEN_WORLD_BURST_DELAY = 20;
    private static final int FROZEN_WORLD_ANIM_TICKS = 30;
    private static final double FROZEN_WORLD_BASE_RADIUS = 5.0;
    private static final int FROZEN_WORLD_BASE_ICY_TICKS = 60;

    private void markChilled(LivingEntity foe, int ticks) {
        // A new chill overwrites the stored end time, even when it ends sooner than the old one.
        chilled.put(foe.getUUID(), level().getGameTime() + ticks);
    }

    /** Whether the foe is still chilled; an expired entry is dropped. */
    public boolean isChilled(LivingEntity foe) {
        Long until = chilled.get(foe.getUUID());
        if (until == null) return false;
        // The comparison is strict, so a foe still counts as chilled on its end tick itself.
        if (level().getGameTime() > until) {
            chilled.remove(foe.getUUID());
            return false;
        }
        return true;
    }

    public void consumeChill(LivingEntity foe) { chilled.remove(foe.getUUID()); }

    // ===== SERVER: El Fura =====

    public boolean isElFuraReady() { return hasAbility("wind_sphere") && skillCooldown <= 0 && elFuraTick < 0 && !isCasting(); }
    public boolean isCastingElFura() { return elFuraTick >= 0; }

    /** Starts El Fura at the caster's target (range/LoS gating lives in the AI). The sphere forms on the target. */
    public void castElFura(LivingEntity target) {
        if (level() instanceof ServerLevel && isElFuraReady() && target != null) {
            playActionAnim("skill");
            elFuraTick = 0;
            elFuraCentre = target.getBoundingBox().getCenter();
            // Example: cooldown_mult −0.5 gives 200 ticks. The 20-tick floor applies to any
            // multiplier at or below −0.95.
            skillCooldown = (int) Math.max(20, EL_FURA_COOLDOWN * (1.0 + abilityParam("wind_sphere", "cooldown_mult")));
        }
    }

    /** One tick of El Fura. All damage resolves on the burst tick. */
    private void tickElFura(ServerLevel server) {
        Vec3 c = elFuraCentre;
        if (c == null) { elFuraTick = -1; return; }
        getNavigation().stop();
        final double BASE_RADIUS = 2.6; // the sphere's core radius
        // Ticks 0 to 5 gather, 6 to 13 are sealed (pulsing from 9), 14 is the burst, and the cast
        // is idle after 23.
        if (elFuraTick <= EL_FURA_GATHER_END) ElFuraVfx.gather(server, c, elFuraTick, EL_FURA_GATHER_END, BASE_RADIUS);
        else if (elFuraTick < EL_FURA_BURST_AT) ElFuraVfx.sealed(server, c, BASE_RADIUS, elFuraTick >= EL_FURA_SEAL_AT);
        else if (elFuraTick == EL_FURA_BURST_AT) {
            elFuraBurst(server, c);
            ElFuraVfx.burst(server, c, BASE_RADIUS, EL_FURA_OUTER);
        }
        if (++elFuraTick > EL_FURA_END) { elFuraTick = -1; elFuraCentre = null; }
    }

    /** The burst: full damage inside the core radius, 25% in the outer ring up to the release radius; a crit
     *  refunds part of the cooldown; a granted Trance Focus boosts this burst (+15% unless the ability sets it). */
    private void elFuraBurst(ServerLevel server, Vec3 c) {
        final double BASE_RADIUS = 2.6;
        var stats = computeStats();
        double base = stats.get(StatKey.ATTACK_DAMAGE) * identityScalingPower(stats) * EL_FURA_BASE_MULT
                * (1.0 + abilityParam("wind_sphere", "damage_mult"));
        boolean crit = stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        if (crit) {
            base *= 1.0 + stats.get(StatKey.CRIT_DMG);
            double refund = abilityParam("wind_sphere", "cooldown_on_crit");
            // The cooldown was already set at cast time, so the refund shortens this cast's own
            // cooldown. For example, 2 s gives 40 ticks back, never going below 0.
            if (refund > 0 && skillCooldown > 0) skillCooldown = Math.max(0, skillCooldown - (int) (refund * 20));
        }
        // The focus is spent on use. An expired window simply fails the tick comparison.
        if (elFuraFocusUntil >= 0 && tickCount <= elFuraFocusUntil
                && traitValue("trance_focus") > 0) {
            double focus = abilityParam("wind_sphere", "focus_damage_mult");
            // A focus parameter of zero or less falls back to the default +15%.
            base *= 1.0 + (focus > 0 ? focus : TRANCE_FOCUS_BASE);
            elFuraFocusUntil = -1;
        }
        final double RELEASE_RADIUS = 4.6;
        double core2 = BASE_RADIUS * BASE_RADIUS;
        double graze2 = RELEASE_RADIUS * RELEASE_RADIUS;
        for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class, new AABB(c, c)
                .inflate(RELEASE_RADIUS), e -> e.isAlive() && Threat.isFoeOf(this, e))) {
            double dist2 = foe.getBoundingBox().getCenter().distanceToSqr(c);
            if (dist2 > graze2) continue;
            boolean inCore = dist2 <= core2;
            // The outer ring takes a quarter of the damage. For example, a base of 10 deals 2.5.
            double dmg = inCore ? base : base * EL_FURA_OUTER_FRACTION;
            foe.hurt(CompanionDamage.wind(level(), this, this), (float) dmg);
            ElementSystem.applyElement(this, foe, Element.ANEMO, (float) dmg);
            Vec3 away = foe.getBoundingBox().getCenter().subtract(c);
            if (away.lengthSqr() > 1.0e-6)
                foe.knockback(inCore ? 1.1 : 0.4, -away.x, -away.z);
        }
    }

    // ===== SERVER: Spirit Beam =====

    /** Plays the skill animation and queues the Spirit Beam to fire 8 ticks later. */
    public void castSpiritBeam() {
        if (!(level() instanceof ServerLevel) || !isSpiritBeamReady()) return;
        playActionAnim("skill");
        // The cooldown starts at cast time, not when the beam fires 8 ticks later.
        pendingSpiritBeam = SPIRIT_BEAM_DELAY;
        skillCooldown = (int) Math.max(20, SPIRIT_BEAM_COOLDOWN * (1.0 + abilityParam("skill", "cooldown_mult")));
    }

    /** The Great Spirit's Wrath -- throw a large ice energy ball that bursts on contact, optionally
     *  chilling. */
    private void throwSpiritBeam(ServerLevel server) {
        net.minecraft.world.entity.LivingEntity target = getTarget();
        // The current target is kept only if alive and within 16 blocks (compared squared: 256).
        // Otherwise the nearest live foe inside a 16-block box is picked instead. The box corners
        // reach past 16 blocks, so a corner foe can be chosen.
        if (target == null || !target.isAlive() || this.distanceToSqr(target) > SPIRIT_BEAM_RANGE * SPIRIT_BEAM_RANGE) {
            target = server.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                            getBoundingBox().inflate(SPIRIT_BEAM_RANGE),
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
        float radius = SPIRIT_BEAM_BASE_RADIUS + (float) abilityParam("skill", "radius") + (wrath ? 2f : 0f); // big ball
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
        if (shardStormTick == SHARD_LIFT_AT) {                    // wind-up done → rise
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
        if (shardStormTick == SHARD_LAUNCH_AT) {                    // mid-channel → the storm is unleashed
            // At tick 40 the lift is in its hang (1.0), so the volley leaves from her highest
            // point.
            if (stormShards.isEmpty()) launchShardStorm(server);   // conjure + fire
            else releaseShardStorm(server);                        // filed shards → homing volley
        }
        // Ending returns before the increment, so shardStormTick rests at -1 and isCasting()
        // releases her.
        if (shardStormTick >= SHARD_LAND_AT) {                    // ~3 s total — comes back down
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
    private int shardStormCount() { return SHARD_STORM_BASE_SHARDS + (int) abilityParam("shard_storm", "shard_count"); }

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
        if (t < SHARD_LIFT_AT) return 0.0;       // wind-up -- still planted
        if (t < 24) return (t - SHARD_LIFT_AT) / 12.0;  // ascent (12 ticks)
        if (t < SHARD_DESCEND_AT) return 1.0;       // hang (30 ticks = ~1.5 s)
        if (t < SHARD_LAND_AT) return 1.0 - (t - SHARD_DESCEND_AT) / 8.0;  // descent (8 ticks)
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
            pendingUltimateBurst = ULTIMATE_BURST_DELAY;
            // Intangibility (43 ticks) outlasts the 25-tick wind-up by 18 ticks, so she is still
            // untouchable just after the burst lands.
            ultimateIntangibleTicks = ULTIMATE_ANIM_TICKS;
            // The gauge is spent at cast time, not when the burst lands.
            ultimateEnergy.spend(ULTIMATE_COOLDOWN);
            CombatBarks.ultimate(this);
        }
    }

    /** The ultimate lands: nearby foes are knocked back, the Ascension window opens and
     *  nearby allies are cleansed. */
    private void ultimateBurst(ServerLevel server) {
        List<LivingEntity> foes = server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(ULTIMATE_BURST_RADIUS),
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
        ultimateActiveTicks = ULTIMATE_BASE_DURATION + (int) abilityParam("nereids_ascension", "duration_ticks");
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
    @Nullable private CartethyiaKit cartethyiaKit;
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
            int span = MoonlitMelancholy.OPEN_DELAY + MoonlitMelancholy.durationFor(this);
            pendingUltimateBurst = MoonlitMelancholy.OPEN_DELAY;
            ultimateIntangibleTicks = MoonlitMelancholy.CAST_TICKS;
            // This costs more than Nereid's Ascension (1200 against 700).
            ultimateEnergy.spend(MoonlitMelancholy.COOLDOWN);
            revealEyes(span + 100);
            ultimateWings = MoonlitMelancholy.WINGS_GONE_AT;
            ultimateWingTick = hasWingsOut() ? MoonlitMelancholy.WINGS_FORM_AT : 0;
        }
    }

    private void moonlitMelancholyEnd(ServerLevel server) {
        melancholyTicks = 0;
        MoonlitMelancholy.close(this, server, melancholyRadius);
        veilEyes();
        ultimateWings = 0;
        ultimateWingTick = 0;
        // Wings are stowed only if they are still in phase 6 at the close.
        if (getWingPhase() == WING_HELD) stowWings();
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
        if (melancholyTicks % MoonlitMelancholy.REFRESH == 0) MoonlitMelancholy.bless(this, server, melancholyRadius, melancholyTicks);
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
            pendingUltimateBurst = FROZEN_WORLD_BURST_DELAY;
            ultimateIntangibleTicks = FROZEN_WORLD_ANIM_TICKS;
            // Worked example: a cooldown_mult of -0.3 gives a cost of 700. The 40 floor keeps the
            // cost positive even when the multiplier reaches -0.96 or lower.
            ultimateEnergy.spend((int) Math.max(40,
                    FROZEN_WORLD_COOLDOWN * (1 + abilityParam("frozen_world", "cooldown_mult"))));
        }
    }

    /** The Frozen World lands -- a wide magic hit that freezes every surviving foe, leaving
     *  an icy-ground field behind. */
    private void frozenWorldBurst(ServerLevel server) {
        // One radius drives the hit box, the frost field and the VFX ring. The hit search is a
        // box, so foes in its corners beyond the round field are hit too.
        double radius = FROZEN_WORLD_BASE_RADIUS + abilityParam("frozen_world", "radius");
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
        int icyTicks = FROZEN_WORLD_BASE_ICY_TICKS + (int) abilityParam("frozen_world", "icy_ground_ticks");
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

    public boolean isFollowingOwner() {
        return isRecruited()
                && getCommandMode() == CommandMode.FOLLOW
                && !travelingHome;
    }

    public CommandMode getCommandMode() {
        // The enum ordinal is what gets synced, so reordering constants changes the meaning of
        // existing values.
        return CommandMode.byOrdinal(entityData.get(COMMAND_MODE));
    }

    public AttackPolicy getAttackPolicy() {
        return AttackPolicy.byOrdinal(entityData.get(ATTACK_POLICY));
    }

    public void setCommandMode(CommandMode mode) {
        // Commands take effect only on the server and only once recruited; anywhere else they are
        // silently ignored.
        if (!(level() instanceof ServerLevel) || getStage() != RecruitStage.RECRUITED) return;
        entityData.set(COMMAND_MODE, mode.ordinal());
        // Anchored modes pin the home to the current block with the mode's radius; every other
        // mode lifts the restriction.
        if (mode.isAnchored()) {
            restrictTo(blockPosition(), mode.radius);
        } else {
            clearRestriction();
        }
        getNavigation().stop();
    }

    public void cycleAttackPolicy() {
        if (!(level() instanceof ServerLevel) || getStage() != RecruitStage.RECRUITED) return;
        entityData.set(ATTACK_POLICY, getAttackPolicy().next().ordinal());
    }

    public void setAttackPolicy(AttackPolicy policy) {
        if (!(level() instanceof ServerLevel) || getStage() != RecruitStage.RECRUITED) return;
        entityData.set(ATTACK_POLICY, policy.ordinal());
        if (policy == AttackPolicy.PASSIVE) {
            // Switching to passive also drops the current target so an attack in progress stops.
            setTarget(null);
        }
    }

    public boolean isInteracting() {
        return getInteractingPlayer() != null;
    }

    /** The player currently talking to this companion; cleared once they die or wander more than 20 blocks off. */
    @Nullable
    public Player getInteractingPlayer() {
        if (interactingPlayerId == null) return null;
        Player player = level().getPlayerByUUID(interactingPlayerId);
        // The 400 is 20 squared, compared against squared distance to avoid a square root.
        if (player == null || !player.isAlive() || player.distanceToSqr(this) > 400.0) {
            interactingPlayerId = null;
            return null;
        }
        return player;
    }

    private void speakAfterInteraction() {
        if (voiceWhenAlone == null) return;
        String event = voiceWhenAlone;
        // The pending line is cleared before speaking, so it plays at most once.
        voiceWhenAlone = null;
        CompanionSounds.speak(this, event);
    }

    public void endInteraction() {
        setInteractingPlayer(null);
        speakAfterInteraction();
    }

    public void setInteractingPlayer(@Nullable Player player) {
        interactingPlayerId = player == null ? null : player.getUUID();
        getNavigation().stop();
    }

    @Nullable
    @Override
    public boolean canDisableShield() {
        if (super.canDisableShield()) return true;
        return cartethyia() != null && cartethyia().isBreakingGuards();
    }

    @Override
    public void setSprinting(boolean sprinting) {
        // A walk-only kit state turns every sprint request into a non-sprint.
        super.setSprinting(sprinting && (cartethyia() == null || !cartethyia().walksOnly()));
    }

    public boolean isCcImmune() {
        return cartethyia() != null && cartethyia().isFleurdelys();
    }

    public static boolean ccImmune(Entity e) {
        return e instanceof CompanionEntity c && c.isCcImmune();
    }

    /**
     * The kit is built lazily, and only for her. For any other companion this stays null and the
     * check repeats on every call, so callers must test for null.
     */
    public CartethyiaKit cartethyia() {
        if (cartethyiaKit == null && CartethyiaKit.isHer(this)) {
            cartethyiaKit = new CartethyiaKit(this);
        }
        return cartethyiaKit;
    }

    public int getCarteState() { return entityData.get(CARTE_STATE); }
    void setCarteState(int state) {
        // Writes only when the state actually changes.
        if (state != entityData.get(CARTE_STATE)) entityData.set(CARTE_STATE, state);
    }

    public int getCarteSwing() { return entityData.get(CARTE_SWING); }
    void setCarteSwing(int packed) { entityData.set(CARTE_SWING, packed); }
    void noteSwordSwing() { lastSwordSwingTick = tickCount; }

    /**
     * A null emoji or face keeps the current part and its timer untouched.
     */
    public void express(@Nullable CompanionExpression.Emoji emoji, int emojiFor,
                        @Nullable CompanionExpression.Face face, int faceFor) {
        if (level().isClientSide()) return;
        int packed = entityData.get(EXPRESSION);
        CompanionExpression.Emoji e = CompanionExpression.emojiOf(packed);
        CompanionExpression.Face f = CompanionExpression.faceOf(packed);
        if (emoji != null) { e = emoji; emojiTicks = emojiFor; }
        if (face != null)  { f = face;  faceTicks = faceFor; }
        entityData.set(EXPRESSION, CompanionExpression.pack(e, f));
    }

    private void tickExpression() {
        int packed = entityData.get(EXPRESSION);
        CompanionExpression.Emoji e = CompanionExpression.emojiOf(packed);
        CompanionExpression.Face f = CompanionExpression.faceOf(packed);
        // Each timer counts down once per tick and clears only its own part when it reaches 0.
        if (emojiTicks > 0 && --emojiTicks == 0) e = CompanionExpression.Emoji.NONE;
        if (faceTicks > 0 && --faceTicks == 0) f = CompanionExpression.Face.NONE;
        // A timed emoji overrides the sleep emoji; with no timer running, a sleeping companion
        // shows ZZZ.
        if (emojiTicks <= 0) {
            e = isSleeping() ? CompanionExpression.Emoji.ZZZ : CompanionExpression.Emoji.NONE;
        }
        int next = CompanionExpression.pack(e, f);
        // Writes only when the packed value changes.
        if (next != packed) entityData.set(EXPRESSION, next);
    }

    public int expressionEmoji() {
        return CompanionExpression.emojiOf(entityData.get(EXPRESSION)).ordinal();
    }

    public int expressionFace() {
        return CompanionExpression.faceOf(entityData.get(EXPRESSION)).ordinal();
    }

    public void addAffinity(int delta) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Positive deltas are scaled by the dominant emotion but never drop below 1. For example,
        // a delta of 1 with a multiplier of 0.4 rounds to 0 and is raised to 1. Negative deltas
        // are never scaled.
        if (delta > 0) delta = Math.max(1, (int) Math.round(delta * getDominantEmotion().affinityMult));
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        var store = CompanionProgress.get(sl);
        int before = store.affinity(id);
        int value = Mth.clamp(before + delta, -100, 100);
        store.setAffinity(id, value);
        entityData.set(AFFINITY, value);
        // The voice line plays only for a recruited companion, and only when the clamped value
        // lands in a higher phase than before.
        if (isRecruited() && AffinityPhase.fromAffinity(value).ordinal()
                > AffinityPhase.fromAffinity(before).ordinal()) {
            speakWhenQuiet("affinity_up");
        }
    }

    /** Negative deltas always apply; positive ones are capped at 3 per 7200-tick window. */
    public void applyConversationAffinity(int authoredDelta) {
        if (authoredDelta > 0) express(CompanionExpression.Emoji.HEART, 70, null, 0);
        else if (authoredDelta < 0) express(CompanionExpression.Emoji.ANGER, 70, CompanionExpression.Face.DARK, 120);
        // The emote is chosen before the zero and side checks, so a delta of 0 shows nothing and
        // changes nothing.
        if (authoredDelta == 0 || !(level() instanceof ServerLevel sl)) return;

        if (authoredDelta < 0) {
            addAffinity(authoredDelta);
            // Negative deltas bypass the window and cap entirely.
            conversationAffinityCue(sl, false);
            return;
        }

        ResourceLocation id = ResourceLocation.parse(getProfileId());
        var store = CompanionProgress.get(sl);
        long now = sl.getGameTime();
        long windowStart = store.conversationWindowStart(id);
        int gained = store.conversationGained(id);

        // The window is fixed, not sliding: it starts at the first positive grant after the old
        // window has run out, and Long.MIN_VALUE means no window was ever opened.
        if (windowStart == Long.MIN_VALUE || now - windowStart >= CONVERSATION_WINDOW_TICKS) {
            windowStart = now;
            gained = 0;
        }

        // A positive delta is cut to whatever remains of the cap of 3. For example, with 2 already
        // gained and a delta of 5, only 1 is granted. With 3 gained, nothing is granted and no cue
        // plays.
        int grant = Math.min(authoredDelta, Math.max(0, CONVERSATION_WINDOW_CAP - gained));
        if (grant > 0) {
            gained += grant;
            addAffinity(grant);
            conversationAffinityCue(sl, true);
        }
        store.setConversationWindow(id, windowStart, gained);
        syncConversationSpent(store, id);
    }

    private void conversationAffinityCue(ServerLevel sl, boolean warmed) {
        // Particles are skipped during combat.
        if (CombatState.fighting(this)) return;
        double x = getX();
        double y = getY() + 1.7;
        double z = getZ();
        if (warmed) {
            sl.sendParticles(ParticleTypes.HEART, x, y, z, 2, 0.22, 0.18, 0.22, 0.0);
        } else {
            sl.sendParticles(ParticleTypes.SMOKE, x, y, z, 5, 0.20, 0.16, 0.20, 0.01);
        }
    }

    private void syncConversationSpent(CompanionProgress store, ResourceLocation id) {
        boolean spent = store.conversationGained(id) >= CONVERSATION_WINDOW_CAP;
        // A value of 0 means not spent. Once 3 points are gained, the value is the end of the
        // window; a window starting at tick 1000 ends at tick 8200.
        long until = spent ? store.conversationWindowStart(id) + CONVERSATION_WINDOW_TICKS : 0L;
        entityData.set(CONVERSATION_SPENT_UNTIL, until);
    }

    public boolean isConversationSpent() {
        long until = entityData.get(CONVERSATION_SPENT_UNTIL);
        // Clients read only this synced tick, so they can grey out conversation without access to
        // the server-side store.
        return until > 0 && level().getGameTime() < until;
    }

    public StatBlock computeStats() {
        CompanionProfile profile = profile();
        SkillTree tree = SkillTreeRegistry.get(profile.id());
        List<StatModifier> modifiers = tree == null ? List.of() : tree.collectStatModifiers(getNodeRanks());

        double critAura = partyCritAuraBonus();
        double anchorAp = anchoredSpiritApBuff();
        double aloftAp = aloftApBonus();
        double pactAp = pactApBonus();
        double moodDamage = getDominantEmotion().damageMod + RaidenKit.attackPenalty(this);
        double lunarCrit = LunarSystem.critRate(this);
        double bsCrit = berserkCrit();
        double bsArmor = berserkArmor();
        double braced = bracedArmor();
        // The list is copied only when some bonus applies. List.of() cannot be added to, so it
        // must not be extended directly.
        if (critAura > 0 || anchorAp > 0 || pactAp != 0 || moodDamage != 0
                || bsCrit > 0 || bsArmor > 0 || braced > 0 || lunarCrit > 0 || aloftAp > 0) {
            modifiers = new ArrayList<>(modifiers);
            if (lunarCrit > 0) modifiers.add(StatModifier.add(StatKey.CRIT_RATE, lunarCrit));
            if (bsCrit > 0) modifiers.add(StatModifier.add(StatKey.CRIT_RATE, bsCrit));
            if (bsArmor > 0) modifiers.add(StatModifier.add(StatKey.ARMOR, bsArmor));
            if (braced > 0) modifiers.add(StatModifier.add(StatKey.ARMOR, braced));
            if (critAura > 0) modifiers.add(StatModifier.add(StatKey.CRIT_RATE, critAura));
            if (anchorAp > 0) modifiers.add(StatModifier.add(StatKey.ABILITY_POWER, anchorAp));
            if (aloftAp > 0) modifiers.add(StatModifier.add(StatKey.ABILITY_POWER, aloftAp));
            if (pactAp != 0)  modifiers.add(StatModifier.add(StatKey.ABILITY_POWER, pactAp));
            // Mood is a percentage of total attack damage; every other bonus is a flat add. Pact
            // power is checked with != 0 because it may be negative.
            if (moodDamage != 0) modifiers.add(StatModifier.percentTotal(StatKey.ATTACK_DAMAGE, moodDamage));
        }
        return StatBlock.compute(baseStats(profile), modifiers, profile.identity().cannotCrit());
    }

    private double aloftApBonus() {
        double per = traitValue("aloft_power");
        if (per <= 0) return 0;
        // Reads as flying, or airborne with wings out; standing on the ground with wings out gives
        // no bonus.
        return (isFlying() || !onGround() && hasWingsOut()) ? per : 0;
    }

    private double partyCritAuraBonus() {
        double best = 0;
        for (CompanionEntity ally : level().getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(10.0), a -> a != this && a.isAlive())) {
            if (sameParty(ally)) {
                // Only the strongest nearby ally counts; auras do not stack. A trait value of 15
                // becomes a crit rate of 0.15.
                best = Math.max(best, ally.traitValue("party_crit_rate") / 100.0);
            }
        }
        return best;
    }

    private boolean sameParty(CompanionEntity other) {
        // A companion without an owner never shares a party, not even with another unowned one.
        return getOwner() != null && getOwner().equals(other.getOwner());
    }

    private Map<StatKey, Double> baseStats(CompanionProfile profile) {
        CompanionStats stats = profile.stats().atLevel(getLevel(), classification().role());
        EnumMap<StatKey, Double> base = new EnumMap<>(StatKey.class);
        base.put(StatKey.MAX_HEALTH, stats.maxHealth());
        base.put(StatKey.MOVEMENT_SPEED, stats.movementSpeed());
        base.put(StatKey.ATTACK_DAMAGE, stats.attackDamage());
        base.put(StatKey.ARMOR, stats.armor());
        base.put(StatKey.KNOCKBACK_RESISTANCE, stats.knockbackResistance());
        base.put(StatKey.FOLLOW_RANGE, stats.followRange());

        CompanionIdentity identity = profile.identity();
        // Vanilla-backed keys come from the level-scaled stats above; every other key takes its
        // base from the identity.
        for (StatKey key : StatKey.values()) {
            if (!key.isVanilla()) {
                base.put(key, identity.base(key));
            }
        }
        return base;
    }

    public void applyProfileStats() {
        if (!(level() instanceof ServerLevel)) return;
        StatBlock stats = computeStats();

        setBaseAttribute(Attributes.MAX_HEALTH, stats.get(StatKey.MAX_HEALTH));
        setBaseAttribute(Attributes.MOVEMENT_SPEED, stats.get(StatKey.MOVEMENT_SPEED));
        setBaseAttribute(Attributes.ATTACK_DAMAGE, stats.get(StatKey.ATTACK_DAMAGE));
        setBaseAttribute(Attributes.ARMOR, stats.get(StatKey.ARMOR));
        setBaseAttribute(Attributes.KNOCKBACK_RESISTANCE, stats.get(StatKey.KNOCKBACK_RESISTANCE));
        setBaseAttribute(Attributes.FOLLOW_RANGE, stats.get(StatKey.FOLLOW_RANGE));

        // A lower max health, for example after a respec, would otherwise leave current health
        // above the cap.
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    /** Three skill points per level plus stored bonus points, minus what the tree already spent. */
    public int availablePoints() {
        SkillTree tree = SkillTreeRegistry.get(ResourceLocation.parse(getProfileId()));
        int spent = tree == null ? 0 : tree.spentPoints(getNodeRanks());
        int bonus = level() instanceof ServerLevel sl
                ? CompanionProgress.get(sl).bonusPoints(ResourceLocation.parse(getProfileId()))
                : 0;
        // On the client the bonus is always 0, so the result there leaves out bonus points. For
        // example, level 5 with 2 bonus and 10 spent gives 7 on the server and 5 on the client.
        return 3 * getLevel() + bonus - spent;
    }

    public boolean purchaseNode(String nodeId) {
        if (!(level() instanceof ServerLevel sl)) return false;
        SkillTree tree = SkillTreeRegistry.get(ResourceLocation.parse(getProfileId()));
        if (tree == null) return false;
        SkillNode node = tree.node(nodeId);
        if (node == null) return false;

        ResourceLocation id = ResourceLocation.parse(getProfileId());
        var store = CompanionProgress.get(sl);
        Map<String, Integer> ranks = store.nodeRanks(id);
        if (!tree.canBuy(node, ranks)) return false;
        int cost = tree.nextRankCost(node, ranks);
        // A negative cost is always refused, as is any cost above the points left.
        if (cost < 0 || cost > availablePoints()) return false;

        // The rank is read before the write, so an unranked node goes to rank 1. The synced string
        // is then rebuilt from the store rather than from this map.
        store.setNodeRank(id, nodeId, ranks.getOrDefault(nodeId, 0) + 1);
        entityData.set(NODE_RANKS, serializeRanks(store.nodeRanks(id)));
        applyProfileStats();
        return true;
    }

    public void respecSkills() {
        if (!(level() instanceof ServerLevel sl)) return;
        CompanionProgress.get(sl)
                .respecNodes(ResourceLocation.parse(getProfileId()));
        // An empty string syncs the respec to clients as no ranks at all.
        entityData.set(NODE_RANKS, "");
        applyProfileStats();
    }

    public void setCompanionLevel(int newLevel) {
        if (!(level() instanceof ServerLevel sl)) return;
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress.get(sl).setLevel(id, newLevel);
        // The values read back from the store are synced, not newLevel, so clients see whatever
        // the store kept.
        entityData.set(LEVEL, CompanionProgress.get(sl).level(id));
        entityData.set(XP, CompanionProgress.get(sl).xp(id));
        applyProfileStats();
    }

    public void gainXp(int amount) {
        if (!(level() instanceof ServerLevel sl) || amount <= 0) return;
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        var progress = CompanionProgress.get(sl);
        int gained = progress.addXp(id, amount);
        entityData.set(XP, progress.xp(id));
        // Stats are reapplied before healing so that the heal fills the new, higher max health.
        if (gained > 0) {
            entityData.set(LEVEL, progress.level(id));
            applyProfileStats();
            setHealth(getMaxHealth());
            onLevelUp(sl);
        }
    }

    private void onLevelUp(ServerLevel sl) {
        sl.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.NEUTRAL, 0.7f, 1.4f);
        Vec3 c = getBoundingBox().getCenter();
        sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, c.x, c.y + 0.3, c.z, 34, 0.45, 0.7, 0.45, 0.1);
        sl.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 0.3, c.z, 14, 0.3, 0.6, 0.3, 0.05);
        addMoodlet(Moodlet.ofMinutes(Emotion.HAPPY, 4, 8, "Grew stronger"));
        speakWhenQuiet("level_up");
    }

    private void setBaseAttribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    private boolean flightReady = false;

    private static final float REGEN_PER_SECOND = 0.0125F;
    private static final float REGEN_MIN_PER_SECOND = 0.25F;
    private static final int BLOOD_TOLL_GRACE = 60;

    /** Spirits switch once, server-side, to flying movement and navigation without gravity. */
    private void ensureSpiritFlight() {
        // The flag makes the switch one-time. The client never switches, and non-spirits keep
        // their ground controls.
        if (flightReady || level().isClientSide() || !profile().isSpirit()) return;
        moveControl = new FlyingMoveControl(this, 20, true);
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level());
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        nav.setCanPassDoors(true);
        navigation = nav;
        setNoGravity(true);
        flightReady = true;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Any one of these sources cancels fall damage outright.
        if (profile().isSpirit()
                || traitValue("no_fall_damage") > 0
                || traitValue("glide") > 0
                || traversal.protectsFromFall()
                || HarleyKit.protectsFromFall(this)) {
            return false;
        }
        return super.causeFallDamage(distance, multiplier, source);
    }
    /** The last conversation she had worth following up on, or null once it's been talked through. */
    /**
     * This can be null; readers check for that before use.
     */
    /** The last conversation, for follow-up replies; cleared after two minutes. */
    private RecentConversation recentConversation;

    /** Tick at which the dodge strike resolves (-1 = none). */
    private int dodgeStrikeTick = -1;
    /** Speed of the current dodge drive. */
    private double dodgeDriveSpeed = DODGE_DRIVE_SPEED;

    /** The nearby recruited companion this spirit is bound to, sharing the given owner and
     *  following; null if none. */
    @Nullable
    private CompanionEntity findBondPartner(@Nullable LivingEntity owner) {
        // Both an owner and a spiritOf profile are required, otherwise there is no partner.
        if (owner == null || profile().spiritOf() == null)
            return null;
        String bonded = profile().spiritOf().toString();
        // Partners are searched within 48 blocks. If several match, the first one returned is
        // used.
        return level().getEntitiesOfClass(CompanionEntity.class, getBoundingBox().inflate(48),
                        c -> c != this && c.isRecruited() && bonded.equals(c.getProfileId())
                                && owner.equals(c.getOwner())
                                && c.getCommandMode() == CommandMode.FOLLOW)
                .stream().findFirst().orElse(null);
    }
    /** The spirit's bond partner to anchor to, or null. */
    @Nullable
    public CompanionEntity findAnchorCompanion() {
        // Non-spirits always get null.
        return profile().isSpirit() ? findBondPartner(getOwner()) : null;
    }
    /** The spirit's bond partner for {@code player}, or null. */
    @Nullable
    public CompanionEntity findReunionPartner(net.minecraft.world.entity.player.Player player) {
        return profile().isSpirit() ? findBondPartner(player) : null;
    }

    /** Damped flight seek: eases velocity 0.3 of the way per tick toward a velocity aimed at
     *  {@code target} and capped at {@code maxSpeed}. */
    public void steerFlightToward(Vec3 target, double maxSpeed) {
        Vec3 to = target.subtract(position());
        double dist = to.length();
        // Below 1e-3 blocks the desired velocity is zero, which avoids dividing by a near-zero
        // distance. The desired speed is 0.35 of the distance, capped at maxSpeed. Example: 2
        // blocks away with maxSpeed 1 gives a speed of 0.7, and from rest the first tick adds
        // 0.21.
        Vec3 desired = dist < 1.0E-3 ? Vec3.ZERO
                : to.scale(Math.min(maxSpeed, dist * 0.35) / dist);
        Vec3 vel = getDeltaMovement();
        setDeltaMovement(vel.add(desired.subtract(vel).scale(0.3)));
        hasImpulse = true;
    }

    @Override
    public void tick() {
        super.tick();
        // RaidenKit ticks on the server before the other kit and combat updates.
        if (!level().isClientSide()) RaidenKit.tick(this);
        ensureSpiritFlight();
        tickFlightFeel();
        tickEyes();
        // On the client, the first observed form is recorded once, before any change is compared.
        if (level().isClientSide() && !formPrimed) { formPrimed = true; formShown = getForm(); }
        if (!level().isClientSide()) {
            tickExpression();
            if (level() instanceof net.minecraft.server.level.ServerLevel kitServer
                    && cartethyia() != null) {
                cartethyia().tick(kitServer);
                // CC immunity strips slowness and levitation and breaks any freeze.
                if (isCcImmune()) {
                    removeEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN);
                    removeEffect(net.minecraft.world.effect.MobEffects.LEVITATION);
                    ChillSystem.breakFreeze(this);
                }
            }
            tickEternalTides();
            ColumbinaCharged.tick(this);
            tickTideMeter();
            if (level() instanceof net.minecraft.server.level.ServerLevel sensesServer) {
                senses.tick(sensesServer);
                traversal.tick(sensesServer);
                // Harley's kit only: tick it, sync the shown weapon (+16 while in Mayhem)
                // and watch for projectiles to evade.
                if (HarleyKit.isHer(this)) {
                    HarleyKit.tick(this, sensesServer);
                    // The low bits carry the weapon shown, and 16 is OR'd in while Mayhem is on.
                    // The result must fit in a byte.
                    entityData.set(KIT_WEAPON, (byte) (HarleyKit.weaponShown(this)
                            | (HarleyKit.mayhem(this) ? 16 : 0)));
                    Evade.watchProjectiles(this);
                }
            }
            syncLookFocus();
            updateSwingSlow();
            updateMovementTraits();
            if (level() instanceof net.minecraft.server.level.ServerLevel eatServer) {
                tickConsuming(eatServer);
                tickOffer(eatServer);
                updateProp();
                tickFormHold();
                tickWaterWalk();
                updateWaterForm(eatServer);
                tickAuthority(eatServer);
                // The form policy is re-evaluated only once a second.
                if (tickCount % 20 == 0) updateFormPolicy();
            }
            updateCrouch();
            updateEnchant();
            if (level() instanceof net.minecraft.server.level.ServerLevel roseServer) {
                tickBubbleCast(roseServer);
                tickShieldThrow(roseServer);
                tickStagger(roseServer);
                tickHealingTears(roseServer);
                if (tickCount % 20 == 0) { updateBubble(roseServer); updateTearsDecision(roseServer); }
            }
            // Shield and held-weapon sync runs every 10 ticks.
            if (tickCount % 10 == 0) { syncCarriesShield(); syncHeldWeapon(); }
            if (getUpTicks > 0) getUpTicks--;
        }
        tickFlight();
        tickSwim();
        tickWingCatch();
        tickSpeech();
        com.lanvetix.wanderers.DevHooks.server.noteBody(this);
        if (level().isClientSide() && profile().isSpirit()) sampleClientFlySpeed();
        // Client: airborne pose; "v_" kit clips pin the body yaw to the head yaw.
        if (level().isClientSide()) { tickAirState(); if (getKitClip().startsWith("v_")) { yBodyRot = getYRot(); yBodyRotO = yRotO; } }
        // While downed the body holds the yaw it had when it went down.
        if (isDowned()) {
            // The yaw is captured only on the first downed tick. Leaving the downed state clears
            // the latch, so the next downing captures a fresh yaw.
            if (!downedYawCaptured) { downedYawCaptured = true; downedBodyYaw = yBodyRot; }
            yBodyRot = downedBodyYaw;
            yBodyRotO = downedBodyYaw;
            setYRot(downedBodyYaw);
            yRotO = downedBodyYaw;
        } else downedYawCaptured = false;
        if (level() instanceof net.minecraft.server.level.ServerLevel skillServer) {
            // A held-back companion never stays in the world.
            if (CompanionRegistry.isHeldBack(net.minecraft.resources.ResourceLocation.parse(getProfileId()))) {
                discard(); return;
            }
            // Euthymia figures skip the body check, the skill timers and the rest of this block.
            if (isEuthymiaFigure()) return;
            // Apparitions live only while DreamGate holds them; everyone else gets the
            // single-body check every 40 ticks.
            if (storyApparition) {
                if (!com.lanvetix.wanderers.world.DreamGate.isLiveApparition(getUUID())) { discard(); return; }
            } else if (--bodyCheckCooldown <= 0) {
                bodyCheckCooldown = BODY_CHECK_INTERVAL;
                // A true result ends this tick with no further work.
                if (enforceSingleBody(skillServer)) return;
            }
            // While downed, only tickDowned runs, and tick() returns here. Everything below is
            // skipped for downed companions, including the once-a-second, home and regen blocks.
            if (downedTicks > 0) { tickDowned(skillServer); return; }
            if (isMeleeFighter()) {
                updateBerserk(skillServer);
                tickRise(skillServer);
                // Non-sword melee fighters stand still while attacking. Horizontal motion is
                // zeroed, and vertical motion is kept.
                if (isAttacking() && !fightsWithSword()) {
                    getNavigation().stop();
                    setDeltaMovement(0, getDeltaMovement().y, 0);
                }
                if (attackRecoilTicks > 0) {
                    attackRecoilTicks--;
                    // Recoil replaces the horizontal velocity with the stored direction at 0.35
                    // blocks per tick, each tick it lasts.
                    setDeltaMovement(attackRecoilDirX * ATTACK_RECOIL_SPEED, getDeltaMovement().y,
                            attackRecoilDirZ * ATTACK_RECOIL_SPEED);
                    hasImpulse = true;
                }
                // dodgeStrikeTick is an absolute tickCount, not a countdown. The strike resolves
                // only once, because the tick is reset before resolveDodgeStrike runs.
                if (dodgeStrikeTick >= 0 && tickCount >= dodgeStrikeTick) {
                    dodgeStrikeTick = -1;
                    resolveDodgeStrike();
                }
                // Clear the dodge target once the roll clip has run its 26 ticks.
                if (entityData.get(DODGE_TARGET_ID) >= 0
                        && animClock() - entityData.get(DODGE_ANIM_TICK) > 26)
                    entityData.set(DODGE_TARGET_ID, -1);
            }
            // Dodge drive: stand still through the delay, then launch and carry for 7 ticks.
            if (dodgeDriveDelay > 0) {
                getNavigation().stop();
                setDeltaMovement(0, getDeltaMovement().y, 0);
                // After the delay the launch adds the leap height once. The chosen speed is stored
                // so the next 7 carry ticks use the same speed. Those carry ticks keep the current
                // vertical velocity, so gravity takes over again.
                if (--dodgeDriveDelay == 0) {
                    double drive = dodgeDriveSpeed();
                    setDeltaMovement(dodgeDirX * drive, dodgeLeapHeight(), dodgeDirZ * drive);
                    hasImpulse = true; hurtMarked = true; dodgeDriveSpeed = drive;
                    dodgeDriveTicks = DODGE_DRIVE_TICKS;
                }
            }
            if (dodgeDriveTicks > 0) {
                dodgeDriveTicks--;
                getNavigation().stop();
                setDeltaMovement(dodgeDirX * dodgeDriveSpeed, getDeltaMovement().y,
                        dodgeDirZ * dodgeDriveSpeed);
                hasImpulse = true;
            }
            tickPendingVoice();
            // Idle ambient line — only when awake, not resting, casting or fighting,
            // and not already voicing one.
            if (--ambientSoundCooldown <= 0) {
                // The cooldown is reset before the gates are checked. A line that gets suppressed
                // waits for the next window of 300–799 ticks rather than retrying each tick.
                ambientSoundCooldown = 300 + getRandom().nextInt(500);
                boolean fighting = CombatState.fightingFoe(this)
                        || (getOwner() instanceof net.minecraft.server.level.ServerPlayer o
                            && CombatState.partyFighting(this, o));
                if (isAlive() && !isSleeping() && !isSpiritResting() && !isCasting()
                        && !fighting && !CompanionSounds.hasVoice(this, "ambient"))
                    CompanionSounds.play(this, "ambient");
            }
            // This is a hysteresis latch. The line is announced below 30% health and re-armed only
            // above 50%, so hovering near 30% does not repeat it.
            float hpFraction = getHealth() / getMaxHealth();
            if (!lowHpAnnounced && isAlive() && hpFraction < 0.3f) {
                lowHpAnnounced = true;
                if (!isSleeping() && !isSpiritResting()) CompanionSounds.speak(this, "low_hp");
            } else if (lowHpAnnounced && hpFraction > 0.5f) lowHpAnnounced = false;
            // Anchored spirits run their skill cooldown faster: an extra tick every
            // cdExtraInterval ticks (at least every other tick).
            double anchorCd = (skillCooldown <= 0 && ultimateEnergy.isFull())
                    ? 0 : anchoredSpiritCooldownFraction();
            int cdExtraInterval = anchorCd > 0
                    ? Math.max(2, (int) Math.round(1.0 / anchorCd)) : 0;
            if (skillCooldown > 0) {
                skillCooldown--;
                // The skillCooldown > 0 check keeps the extra decrement from pushing the cooldown
                // below zero.
                if (cdExtraInterval > 0 && skillCooldown > 0 && tickCount % cdExtraInterval == 0) skillCooldown--;
            }
            // A pending countdown set to n fires on the (n+1)th server tick after it is set: 0
            // fires on the next tick. A value of -1 stays idle.
            if (pendingKurageSpawn >= 0 && --pendingKurageSpawn < 0) spawnBakeKurage(skillServer);
            if (pendingSpiritBeam >= 0 && --pendingSpiritBeam < 0) throwSpiritBeam(skillServer);
            if (elFuraTick >= 0) tickElFura(skillServer);
            if (elHumaTick >= 0) tickElHuma(skillServer);
            if (shatterTick >= 0) tickShatteringBlow(skillServer);
            tickIntercept();
            tickClairvoyance();
            // Once the storm is over, a leftover hover (or no-gravity with nothing holding it
            // up) ends: gravity returns and the held shards are discarded.
            if (shardStormTick >= 0) tickShardStorm(skillServer);
            else if (shardStormHovering || (!profile().isSpirit() && !flying && isNoGravity()
                    && !(cartethyia() != null && cartethyia().isAirborne()))) {
                shardStormHovering = false; setNoGravity(false); discardHeldShards();
            }
            ultimateEnergy.tick(this, skillServer, hasUltimateKit());
            // Anchored spirits also gain ultimate charge on the same faster cadence.
            if (cdExtraInterval > 0 && tickCount % cdExtraInterval == 0) ultimateEnergy.gain(0.1f);
            // The synced bar value is refreshed every 5 ticks. -1 tells clients that this
            // companion has no ultimate kit.
            if (tickCount % 5 == 0)
                entityData.set(ULTIMATE_ENERGY, hasUltimateKit() ? ultimateEnergy.fraction() : -1f);
            if (pendingUltimateBurst >= 0 && --pendingUltimateBurst < 0) {
                if (hasAbility("trilune_blessing")) moonlitMelancholyOpen(skillServer);
                else if (hasAbility("frozen_world")) frozenWorldBurst(skillServer);
                else ultimateBurst(skillServer);
            }
            // The 30-tick burst visual, stepped by elapsed phase.
            if (burstFxTicks > 0) {
                // The phase runs from 0 (burstFxTicks = 30) to 29 (burstFxTicks = 1), out of 30.
                UltimateVfx.burstStep(skillServer, this, 30 - burstFxTicks, 30);
                burstFxTicks--;
            }
            if (ultimateIntangibleTicks > 0) ultimateIntangibleTicks--;
            // Everlasting contract: every 5s a spirit shields its guard target.
            if (isSpirit() && tickCount % 100 == 0
                    && traitValue("everlasting_contract") > 0) {
                var ward = spiritGuardTarget();
                if (ward != null && ward.isAlive()) {
                    // The shield lasts 120 ticks, longer than the 100-tick grant interval.
                    Shields.grant(ward, 4.0f, 120);
                    net.minecraft.world.phys.Vec3 wc = ward.getBoundingBox().getCenter();
                    skillServer.sendParticles(net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                            wc.x, wc.y, wc.z, 24, 0.5, 0.7, 0.5, 0.02);
                    skillServer.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                            wc.x, wc.y, wc.z, 8, 0.45, 0.6, 0.45, 0.01);
                }
            }
            // Dodge timers.
            if (dodgeCooldown > 0) dodgeCooldown--;
            if (dodgeIframeTicks > 0) dodgeIframeTicks--;
            if (dodgeFacingTicks > 0) {                     // hold the body on the dodge heading
                dodgeFacingTicks--;
                if (!isFlying()) faceYaw(dodgeFacingYaw);
            }
            // This counter only runs down while not flying, unlike the dodge facing counter above,
            // which counts down regardless.
            if (attackFacingTicks > 0 && !isFlying()) {        // keep facing the swing
                attackFacingTicks--;
                faceYaw(attackFacingYaw);
            }
            if (contractCooldown > 0) contractCooldown--;
            // Ice shell: no rising, frozen in place, ignored by nearby mobs; shatters when it ends.
            if (contractShellTicks > 0) {
                contractShellTicks--;
                // Min(0, y) lets the companion keep falling but never rise. The freeze counter is
                // held 200 ticks past the threshold so it stays frozen all shell long. Every Mob
                // within 24 blocks targeting it is cleared on each tick.
                setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
                hurtMarked = true;
                setTicksFrozen(getTicksRequiredToFreeze() + 200);
                getNavigation().stop();
                for (net.minecraft.world.entity.Mob m : skillServer.getEntitiesOfClass(
                        net.minecraft.world.entity.Mob.class, getBoundingBox().inflate(24)))
                    if (m.getTarget() == this) m.setTarget(null);
                // The shatter happens on the same tick the counter reaches zero, so it runs
                // exactly once per shell.
                if (contractShellTicks == 0) shatterIce(skillServer);
            }
            // Ice walk: while standing idle on slippery blocks, horizontal drift is halved.
            if (traitValue("ice_walk") > 0 && onGround() && getNavigation().isDone()) {
                var below = blockPosition().below();
                // Vanilla default friction is 0.6, so only slipperier blocks such as ice qualify.
                // The drift is halved again on every tick.
                if (level().getBlockState(below).getBlock().getFriction() > 0.6f)
                    setDeltaMovement(getDeltaMovement().x * 0.5, getDeltaMovement().y,
                            getDeltaMovement().z * 0.5);
            }
            // Active ultimate: garment aura, plus water walking where the trait allows it.
            if (ultimateActiveTicks > 0) {
                UltimateVfx.garmentAura(skillServer, this, ultimateActiveTicks);
                if (traitValue("walk_on_water_during_ult") > 0) walkOnWater(skillServer);
                ultimateActiveTicks--;
            }
            tickMoonlitMelancholy(skillServer);
            tickOniForm(skillServer);
            if (tickCount % 20 == 0) updatePactBond();
        }
        // Once a second: storage state, moodlets, follow-ups, combat voice and offers.
        if (level() instanceof ServerLevel server && tickCount % 20 == 0) {
            ResourceLocation id = ResourceLocation.parse(getProfileId());
            // A downloaded profile that is not enabled is removed, and the rest of this tick is
            // skipped.
            if (CompanionStorage.isDownloaded(id) && !CompanionStorage.isEnabled(id)) {
                discard(); return;
            }
            CompanionProgress store = CompanionProgress.get(server);
            boolean expired = store.tickMoodlets(id, 20);
            if (expired || !store.moodlets(id).isEmpty()) syncMood(store, id);
            // 2400 ticks is two minutes of game time.
            if (recentConversation != null && server.getGameTime() - recentConversation.time > 2400L)
                clearFollowup();
            updateCombatVoice();
            CompanionOffers.consider(this, server);
            updateMorningstarOwnership(server);
            updateWeaponDrawn(server);
            if (getStage() == RecruitStage.RECRUITED) updateAwakeningDiscord(server);
            updateHydroSense(server);
            if (getStage() == RecruitStage.RECRUITED) {
                calmAquaticFoes(server);
                updateKokomiAuras(server);
            }
        }
        // Every 5s: stranding check, and the last-seen place of a recruit.
        if (level() instanceof ServerLevel seenServer && (tickCount % 100 == 0 && !isRemoved())) {
            updateStrandedFromLeader(seenServer);
            // The stranding check may remove the entity. Returning here keeps a removed companion
            // from writing a last-seen place.
            if (isRemoved()) return;
            if (isRecruited())
                CompanionProgress.get(seenServer).setLastSeen(ResourceLocation.parse(getProfileId()),
                        blockPosition(), seenServer.dimension().location().toString());
        }
        // Every 5s for recruits: mood, story, relationships and party talk.
        if (level() instanceof ServerLevel moodServer
                && (tickCount % 100 == 0 && !isRemoved() && getStage() == RecruitStage.RECRUITED)) {
            updateAmbientMood(moodServer);
            updateStoryTopics(moodServer);
            updateRelationships(moodServer);
            updatePresenceBuff(moodServer);
            updateAwakeningMission(moodServer);
            ManaPact.checkBroken(moodServer, this);
            updateTattle(moodServer);
            FormationTalk.maybeTalk(moodServer, this);
            VillagerGrief.checkForLosses(this, getOwner() instanceof Player owner ? Audience.party(owner) : null);
            tryPartyChatter(moodServer);
        }
        // Home: walk home while traveling, otherwise check the home anchor every 5s.
        if (level() instanceof ServerLevel homeServer) {
            // While travelingHome is set, the 100-tick home anchor and home-life checks do not
            // run.
            if (travelingHome) tickGoHome(homeServer);
            else if (tickCount % 100 == 0) {
                updateHomeAnchor(homeServer);
                if (!isRemoved()) {
                    updateHomeLife(homeServer);
                    updateTattle(homeServer);
                }
            }
        }
        // Regen runs once a second on the server, after every other update in this tick.
        if (!level().isClientSide && !isRemoved() && tickCount % 20 == 0) tickPassiveRegen();
    }
    private static final int REGEN_AFTER_ATTACK = 300;  // 15s since last hit by an attacker
	/**
	 * Halved for the same reason: "now - lastOwnerStrikeTick" must stay positive and large, so the
	 * owner's very first strike always counts as a first blow.
	 */
	private long lastOwnerStrikeTick = Long.MIN_VALUE / 2; // game time of the owner's last strike
    private static final int REGEN_AFTER_ANY_DAMAGE = 100;  // 5s since last damage
    private int lastDamageTick = Integer.MIN_VALUE / 2;   // so regen isn't blocked early on
    private int lastAttackedTick = Integer.MIN_VALUE / 2; // last hit from an attacking entity
    private static final int OWNER_STRIKE_GRACE = 200;
    /** Game time before which the follow teleport is suppressed. */
    private long noFollowTeleportUntil = Long.MIN_VALUE / 2;

    private static final double SEEN_RANGE = 20;
    /**
     * 6000 ticks is five minutes.
     */
    private static final long ABSENCE_FLOOR = 6000; // ~5 minutes
    /**
     * 600 ticks is thirty seconds.
     */
    private static final int HOMECOMING_WINDOW = 600; // 30 seconds
    /*
     * Homecoming: how long and how far the player was away when he came back to her, and the game
     * time until which the reunion counts as current.
     */
    private long absenceTicks;
    private int absenceBlocks;

    private static final int BUBBLE_MIN_TICKS = 100;   // 5s
    private static final int BUBBLE_MAX_TICKS = 260;   // 13s
    private static final float BUBBLE_TICKS_PER_CHAR = 2.4f;
    private static final int BUBBLE_BASE_TICKS = 40;

    /** Keeps the follow teleport from pulling this companion for {@code ticks}. */
    public void suppressFollowTeleport(int ticks) {
        // This is an absolute game-time deadline, so it counts down across ticks without being
        // decremented.
        noFollowTeleportUntil = level().getGameTime() + ticks;
    }

    public boolean followTeleportSuppressed() {
        return level().getGameTime() < noFollowTeleportUntil;
    }

    /** Records when the companion last took any damage, and when it was last hit by an
     *  entity, so passive regen waits for a lull. */
    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        super.actuallyHurt(source, amount);
        if (!level().isClientSide) {
            // This is server-side only. Any damage stamps lastDamageTick, and only damage with a
            // causing entity also stamps lastAttackedTick.
            lastDamageTick = tickCount;
            if (source.getEntity() != null) lastAttackedTick = tickCount;
        }
    }
    /** Ticks since this companion last took any damage. */
    public int ticksSinceDamage() { return tickCount - lastDamageTick; }

    /** Slow out-of-combat self-regen, run server-side once a second: waits 15s after a hit
     *  from an attacker, 5s after any damage and 3s after a blood toll. */
    private void tickPassiveRegen() {
        // Regen is skipped when dead, downed, rising or already at full health.
        if (!isAlive() || isDowned() || isRising() || getHealth() >= getMaxHealth()) return;
        if (CombatState.fighting(this)) return;                                  // never while in a fight
        if (tickCount - lastAttackedTick < REGEN_AFTER_ATTACK) return;           // hasn't been attacked recently
        if (tickCount - lastDamageTick < REGEN_AFTER_ANY_DAMAGE) return;         // hasn't been damaged recently
        if (tickCount - bloodTollTick < BLOOD_TOLL_GRACE) return;                              // ~3s after a blood toll
        // ~1.25% max HP per second (full heal in ~80s), with a small floor for low max HP.
        heal(Math.max(REGEN_MIN_PER_SECOND, getMaxHealth() * REGEN_PER_SECOND));
    }

    /** Life at home for an unrecruited companion with a home base that is awake: visits,
     *  grief, homecoming, mood, relationships and chatter. Otherwise it stands up unless
     *  it is at a mercenary camp. */
    private void updateHomeLife(ServerLevel server) {
        // A homeBaseId of 0 counts as no home base. Sleeping or recruited companions skip home
        // life.
        if (!isRecruited() && getHomeBaseId() != 0 && !isSleeping()) {
            maybeVisit(server);
            VillagerGrief.checkForLosses(this, Audience.household(server, blockPosition(), getHomeBaseId()));
            updateHomecoming(server);
            updateHomeMood(server);
            updateHomeRelationships(server);
            HomeChatter.tryHomeChatter(server, this);
            return;
        }
        // Outside a mercenary camp, a companion without active home life is made to stand up.
        if (!MercCamp.atCamp(this)) setSitting(false);
    }

    private static final double PRESENCE_RADIUS = 16.0;
    private static final int PRESENCE_WEIGHT = 3;

    public long getAbsenceTicks() { return absenceTicks; }
    public int getAbsenceBlocks()  { return absenceBlocks; }
    /**
     * True for 600 ticks after a homecoming is noticed.
     */
    public boolean isHomecoming()  { return level().getGameTime() < homecomingUntil; }

    /** Not recruited, but living at a home base. */
    public boolean isResident()    { return !isRecruited() && getHomeBaseId() != 0; }

    /** Notices a player she has travelled with coming back after a long gap, and otherwise keeps
     *  track of how far her last owner is from her home. */
    private void updateHomecoming(ServerLevel server) {
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        long now = server.getGameTime();

        Player home = server.getNearestPlayer(this, SEEN_RANGE);
        if (home != null && hasTravelledWith(home)) {
            long last = store.lastSeenTick(id);
            // Long.MIN_VALUE means she has never seen this player, so a first meeting counts as no
            // absence and never starts a homecoming.
            long gone = (last == Long.MIN_VALUE) ? 0L : now - last;
            if (gone >= ABSENCE_FLOOR) {
                absenceTicks = gone;
                absenceBlocks = store.awayBlocks(id); // the distance side, folded in too
                homecomingUntil = now + HOMECOMING_WINDOW;
                // Passes rollChance false, so a comment that qualifies is spoken without its
                // chance roll, but only when the owner's chatter clock is ready.
                if (PartyBanterEngine.chatterReady(home.getUUID(), now)) {
                    tryPlayerComment(server, false);
                }
                MemoryEvents.rememberAtHome(this, EpisodeKind.HOME_LONG_WAIT, "");
            }
            // Runs on every pass where a fellow traveller is near, so an absence is measured from
            // the last time he was seen here, not from the last homecoming.
            store.markSeen(id, now);
            return;
        }

        // No returning player nearby: record how far her last owner is from this home.
        UUID owner = store.lastOwnerPlayer(id);
        if (owner == null) {
            return;
        }
        Player him = server.getPlayerByUUID(owner);
        HomeBase base = homeBase(server);
        if (him == null || base == null) {
            return;
        }
        // The player's dimension id as a string must equal the base's stored dimension string to
        // count as the same dimension.
        if (!him.level().dimension().location().toString().equals(base.dimension())) {
            // Another dimension: no measurable distance, so record a very large one.
            store.noteAwayBlocks(id, 1073741823);
            return;
        }
        double dx = him.getX() - base.center().getX();
        double dz = him.getZ() - base.center().getZ();
        // Horizontal distance only, truncated to whole blocks. For example, dx 30 and dz 40 give
        // 50.
        int blocks = (int) Math.sqrt(dx * dx + dz * dz);
        store.noteAwayBlocks(id, blocks);
    }

    private void updateHomeMood(ServerLevel server) {
        Temperament t = temperament();

        // Her temperament's baseline emotion, if it has one.
        if (t.hasBaseline()) {
            // Each home moodlet lasts 13 seconds. It fades unless this runs again within that time
            // while the condition still holds.
            addOrRefreshMoodlet(Moodlet.ofSeconds(t.baselineEmotion, t.baselineWeight, 13,
                    gender().possessiveCap() + " nature"));
        }

        // Company: another resident of the same home nearby.
        boolean housemate = !level().getEntitiesOfClass(CompanionEntity.class,
                        getBoundingBox().inflate(16.0),
                        c -> c != this && !c.isRecruited()
                                && c.getHomeBaseId() == getHomeBaseId())
                .isEmpty();
        if (housemate) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.HAPPY, 3, 13, "Good company at home"));
        } else {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.BORED, 3, 13, "Keeping the house alone"));
        }
        // Darkness in the house unsettles.
        if (level().getMaxLocalRawBrightness(blockPosition()) <= 3) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 3, 13, "The house is dark"));
        }
        // Weather: thunder unsettles, less so under a roof; rain is cosy under a roof.
        boolean underRoof = server.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                blockPosition().getX(), blockPosition().getZ()) > blockPosition().getY();
        if (server.isThundering()) {
            // Thunder weighs 2 under a roof and 4 in the open. A storm memory is only recorded
            // under a roof.
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.TENSE, underRoof ? 2 : 4,
                    13, underRoof ? "Thunder over the roof" : "Out in the storm"));
            if (underRoof) {
                MemoryEvents.rememberAtHome(this, EpisodeKind.HOME_STORM, "");
            }
        } else if (server.isRaining() && underRoof) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.HAPPY, 3, 13,
                    "Warm and dry while it rains"));
        }
        // No bed: nowhere of her own to rest.
        if (bedPos(server) == null) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.BORED, 2, 13,
                    "Nowhere of " + gender().possessive + " own to sleep"));
        }
    }

    /**
     * Residents of the same home drift one step at a time toward their compatibility resting point;
     * a pair without a relation yet starts right at it.
     */
    private void updateHomeRelationships(ServerLevel server) {
        ResourceLocation myId = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        for (CompanionEntity other : level().getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(RELATION_RANGE), c -> c != this && !c.isRecruited()
                        && c.getHomeBaseId() == getHomeBaseId())) {
            ResourceLocation otherId = ResourceLocation.parse(other.getProfileId());
            // Only the companion whose profile id sorts lower writes the pair, so each pair moves
            // once per pass and not once from each side. Equal ids are skipped as well.
            if (myId.toString().compareTo(otherId.toString()) >= 0) {
                continue; // one writer per pair
            }
            int resting = RelationCompatibility.restingPoint(profile(), other.profile());
            if (!store.hasRelation(myId, otherId)) {
                store.setRelation(myId, otherId, resting);
            } else if (store.relation(myId, otherId) != resting) {
                // Moves the stored value one step toward the resting point and never past it. For
                // example, relation 5 with resting 8 becomes 6; relation 8 with resting 5 becomes
                // 7.
                store.addRelation(myId, otherId, Integer.signum(resting - store.relation(myId, otherId)));
            }
        }
    }

    /* ============================================================ */
    /* Speech bubble                                                */
    /* ============================================================ */
    private int seenSpeechId = -1;
    private int speechAge;

    public static int bubbleTicks(String line) {
        // The tick count is cast to int before clamping. Example: 20 chars gives 40 + 48 = 88,
        // raised to 100; 50 chars gives 160; 100 chars gives 280, capped at 260. Lines of about 25
        // chars or fewer all show for 100 ticks.
        return Mth.clamp(BUBBLE_BASE_TICKS + (int) (line.length() * BUBBLE_TICKS_PER_CHAR), BUBBLE_MIN_TICKS, BUBBLE_MAX_TICKS);
    }

    public void speak(String line) {
        speak(line, true);
    }

    /* For lines she says aloud: shows the bubble without the chat blip. */
    public void speakVoiced(String line) {
        speak(line, false);
    }

    /** Queues a reflective voice line for this event, at most once per game hour per event. */
    private void speakWhenQuiet(String event) {
        Long last = lastReflection.get(event);
        long now = level().getGameTime();
        // The cooldown is 3600 ticks of game time per event. It starts only when the line is
        // actually voiced, so a queued line that goes stale leaves the event free. A new call
        // replaces any line still waiting.
        if (last != null && now - last < REFLECTION_COOLDOWN) return;
        pendingVoice = event;
        // The expiry counts the entity's own tickCount, not game time: the line must be voiced
        // within 200 of her ticks.
        pendingVoiceExpiry = this.tickCount + PENDING_VOICE_WINDOW;
    }

    /** Voices the queued line once she is free to speak; drops it once it has gone stale or she has died. */
    private void tickPendingVoice() {
        if (pendingVoice == null) return;
        // Staleness is checked before whether she is free, so a line that waited too long is
        // dropped and never voiced late.
        if (this.tickCount > pendingVoiceExpiry || !isAlive()) { pendingVoice = null; return; }
        if (speechTicks > 0 || isSleeping() || isSpiritResting()) return; // wait for her to be free
        String evt = pendingVoice;
        pendingVoice = null;
        lastReflection.put(evt, level().getGameTime());
        CompanionSounds.speak(this, evt);
    }

    private void speak(String line, boolean blip) {
        if (!(level() instanceof ServerLevel)) return;
        // Don't overwrite the conversation the player is in. An empty line still passes so the
        // bubble can be cleared.
        if (isInteracting() && line != null && !line.isEmpty()) {
            return;
        }
        if (line == null || line.isEmpty()) {
            entityData.set(SPEECH, "");
            speechTicks = 0;
        } else {
            entityData.set(SPEECH, line);
            // The counter changes even when the same text is said twice, so the client sees a new
            // bubble and restarts its age.
            entityData.set(SPEECH_ID, entityData.get(SPEECH_ID) + 1);
            speechTicks = bubbleTicks(line);
            if (blip) {
                CompanionSounds.play(this, "chat");
            }
        }
    }

    public String getSpeech() {
        return entityData.get(SPEECH);
    }

    public int getSpeechAge() {
        return speechAge;
    }

    /** Client: ages the current bubble. Server: clears the bubble once its time runs out. */
    private void tickSpeech() {
        if (level().isClientSide()) {
            int id = entityData.get(SPEECH_ID);
            // A new id starts the bubble's age at 0. After that, age only grows while some text is
            // showing.
            if (id != seenSpeechId) {
                seenSpeechId = id;
                speechAge = 0;
            } else if (!getSpeech().isEmpty()) {
                speechAge++;
            }
            return;
        }
        // Only the server counts down. The pre-decrement clears the text exactly once, on the tick
        // it reaches 0, and a count already at 0 does nothing.
        if (speechTicks > 0 && --speechTicks == 0) {
            entityData.set(SPEECH, "");
        }
    }

    /* ============================================================ */
    /* Combat chatter                                                */
    /* ============================================================ */

    /** Whether we're currently in a "fight session" (the window between engaged and victory). */
    private boolean inFightSession = false;
    /** How long we've been out of combat while in a fight session. Once it passes the grace, victory fires. */
    private int quietCombatTicks = 0;
    /** Fire "victory" only after 15 real seconds with no combat. */
    private static final int FIGHT_SESSION_GRACE = 15 * 20;
    /** Track whether we've shouted for help this fight so we don't spam every tick. */
    private boolean criedForHelp = false;

    private static final int COMBAT_VOICE_INTERVAL = 20;

    private static final int ONE_MC_DAY = 24_000;

    /** Engage bark when a fight starts, victory once it has been quiet long enough, and a single
     *  call for help when dangerously hurt. */
    private void updateCombatVoice() {
        if (isSpiritResting()) return;
        boolean fighting = CombatState.fightingFoe(this);
        if (fighting) {
            quietCombatTicks = 0;
            if (!inFightSession) {
                inFightSession = true;
                fightLedger.open();
                CombatBarks.engaged(this);
            }
        } else if (inFightSession) {
            // Each quiet call adds COMBAT_VOICE_INTERVAL ticks, so the 300-tick grace is reached
            // after 15 quiet calls in a row. Any call where she is fighting starts the count
            // again.
            quietCombatTicks += COMBAT_VOICE_INTERVAL;
            if (quietCombatTicks >= FIGHT_SESSION_GRACE) {
                inFightSession = false; // session over, bark once
                BattleIqEvents.bank(this);
                CombatBarks.victory(this);
                FormationTalk.fightEnded(this);
            }
        }
        // The call for help resets once she is back above half health.
        if (fighting && !criedForHelp && CombatBarks.isDangerouslyHurt(this)) {
            CombatBarks.lowHealth(this);
            criedForHelp = true;
        } else if (getHealth() > getMaxHealth() * 0.5F) {
            criedForHelp = false;
        }
    }

    /** Whether she, or any companion nearby, is currently in a conversation with the owner. */
    private boolean partyIsBeingSpokenTo(ServerLevel server, ServerPlayer owner) {
        if (isInteracting()) return true;
        for (CompanionEntity mate : server.getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(BANTER_RANGE), c -> c.isInteracting())) {
            if (owner.equals(mate.getInteractingPlayer())) return true;
        }
        return false;
    }

    /** Idle chatter with the owner on the shared party cadence: a peacemaker scene, a mana pact,
     *  village talk, a memory, a player comment, an ambient voice line or banter, in that order. */
    private void tryPartyChatter(ServerLevel server) {
        if (isSpiritResting()) return;
        if (!(getOwner() instanceof ServerPlayer owner)) return;
        if (distanceToSqr(owner) > 1225.0) return; // 35 blocks
        if (CombatState.partyFighting(this, owner)) return;
        if (senses.stealthy()) return;
        if (partyIsBeingSpokenTo(server, owner)) return;
        long now = server.getGameTime();
        if (!PartyBanterEngine.chatterReady(owner, now)) return;
        // The attempt is claimed before the 22% roll, so a failed roll still goes through the
        // claim.
        if (!PartyBanterEngine.claimChatterAttempt(owner, now)) return;
        if (getRandom().nextFloat() >= 0.22F) return;
        if (PeacemakerElection.maybeStart(server, this, owner)) return;
        if (getRandom().nextFloat() < 0.15F && ManaPact.maybeRaise(server, this, owner)) return;
        if (getRandom().nextFloat() < VILLAGE_TALK_SHARE && VillageTalkEngine.tryTalk(this, Audience.party(owner), now)) return;
        // One roll serves the last three choices. Below 0.18 all three may be tried in turn, from
        // 0.18 to 0.5 the comment and idle voice, from 0.5 to 0.72 only the idle voice, and at
        // 0.72 or above it goes straight to banter. Any option that fails falls through to the
        // next.
        float r = getRandom().nextFloat();
        if (r < 0.18F && tryReminisce(server)) return;
        if (r < 0.5F && tryPlayerComment(server, true)) return;
        if (r < 0.72F && trySpeakIdleVoice(owner, now)) return;
        PartyBanterEngine.tryBanter(server, this);
    }

    private boolean trySpeakIdleVoice(ServerPlayer owner, long now) {
        // Only counts as spoken when a line was actually played, and only then is the chatter
        // clock marked.
        if (CompanionSounds.hasVoice(this, "ambient") && CompanionSounds.speakLine(this, "ambient") != null) {
            PartyBanterEngine.markChatter(owner, now);
            return true;
        }
        return false;
    }

    /** Who hears her comments: her owner, or, for a resident, a nearby player she has travelled with. */
    private ServerPlayer listener(ServerLevel server) {
        if (getOwner() instanceof ServerPlayer owner) {
            return owner;
        }
        if (!isResident()) {
            return null;
        }
        Player near = server.getNearestPlayer(this, 20.0);
        // A resident speaks only to a player she has travelled with who is within 20 blocks.
        // Anyone else gives null and no comment.
        return near instanceof ServerPlayer visitor && hasTravelledWith(visitor) ? visitor : null;
    }

    private final Map<String, Long> commentCooldowns = new HashMap<>();
    /** Ticks after a conversation in which a follow-up can still be spoken. */
    private static final int FOLLOWUP_WINDOW = 2400;

    private static final double RELATION_RANGE = 32.0;
    private static final int AMBIENT_TICKS = 260;
    private static final double LONELY_RANGE = 40.0;
    private static final int COMPLAINT_FLOOR = 10;
    private static final long COMPLAINT_COOLDOWN = 7000L;
    private static final double WITNESS_RANGE_SQR = 576.0;
    private static final float MISSION_NEAR_DEATH = 0.25F;
    private static final int HYDRO_WARN_COOLDOWN = 160;
    private static final double HYDRO_WARN_RANGE = 24.0;
    private static final double CALM_WATER_DAMAGE = 0.3;
    private static final double KOKOMI_AURA_RANGE = 10.0;
    private static final float CALM_WATER_DISTRACT = 0.35F;
    private static final float STAGGERING_BLOW = 0.25F;
    private static final int BLOODED_LEVEL = 10;
    private static final double OUTNUMBERED_RANGE = 8.0;
    private static final int OUTNUMBERED_BY = 3;

    /**
     * Picks and delivers one player comment if one qualifies. Say-once comments that qualify are
     * preferred over the rest.
     */
    public boolean tryPlayerComment(ServerLevel server, boolean rollChance) {
        ServerPlayer owner = listener(server);
        if (owner == null) {
            return false;
        }
        long now = server.getGameTime();
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        List<PlayerComment> pool = CommentRegistry.get(id);
        if (pool.isEmpty()) {
            return false;
        }
        CompanionProgress store = CompanionProgress.get(server);
        List<PlayerComment> eligible = new ArrayList<>();
        for (PlayerComment comment : pool) {
            if (comment.sayOnce() && store.hasSaidComment(id, comment.id())) {
                continue;
            }
            Long readyAt = commentCooldowns.get(comment.id());
            if (readyAt != null && now < readyAt) {
                continue;
            }
            if (!CommentConditions.matches(this, owner, comment.conditions())) {
                continue;
            }
            eligible.add(comment);
        }
        if (eligible.isEmpty()) {
            return false;
        }
        List<PlayerComment> once = new ArrayList<>();
        for (PlayerComment comment : eligible) {
            if (comment.sayOnce()) {
                once.add(comment);
            }
        }
        // If any say-once comment qualifies, only say-once comments are drawn from.
        if (!once.isEmpty()) {
            eligible = once;
        }
        PlayerComment chosen = eligible.get(getRandom().nextInt(eligible.size()));
        // The chance is rolled after a comment is chosen. A failed roll returns early without a
        // cooldown or a say-once mark, so the comment can come up again next time.
        if (rollChance && getRandom().nextFloat() >= chosen.chance()) {
            return false;
        }
        String line = chosen.pick(getRandom())
                .replace("{player}", owner.getName().getString())
                .replace("{self}", CompanionNames.familiar(id));
        line = Villagers.substitute(this, owner, line);
        speak(line);
        owner.displayClientMessage(PartyBanterEngine.styledLine(id, line), false);
        PartyBanterEngine.markChatter(owner, now);
        // Repeatable comments wait at least a day before coming round again.
        long cooldown = chosen.sayOnce() ? (long) chosen.cooldownTicks() : Math.max(chosen.cooldownTicks(), ONE_MC_DAY);
        // Nothing is stored when the cooldown is 0, so such a say-once comment is held back only
        // by its said mark.
        if (cooldown > 0L) {
            commentCooldowns.put(chosen.id(), now + cooldown);
        }
        if (chosen.sayOnce()) {
            store.markCommentSaid(id, chosen.id());
        }
        if (chosen.unlocks() != null) {
            unlockTopic(chosen.unlocks());
        }
        return true;
    }

    public boolean tryReminisce(ServerLevel server) {
        if (getOwner() instanceof ServerPlayer owner) {
            return tryReminisce(server, Audience.party(owner));
        }
        return getHomeBaseId() != 0
                && tryReminisce(server, Audience.household(server, blockPosition(), getHomeBaseId()));
    }

    /**
     * Recalls one stored memory at least a day old and not recalled in the last two days.
     */
    public boolean tryReminisce(ServerLevel server, Audience audience) {
        Player listener = audience.owner();
        if (listener == null) {
            listener = server.getNearestPlayer(getX(), getY(), getZ(), 24.0, false);
        }
        if (listener == null) {
            return false;
        }
        long now = server.getGameTime();
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        List<Episode> log = store.memories(id);
        if (log.isEmpty()) {
            return false;
        }
        // Day index from day time. Ticks 0 to 23999 are day 0.
        int today = (int) (server.getDayTime() / 24000L);
        List<Integer> eligible = new ArrayList<>();
        for (int i = 0; i < log.size(); i++) {
            Episode ep = log.get(i);
            boolean aged = Episode.daysSince(today, ep.gameDay()) >= 1;
            // A negative recall day means never recalled, which always passes.
            boolean freshEnough = ep.lastRecallDay() < 0 || Episode.daysSince(today, ep.lastRecallDay()) >= 2;
            if (aged && freshEnough) {
                eligible.add(i);
            }
        }
        if (eligible.isEmpty()) {
            return false;
        }
        int idx = eligible.get(getRandom().nextInt(eligible.size()));
        Episode episode = log.get(idx);
        String line = MemoryRegistry.line(id, episode.kind(), getRandom());
        if (line == null) {
            return false;
        }
        // The day count shown is kept between 1 and 9999.
        int days = Math.max(1, Math.min(9999, Episode.daysSince(today, episode.gameDay())));
        line = line.replace("{days}", String.valueOf(days))
                .replace("{player}", listener.getName().getString())
                .replace("{self}", CompanionNames.familiar(id))
                .replace("{mob}", pretty(episode.subject()))
                .replace("{biome}", pretty(episode.biome()))
                .replace("{dim}", pretty(episode.dimension()));
        speak(line);
        // The chatter clock only advances when the audience actually took the line.
        if (audience.deliver(PartyBanterEngine.styledLine(id, line), now)) {
            PartyBanterEngine.markChatter(audience.clock(), now);
        }
        // Recall is stored by position in the log list read above, so the list order must not
        // change between reading and this call.
        store.recallMemory(id, idx, today);
        addMoodlet(Moodlet.ofSeconds(episode.kind().mood, 4, 40, "Reminiscing"));
        return true;
    }

    private static String pretty(String token) {
        return token == null ? "" : token.replace('_', ' ');
    }

    /** A conversation she's just had, and the thread of it worth picking up. */
    private static final class RecentConversation {
        final ResourceLocation other;
        final FollowupCategory category;
        final long time;
        boolean otherToldPlayer;

        RecentConversation(ResourceLocation other, FollowupCategory category, long time) {
            this.other = other;
            this.category = category;
            this.time = time;
        }
    }

    /** Remembers a conversation; the synced follow-up holds its category's ordinal + 1, 0 = none. */
    public void rememberConversation(ResourceLocation other, FollowupCategory category, long now) {
        recentConversation = new RecentConversation(other, category, now);
        // Stores ordinal + 1 so that 0 can mean no follow-up.
        entityData.set(FOLLOWUP, category.ordinal() + 1);
    }

    public FollowupCategory getPendingFollowup() {
        // Passes -1 when nothing is pending.
        return FollowupCategory.byOrdinal(entityData.get(FOLLOWUP) - 1);
    }

    private void clearFollowup() {
        recentConversation = null;
        entityData.set(FOLLOWUP, 0);
    }

    /** Tells the player about her recent conversation, if it is still fresh. */
    public boolean speakFollowup(ServerPlayer player) {
        RecentConversation rc = recentConversation;
        if (rc == null) {
            return false;
        }
        long now = player.level().getGameTime();
        // A follow-up goes stale after 2400 ticks and is only cleared when asked for after that.
        if (now - rc.time > FOLLOWUP_WINDOW) {
            clearFollowup();
            return false;
        }
        // When chatter is not ready the conversation is kept, so it can still be told later inside
        // the window.
        if (!PartyBanterEngine.chatterReady(player, now)) {
            return false;
        }
        ResourceLocation id = ResourceLocation.parse(getProfileId());
        // Once the other side has already told the player, she speaks the "after" topic instead.
        BanterTopic topic = rc.otherToldPlayer ? rc.category.after : rc.category.normal;
        BanterScene scene = isRecruited() ? BanterScene.TRAVEL : BanterScene.HOME;
        String line = BanterRegistry.line(id, topic, scene, getRandom(), CompanionNames.familiar(id),
                CompanionNames.familiar(rc.other));
        // Cleared when no line exists for the topic, so the same missing line is not looked up
        // again.
        if (line == null) {
            clearFollowup();
            return false;
        }
        line = line.replace("{player}", player.getName().getString());
        speak(line);
        player.displayClientMessage(PartyBanterEngine.styledLine(id, line), false);
        PartyBanterEngine.markChatter(player, now);
        // Called before her own follow-up is cleared, with the other side's id from the
        // conversation.
        markOtherToldPlayer(rc.other, player);
        clearFollowup();
        return true;
    }

    /** Synced as the reaction's ordinal + 1, 0 = none. */
    public void setPeacemakerPending(PeacemakerReaction reaction) {
        entityData.set(PEACEMAKER_PENDING, reaction == null ? 0 : reaction.ordinal() + 1);
    }

    public void clearPeacemakerPending() {
        entityData.set(PEACEMAKER_PENDING, 0);
    }

    public PeacemakerReaction getPeacemakerPending() {
        int v = entityData.get(PEACEMAKER_PENDING);
        PeacemakerReaction[] values = PeacemakerReaction.values();
        // Synced values outside 1..values.length, including 0, give null.
        return v >= 1 && v <= values.length ? values[v - 1] : null;
    }

    public void setArgumentWith(ResourceLocation other) {
        setArgument(other, false);
    }

    /** Records an argument with {@code other}; a null id clears it. */
    public void setArgument(ResourceLocation other, boolean peacemakerTried) {
        // An empty string means no argument; getArgumentWith relies on this to return null.
        entityData.set(ARGUMENT, other == null ? "" : other.toString() + (peacemakerTried ? "|1" : ""));

    }

    /** Ends any argument. */
    public void clearArgument() {
        entityData.set(ARGUMENT, "");

    }

    public ResourceLocation getArgumentWith() {
        String v = entityData.get(ARGUMENT);
        if (v.isEmpty()) return null;
        // Everything from the first bar on is the peacemaker suffix. A text that doesn't parse
        // yields null here rather than an exception.
        int bar = v.indexOf('|');
        return ResourceLocation.tryParse(bar >= 0 ? v.substring(0, bar) : v);
    }

    public boolean isArgumentPeacemakerTried() {
        return entityData.get(ARGUMENT).contains("|1");
    }

    /** Flags the recent conversation of the companion {@code otherId} near the player as told to the player. */
    private void markOtherToldPlayer(ResourceLocation otherId, ServerPlayer player) {
        for (CompanionEntity c : level().getEntitiesOfClass(CompanionEntity.class,
                player.getBoundingBox().inflate(24), e -> e != this)) {
            // Only the first matching companion within 24 blocks of the player is flagged.
            if (c.recentConversation != null
                    && ResourceLocation.parse(c.getProfileId()).equals(otherId)) {
                c.recentConversation.otherToldPlayer = true;
                break;
            }
        }
    }

    /** Drifts the relation of each pair of nearby party companions one step toward its resting point. */
    private void updateRelationships(ServerLevel server) {
        if (getOwner() == null) return;
        ResourceLocation myId = ResourceLocation.parse(getProfileId());
        CompanionProgress store = CompanionProgress.get(server);
        // This is checked once per update, not once per pair.
        boolean peacemakerPresent = mainPeacemakerPresent(store, myId);

        for (CompanionEntity other : level().getEntitiesOfClass(CompanionEntity.class,
                getBoundingBox().inflate(RELATION_RANGE),
                c -> c != this && c.isRecruited() && sameParty(c))) {
            ResourceLocation otherId = ResourceLocation.parse(other.getProfileId());
            // Only the companion whose id sorts first acts on a pair, so the relation moves one
            // step per pair per update rather than two. Equal ids are skipped too.
            if (myId.toString().compareTo(otherId.toString()) >= 0) continue; // handle each pair once
            int resting = RelationCompatibility.restingPoint(profile(), other.profile());
            if (!store.hasRelation(myId, otherId)) {
                // A new pair only gets its starting value here; drifting begins on the next
                // update.
                store.setRelation(myId, otherId, resting); // new pairs start at their resting point
                continue;
            }
            int cur = store.relation(myId, otherId);
            if (cur == resting) continue;
            // The step is always one point toward the resting point. For example, a relation of 3
            // with a resting point of -2 gives -1, so the relation becomes 2.
            int dir = Integer.signum(resting - cur);
            // A present peacemaker halves the chance of a relation worsening.
            if (dir < 0 && peacemakerPresent && getRandom().nextBoolean()) continue;
            store.addRelation(myId, otherId, dir);
        }
        syncRelations(store, myId);
    }

    /** True if the party's Main Peacemaker is this companion or another NPC present nearby. */
    private boolean mainPeacemakerPresent(CompanionProgress store, ResourceLocation myId) {
        // The peacemaker is stored per player, so an owner that is not a player has none.
        if (!(getOwner() instanceof Player owner)) return false;
        ResourceLocation mainId = store.getMainPeacemaker(owner.getUUID());
        if (mainId == null) return false;
        if (mainId.equals(myId)) return true;
        // This search also includes this companion, but that case already returned true above.
        for (CompanionEntity c : level().getEntitiesOfClass(CompanionEntity.class, getBoundingBox().inflate(32.0),
                e -> e.isRecruited() && sameParty(e))) {
            if (ResourceLocation.parse(c.getProfileId()).equals(mainId)) return true;
        }
        return false;
    }

    /** Whether this companion has filed the aggro complaint. */
    public boolean hasComplained() {
        return entityData.get(COMPLAINED);
    }

    /** Records a wrong done to this companion by {@code ally} in the current fight. */
    public void recordWronged(CompanionEntity ally) {
        if (isVisionLocked() && ally != null) wrongedThisFight.add(ally.getUUID());
    }

    /**
     * Stage 0 to 1 when she flees near the owner. After each party fight, from her tenth on, she
     * may complain about the allies that wronged her, at most once per 7000 ticks.
     */
    private void updateAwakeningDiscord(ServerLevel server) {
        // This resets the fight tracking so that a fight in progress when she loses her player
        // owner or vision lock is never counted later.
        if (!isVisionLocked() || !(getOwner() instanceof Player owner)) { wasInPartyFight = false; wrongedThisFight.clear(); return; }

        // Stage 0 → 1: she flees while the owner is within 24 blocks.
        if (getMissionStage() == 0 && isFleeing() && owner.distanceToSqr(this) < 24 * 24.0) {
            advanceMissionStage(1);
            unlockTopic("furina_first_flight");
        }

        // A fight is counted once, when it ends.
        boolean fighting = CombatState.partyFighting(this, owner);
        // While the fight lasts, grievances pile up in the set. The counting below runs only on
        // the first call after fighting stops.
        if (fighting) { wasInPartyFight = true; return; }
        if (!wasInPartyFight) return;
        wasInPartyFight = false;

        // The count must reach 10 before a complaint is considered.
        int combats = CompanionProgress.get(server).incCombatsPresent(ResourceLocation.parse(getProfileId()));
        // The complaint time is stored only when the complaint actually fires, so a declined
        // complaint leaves the previous time in place.
        if (combats >= COMPLAINT_FLOOR && !wrongedThisFight.isEmpty()
                && server.getGameTime() - lastComplaintTick >= COMPLAINT_COOLDOWN
                && AggroComplaint.fire(server, this, owner, wrongedThisFight)) {
            lastComplaintTick = server.getGameTime();
        }
        // Grievances only count within the fight they happened in.
        wrongedThisFight.clear();
    }

    /** Marks this companion as having complained, once. */
    public void markComplained() {
        // The synced flag follows the stored one and is set only the first time the store accepts
        // it. On the client nothing happens.
        if (level() instanceof ServerLevel server) {
            CompanionProgress progress = CompanionProgress.get(server);
            if (progress.setComplained(ResourceLocation.parse(getProfileId()))) {
                entityData.set(COMPLAINED, true);
            }
        }
    }

    // ---- Awakening mission ----------------------------------------------------------

    public int getMissionStage() {
        return entityData.get(MISSION_STAGE);
    }

    /** Advances the mission to {@code stage} if the stored progress accepts it. */
    public boolean advanceMissionStage(int stage) {
        // The synced stage is written only after the stored progress accepts the change, so
        // clients never see a stage the store rejected. On the client this always returns false.
        if (level() instanceof ServerLevel server) {
            if (CompanionProgress.get(server).advanceMissionStage(ResourceLocation.parse(getProfileId()), stage)) {
                entityData.set(MISSION_STAGE, stage);
                return true;
            }
        }
        return false;
    }

    /** DEV: force the mission to {@code stage} (can rewind) so it can be replayed/tested. */
    public void devSetMissionStage(int stage) {
        if (level() instanceof ServerLevel server) {
            CompanionProgress.get(server).forceMissionStage(ResourceLocation.parse(getProfileId()), stage);
            // The store receives the raw stage, but the synced value is clamped to at least 0.
            entityData.set(MISSION_STAGE, Math.max(0, stage));
        }
    }

    /**
     * Stage 1 → 2: near open water, with the owner close and no fight or foe about, she voices
     * her doubt to the owner.
     */
    private void updateAwakeningMission(ServerLevel server) {
        // Stage 2 can be reached only from stage 1, with the owner within 24 blocks, and with no
        // flight, party fight or foe within 16 blocks.
        if (!isVisionLocked() || getMissionStage() != 1) return;
        if (!(getOwner() instanceof Player owner) || owner.distanceToSqr(this) > 24 * 24.0
                || isFleeing() || CombatState.partyFighting(this, owner)
                || foeNearby()) return;
        if (nearOpenWater(server)) {
            advanceMissionStage(2);
            String murmur = "...Still nothing. Of course. Foolish of me, to keep asking.";
            speak(murmur);
            owner.displayClientMessage(
                    PartyBanterEngine.styledLine(ResourceLocation.parse(getProfileId()), murmur), false);
            unlockTopic("furina_still_water");
        }
    }

    private boolean foeNearby() {
        return !level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(16),
                e -> Threat.isFoeOf(this, e) && e.isAlive()).isEmpty();
    }

    private boolean nearOpenWater(ServerLevel server) {
        BlockPos here = blockPosition();
        // Rain counts as open water.
        if (server.isRainingAt(here)) return true;
        // This scans a 7×7×3 box of 147 positions, from one block below her to one block above.
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) for (int dy = -1; dy <= 1; dy++) {
            if (server.getFluidState(here.offset(dx, dy, dz)).is(FluidTags.WATER)) return true;
        }
        return false;
    }

    /**
     * Stage 2 → 3: fires once her affinity is at least CLOSE and she has a player owner.
     * Returns true if it fired.
     */
    public boolean tryAwakeningCatalyst() {
        if (!isVisionLocked() || getMissionStage() != 2
                || getAffinityPhase().ordinal() < AffinityPhase.CLOSE.ordinal()) return false;
        if (!(level() instanceof ServerLevel) || !(getOwner() instanceof Player owner)) return false;
        advanceMissionStage(3);
        String murmur = "I can't— I can't do anything. Why am I always so useless—";
        speak(murmur);
        owner.displayClientMessage(
                PartyBanterEngine.styledLine(ResourceLocation.parse(getProfileId()), murmur), false);
        unlockTopic("furina_curtain_call");
        return true;
    }

    /**
     * While she is present, every other recruited companion of the owner within 16 blocks gets a
     * short HAPPY moodlet, refreshed as long as she stays near.
     */
    private void updatePresenceBuff(ServerLevel server) {
        if (!isVisionLocked() || !(getOwner() instanceof Player owner)) return;
        for (CompanionEntity mate : server.getEntitiesOfClass(CompanionEntity.class, getBoundingBox().inflate(PRESENCE_RADIUS),
                c -> c != this && c.isRecruited() && owner.equals(c.getOwner()))) {
            int weight = PRESENCE_WEIGHT, seconds = 13;
            mate.addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.HAPPY, weight, seconds,
                    "Buoyed by " + CompanionNames.familiar(ResourceLocation.parse(getProfileId()))));
        }
    }

    // --- Hydro-sense warnings ---

    /** Active hydro-sense detection radius (0 = not sensing). */
    public int warnRadius() { return entityData.get(WARN_RADIUS); }

    /**
     * The {@code warn_hostiles} trait: while recruited and near the owner, she warns of foes the
     * owner can't see, with a line, a chime and particles over the foe. A radius below 16 only
     * senses outside the night.
     */
    private void updateHydroSense(ServerLevel server) {
        int tier = (int) traitValue("warn_hostiles");
        if (tier <= 0 || getStage() != RecruitStage.RECRUITED || !(getOwner() instanceof Player owner)
                || owner.level() != level() || distanceToSqr(owner) > HYDRO_WARN_RANGE * HYDRO_WARN_RANGE) {
            if (warnRadius() != 0) entityData.set(WARN_RADIUS, 0);
            return;
        }
        boolean sensesAtNight = tier >= 16;
        // Day time is taken modulo one 24000-tick day. Night is [13000, 23000), so a day time of
        // 37000 gives 13000, which counts as night.
        long day = server.getDayTime() % 24000;
        boolean night = day >= 13000 && day < 23000;
        boolean sensing = sensesAtNight || !night;
        // This is written every sensing call, even when the value is unchanged. The radius is the
        // tier itself, or 0 at night for tiers below 16.
        entityData.set(WARN_RADIUS, sensing ? tier : 0);
        // The cooldown drops by 20 on each call, so the 160 set after a warning spans eight calls
        // before another warning.
        if (hydroWarnCooldown > 0) { hydroWarnCooldown -= 20; }
        if (!sensing || hydroWarnCooldown > 0) return;
        LivingEntity t = findUnseenThreat(server, owner, tier);
        if (t == null) return;
        hydroWarnCooldown = HYDRO_WARN_COOLDOWN;
        boolean creeper = t instanceof Creeper;
        String line = creeper ? "A creeper — behind you! Careful!" : "Something's at your back — stay sharp.";
        speak(line);
        owner.displayClientMessage(PartyBanterEngine.styledLine(
                ResourceLocation.parse(getProfileId()), line), false);
        server.playSound(null, owner.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.5f, 1.5f);
        // Mark the foe with particles above it.
        var mark = t.getBoundingBox().getCenter();
        double topY = t.getBoundingBox().maxY + 0.4;
        server.sendParticles(ParticleTypes.END_ROD,
                mark.x, topY, mark.z, 10, 0.2, 0.2, 0.2, 0.01);
        server.sendParticles(ParticleTypes.BUBBLE_POP,
                mark.x, topY, mark.z, 8, 0.25, 0.25, 0.25, 0.02);
    }

    /** Nearest foe within {@code radius} of the owner that the owner doesn't see: either outside
     *  the owner's forward view or not in the owner's line of sight. */
    private LivingEntity findUnseenThreat(ServerLevel server, Player owner, int radius) {
        Vec3 look = owner.getViewVector(1.0F).normalize();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity foe : server.getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(radius), e -> e.isAlive() && Threat.isFoeOf(this, e))) {
            double d = foe.distanceToSqr(owner);
            // The inflated box is a cube, so its corners reach past the radius. The
            // squared-distance test trims the search to a sphere.
            if (d > (double) radius * radius) continue;
            // The distance test runs before the cone and line-of-sight checks, so foes farther
            // than the current best never pay for a ray cast.
            if (d >= bestDist) continue;
            // Visible = roughly in front AND the player can see them. Anything else she warns.
            Vec3 to = foe.position().subtract(owner.position()).normalize();
            // A dot product above 0.35 means the foe lies within about 69.5 degrees of the owner's
            // view direction, a cone about 139 degrees wide.
            boolean inCone = look.dot(to) > 0.35;
            if (inCone && owner.hasLineOfSight(foe)) continue;
            best = foe;
            bestDist = d;
        }
        return best;
    }

    /**
     * Turns still water sources within 2 blocks around her into frosted ice, so she and others can
     * walk on it. The ice is scheduled to melt again after 60 to 120 ticks. Not while submerged.
     */
    private void walkOnWater(ServerLevel server) {
        if (isUnderWater()) return;
        final int R = 2;
        BlockState ice = Blocks.FROSTED_ICE.defaultBlockState();
        BlockPos base = blockPosition();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -R; dx <= R; dx++) for (int dz = -R; dz <= R; dz++) {
            // Keeping dx² + dz² within 4 limits the area to 13 columns, a 5×5 square without its
            // 12 outer corner cells.
            if (dx * dx + dz * dz > R * R) continue;
            // The scan runs top-down, and the break after freezing means only the highest
            // qualifying water source in each column turns to ice.
            for (int dy = 1; dy >= -1; dy--) {
                cursor.set(base.getX() + dx, base.getY() + dy, base.getZ() + dz);
                var state = server.getBlockState(cursor);
                // Only water sources with air above.
                if (state.getBlock() != Blocks.WATER
                        || !state.getFluidState().isSource()) continue;
                // Air above is required, so only surface water freezes and nothing gets sealed in.
                if (!server.getBlockState(cursor.above()).isAir()) continue;
                if (!ice.canSurvive(server, cursor)) continue;
                if (!server.isUnobstructed(ice, cursor, CollisionContext.empty())) continue;
                server.setBlockAndUpdate(cursor, ice);
                // The cursor is mutable and reused, so the scheduled tick gets its own copy of the
                // position. The melt delay is between 60 and 120 ticks inclusive.
                server.scheduleTick(cursor.immutable(), Blocks.FROSTED_ICE,
                        Mth.nextInt(server.getRandom(), 60, 120));
                break; // one block per column
            }
        }
    }

    private static boolean isAquaticFoe(Entity e) {
        return e instanceof Drowned || e instanceof Guardian;
    }

    /** The {@code calm_water_mobs} trait: nearby drowned and guardians targeting the owner or one of
     *  the owner's companions from more than 4 blocks away may drop their target. */
    private void calmAquaticFoes(ServerLevel server) {
        if (traitValue("calm_water_mobs") <= 0 || !(getOwner() instanceof Player owner)) return;
        for (Mob foe : server.getEntitiesOfClass(
                Mob.class, getBoundingBox().inflate(10),
                CompanionEntity::isAquaticFoeMob)) {
            var target = foe.getTarget();
            if (target == null) continue;
            boolean partyTarget = target == owner
                    || (target instanceof CompanionEntity f && owner.equals(f.getOwner()));
            if (!partyTarget) continue;
            // 16.0 is 4 blocks squared. Foes already within 4 blocks of their target keep it.
            if (foe.distanceToSqr(target) <= 16.0) continue;
            // Each qualifying foe has a 35% chance to drop its target on every call.
            if (getRandom().nextFloat() < CALM_WATER_DISTRACT) foe.setTarget(null);
        }
    }

    private static boolean isAquaticFoeMob(Mob mob) {
        return mob.isAlive() && isAquaticFoe(mob);
    }

    /**
     * {@code water_breathing_aura} grants Water Breathing and Dolphin's Grace to allies in water;
     * {@code always_on_heal_aura} heals her, the owner and nearby party companions outside fights.
     */
    private void updateKokomiAuras(ServerLevel server) {
        boolean water = traitValue("water_breathing_aura") > 0.0;
        boolean healAura = traitValue("always_on_heal_aura") > 0.0;
        if ((!water && !healAura) || !(getOwner() instanceof Player owner)) return;
        // Heal pulse only on every 40th tick and never during a party fight.
        boolean doHeal = healAura && tickCount % 40 == 0 && !CombatState.partyFighting(this, owner);
        // The heal is at least 1, even when the healing power stat is lower. It is computed only
        // on a heal tick.
        float healAmt = doHeal ? (float) Math.max(1.0, computeStats().get(StatKey.HEALING_POWER)) : 0.0f;
        if (doHeal && getHealth() < getMaxHealth()) heal(healAmt);
        List<LivingEntity> allies = new ArrayList<>();
        // The owner counts only within 10 blocks. Companions are gathered from a box extending 10
        // blocks on each side.
        if (owner.isAlive() && owner.distanceToSqr(this) < KOKOMI_AURA_RANGE * KOKOMI_AURA_RANGE) allies.add(owner);
        allies.addAll(server.getEntitiesOfClass(CompanionEntity.class, getBoundingBox().inflate(KOKOMI_AURA_RANGE),
                c -> c != this && c.isRecruited() && !c.isDowned() && owner.equals(c.getOwner())));
        boolean healed = false;
        for (LivingEntity ally : allies) {
            if (water && ally.isInWater()) {
                // The effects last 60 ticks, are ambient, and show an icon but no particles. Each
                // call renews them while the ally stays in water.
                ally.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, true, false, true));
                ally.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 60, 0, true, false, true));
            }
            if (doHeal && ally.getHealth() < ally.getMaxHealth()) {
                ally.heal(healAmt);
                healed = true;
            }
        }
        if (doHeal && (healed || getHealth() < getMaxHealth())) {
            Vec3 center = getBoundingBox().getCenter();
            server.sendParticles(ParticleTypes.HEART, center.x, center.y + 0.5, center.z, 1, 0.4, 0.4, 0.4, 0.0);
        }
    }

    /**
     * Passive mood drift: adds short moodlets for the companion's temperament, being left alone,
     * eerie places, injury, a fine day with the party, and the strain of battle.
     */
    private void updateAmbientMood(ServerLevel server) {
        Temperament t = temperament();
        if (t.hasBaseline()) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(t.baselineEmotion, t.baselineWeight, 13,
                    gender().possessiveCap() + " nature"));
        }
        LivingEntity owner = getOwner();
        boolean alone = owner == null || !owner.isAlive() || owner.level() != level()
                || distanceToSqr(owner) > 40.0 * 40.0;

        if (alone) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.BORED, 4, 13, "Left on " + gender().possessive + " own"));
        }
        // The Nether or near-darkness wears on them.
        boolean eerie = level().dimension() == Level.NETHER
                || level().getMaxLocalRawBrightness(blockPosition()) <= 3;
        if (eerie) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 4, 13, "An eerie place"));
        }
        // Being badly hurt and the fine-day moodlet exclude each other. The happy moodlet also
        // needs at least 95% health.
        if (getHealth() < getMaxHealth() * 0.3f) {
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 5, 13, "Badly hurt"));
        } else if (!alone && !eerie && getHealth() >= getMaxHealth() * 0.95f
                && level().isDay() && level().canSeeSky(blockPosition())) {
            // Together with the party, healthy, in the open by day.
            addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.HAPPY, 3, 13, "A fine day together"));
        }
        boolean fighting = CombatState.fightingFoe(this);
        if (fighting) {
            if (getLevel() < BLOODED_LEVEL) {
                // Low-level companions are nervous in battle, less so as they level up.
                int nerve = Math.max(1, Math.round(5.0f * (10 - getLevel()) / 10.0f));
                addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.TENSE, nerve, 13, "Still new to battle"));
            }
            // Three or more live foes within 8 blocks.
            int foesNear = 0;
            for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(OUTNUMBERED_RANGE), e -> Threat.isFoeOf(this, e))) {
                // Only living foes count, and counting stops at the third.
                if (e.isAlive() && ++foesNear >= OUTNUMBERED_BY) break;
            }
            if (foesNear >= OUTNUMBERED_BY) {
                addOrRefreshMoodlet(Moodlet.ofSeconds(Emotion.TENSE, 4, 13, "Badly outnumbered"));
            }
        }
    }

    /** No knockback during these states or while immune to crowd control. */
    @Override
    public void knockback(double strength, double x, double z) {
        // Any of these states, or crowd-control immunity below, cancels all knockback, because
        // super is never reached.
        if (isOniActive()
                || isUnyielding()
                || RaidenKit.isMusou(this) || RaidenKit.isTransforming(this)
                || RaidenKit.isPuppetUlt(this)
                || HarleyKit.mayhem(this)) return;
        if (isCcImmune()) return;
        super.knockback(strength, x, z);
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Effects are compared by their underlying value, so the check does not depend on the
        // holder instance.
        if (isCcImmune() && (effect.getEffect().value() == MobEffects.MOVEMENT_SLOWDOWN.value()
                || effect.getEffect().value() == MobEffects.LEVITATION.value())) return false;
        if (isUnyielding() && effect.getEffect().value() == MobEffects.MOVEMENT_SLOWDOWN.value()) return false;
        // This profile is immune to poison.
        if (effect.getEffect().value() == MobEffects.POISON.value()
                && "harley_quinn".equals(profile().id().getPath())) return false;
        return super.canBeAffected(effect);
    }

	/* --- dodge --- */
	private record DodgeOption(Vec3 dir, String anim) {
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Untouchable states: intangible, dodge i-frames, contract shell, or a vanish.
		if (isIntangible() || dodgeIframeTicks > 0 || contractShellTicks > 0
				|| RaidenKit.isVanishedInCharge(this)
				|| ColumbinaCharged.isVanished(this)) {
			return false;
		}

		// Raiden's blink and rush take her out of reach.
		if (RaidenKit.isBlinkGone(this) || RaidenKit.isRushGone(this)) {
			return false;
		}

		if (RaidenKit.isTransforming(this)) return false;

		var kitGuard = cartethyia();
		if (kitGuard != null && kitGuard.isUntouchable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			return false;
		}

		if (isDowned()) {
			// Already down — only damage that bypasses invulnerability lands.
			return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && super.hurt(source, amount);
		}

		// Striking a companion that has an offer for you refuses the offer.
		if (!level().isClientSide() && source.getEntity() instanceof Player swinger && hasOfferFor(swinger)) {
			refuseOffer(swinger);
			return false;
		}

		// Owner strikes: ignored while fighting anyone else; the first blow after a
		// quiet spell of 200 ticks is only a warning.
		if (!level().isClientSide() && source.getEntity() != null
				&& source.getEntity() == getOwner()
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			// This check comes before the timestamp is updated, so blows ignored during another
			// fight do not start the 200-tick window.
			if (fightingAnyoneBut(getOwner())) {
				return false;
			}
			long strikeNow = level().getGameTime();
			// The stamp is updated even on the warning. A second blow within 200 ticks lands, and
			// every landed blow restarts the window.
			boolean firstBlow = strikeNow - lastOwnerStrikeTick > 200L;
			lastOwnerStrikeTick = strikeNow;
			if (firstBlow) {
				CombatBarks.struckByOwner(this);
				return false; // warning only
			}
			// struck again within the window: the blow lands, so fall through
		}

		if (tryDodge(source, amount)) {
			return false;
		}

		if (tryShieldBlock(source, amount)) {
			return false;
		}

		if (RaidenKit.tryGuard(this, source, amount)) {
			return false;
		}

		// Mid-rise from the undying fall: nothing lands.
		if (riseTicks > 0) {
			return false;
		}

		// This tests the raw amount against health alone, before the tank and oni scaling and
		// without absorption. It is spent once per fight through risenThisFight.
		if (traitValue("undying") > 0.0 && !risenThisFight
				&& amount >= getHealth()
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			fall(source);
			return false; // death-defiance: nothing is hurt on this blow
		}

		// the tank blunts incoming damage
		if (classification().role() == CombatRole.TANK && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			// The order matters only for reading. A tank in oni form takes 0.75 × 1.2 = 0.9, so a
			// 10-point blow lands as 9.
			amount *= TANK_DAMAGE_TAKEN;
		}

		// the oni form takes more damage
		if (isOniActive()) {
			amount *= 1.2F;
		}
		// Lethal blows: last-chance saves, tried in order, before being downed.
		if (landingDamage(source, amount) >= getHealth() + getAbsorptionAmount()
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& tryContractOfLife()) {
			return false;
		}

		if (cartethyia() != null
				&& landingDamage(source, amount) >= getHealth() + getAbsorptionAmount()
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& cartethyia().tryHope()) {
			return false;
		}

		if (landingDamage(source, amount) >= getHealth() + getAbsorptionAmount()
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& MoonlitMelancholy.tryGrace(this)) {
			return false;
		}

		// a killing blow downs instead of killing, but never a body already dying
		if (canBeDowned() && !isDeadOrDying()
				&& landingDamage(source, amount) >= getHealth() + getAbsorptionAmount()
				&& !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			DevHooks.server.noteDowned(this, source, landingDamage(source, amount));
			enterDowned(source);
			// This returns true so callers treat the blow as landed, even though super.hurt is
			// never called.
			return true; // absorbed: no health lost, no death
		}

		if (isSleeping()) {
			stopSleeping();
		}
		// A hit breaks clairvoyance unless the trance is unbreakable.
		if (isRevealing() && traitValue("trance_unbreakable") <= 0.0) {
			stopClairvoyance();
		}
		boolean hurt = super.hurt(source, amount);
		if (hurt && level() instanceof ServerLevel hurtServer) {
			// a staggering blow leaves a tense moodlet
			if (amount >= getMaxHealth() * STAGGERING_BLOW) {
				addMoodlet(Moodlet.ofMinutes(Emotion.TENSE, 4, 2, "A staggering blow"));
			}
			CombatBarks.tookHeavyHit(this, amount);
			if (hurtServer.getGameTime() - lastHurtVoiceTick >= HURT_VOICE_COOLDOWN) {
				lastHurtVoiceTick = hurtServer.getGameTime();
				CompanionSounds.play(this, "hurt");
			}

			if (getHealth() <= getMaxHealth() * 0.25F) {
				tryAwakeningCatalyst();
			}

			// `contract_breath`: taking damage shortens the skill cooldown.
			if (skillCooldown > 0 && traitValue("contract_breath") > 0.0) {
				// Each landed hit takes 20 ticks off, clamped at zero.
				skillCooldown = Math.max(0, skillCooldown - CONTRACT_BREATH_REFUND);
			}

			// The escape is checked before the flinch, and both only run when the hit actually
			// landed on the server.
			maybeEscape(source, amount);

			flinch(source, amount);
		}
		return hurt;
	}

	/* --- hit flinch --- */

	public static final String[] HIT_CLIPS = {
			"hit_light_l", "hit_light_r", "hit_heavy_l", "hit_heavy_r",
			"fleur_hit_light", "fleur_hit_heavy"
	};
	private static final float HEAVY_HIT = 0.12F; // share of max health that counts as heavy
	private static final int FLINCH_GAP = 10;     // minimum ticks between flinches
	/**
	 * Starting at -FLINCH_GAP lets a flinch at tickCount 0 pass, because 0 - (-10) = 10 is not
	 * below the gap.
	 */
	private int lastFlinchTick = -FLINCH_GAP;

	private void flinch(DamageSource source, float amount) {
		var kit = cartethyia();
		if (kit == null || isDowned() || isCasting() || kit.isBusy()
				|| tickCount - lastFlinchTick < FLINCH_GAP) {
			return;
		}
		lastFlinchTick = tickCount;

		// The threshold is the larger of 4 and 12% of max health. With 40 max health a hit must
		// reach 4.8; with 20 it must reach 4.
		boolean heavy = amount >= Math.max(4.0F, getMaxHealth() * HEAVY_HIT);
		if (kit.isFleurdelys()) {
			// Fleurdelys has no side-specific clips, so only light or heavy is chosen.
			triggerAnim("main", heavy ? HIT_CLIPS[5] : HIT_CLIPS[4]);
			return;
		}
		boolean left = false;
		var from = source.getSourcePosition();
		if (from != null) {
			// This converts body yaw from degrees to radians. (fx, fz) is the facing vector, and
			// the sign of its 2D cross product with the offset to the striker gives the side.
			float yaw = yBodyRot * ((float) Math.PI / 180F);
			double fx = -Mth.sin(yaw);
			double fz = Mth.cos(yaw);
			double dx = from.x - getX();
			double dz = from.z - getZ();
			left = fx * dz - fz * dx < 0.0; // striker off to the left
		}
		// Indices 0 to 3 are light_l, light_r, heavy_l and heavy_r. With no source position the
		// right-side clip plays.
		triggerAnim("main", HIT_CLIPS[(heavy ? 2 : 0) + (left ? 0 : 1)]);
	}

	/* --- panic escape --- */

	private static final double ESCAPE_HEAVY = 0.12; // share of max health a blow must be to send you running
	private static final int ESCAPE_COOLDOWN = 400;  // 20s between escapes
	private static final int ESCAPE_MAX_TICKS = 80;  // give up flying after 4s regardless
	private static final double ESCAPE_SCAN = 32.0;  // radius searched for foes and allies
	private static final double ESCAPE_MIN_GAIN = 5.0; // an ally must be this much safer than here

	private int escapeCooldown;
	private int escapeTicks;
	private LivingEntity escapeTo; // flee toward this ally
	private Vec3 escapePoint;      // ...or, alone, to open air this far from the threat

	private static final double ESCAPE_AWAY = 10.0; // how far out a lone flight goes
	private static final double ESCAPE_SENSE = 6.0; // "close" — how near a hunter must be to count

	private static final double ESCAPE_DANGEROUS = 0.1; // share of own max health a foe's attack damage must reach

	public boolean isEscaping() {
		// A destination is required, so escapeDestination never runs with both targets null.
		return escapeTicks > 0 && (escapeTo != null || escapePoint != null);
	}

	// hover a little above the ally or the open-air point
	private Vec3 escapeDestination() {
		return escapeTo != null ? escapeTo.position().add(0.0, 3.0, 0.0) : escapePoint.add(0.0, 3.0, 0.0);
	}

	private boolean canEscape() {
		return escapeCooldown <= 0 && !isEscaping() && isRecruited() && !isDowned()
				&& WingedFlight.canFly(this) && !isPassenger();
	}

	private void maybeEscape(DamageSource source, float amount) {
		if (!canEscape()) return;
		// Only direct hits trigger an escape. A projectile's direct entity differs from its
		// shooter, so ranged hits never send her running here.
		if (source.getEntity() instanceof LivingEntity attacker
				&& source.getDirectEntity() == attacker
				&& !(amount < getMaxHealth() * ESCAPE_HEAVY)) {
			startEscape(attacker, amount);
		}
	}

	// every few ticks, look for a dangerous melee foe closing in and flee before it lands
	private void senseDanger() {
		// The scan runs only every 5 ticks.
		if (!canEscape() || tickCount % 5 != 0) return;
		LivingEntity threat = null;
		// The box is a cube; seeding with 6² keeps only foes strictly within 6 blocks of true
		// distance.
		double nearest = ESCAPE_SENSE * ESCAPE_SENSE;
		for (var foe : level().getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(ESCAPE_SENSE),
				e -> e.isAlive() && Threat.isFoeOf(this, e))) {
			if (!isDangerousMelee(foe) || !huntsMe(foe)) continue;
			double d = distanceToSqr(foe);
			if (d < nearest) {
				nearest = d;
				threat = foe;
			}
		}
		if (threat != null) {
			startEscape(threat, 0.0F);
		}
	}

	private boolean isDangerousMelee(LivingEntity foe) {
		boolean melee = foe instanceof CompanionEntity c ? c.isMeleeFighter()
				: !(foe instanceof RangedAttackMob)
				&& !(foe instanceof Player p && p.getMainHandItem().getItem() instanceof ProjectileWeaponItem);
		if (!melee || foe.getAttribute(Attributes.ATTACK_DAMAGE) == null) return false;
		return foe.getAttributeValue(Attributes.ATTACK_DAMAGE) >= getMaxHealth() * ESCAPE_DANGEROUS;
	}

	private boolean huntsMe(LivingEntity foe) {
		if (foe instanceof Mob mob) return mob.getTarget() == this;
		// A non-mob foe such as a player counts as hunting only when within 4 blocks (16 squared).
		return distanceToSqr(foe) < 16.0;
	}

	// fly to the ally farthest from every foe, or straight away from the attacker if none is safer
	private void startEscape(LivingEntity attacker, float amount) {
		List<LivingEntity> foes = new ArrayList<>(level().getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(ESCAPE_SCAN),
				e -> e.isAlive() && Threat.isFoeOf(this, e)));
		// The attacker is always included, even if it is outside the scan or not flagged as a foe,
		// so the foe list is never empty and safety stays finite.
		if (!foes.contains(attacker)) foes.add(attacker);
		List<LivingEntity> allies = new ArrayList<>(level().getEntitiesOfClass(CompanionEntity.class,
				getBoundingBox().inflate(ESCAPE_SCAN),
				c -> c != this && c.isAlive() && !c.isDowned() && c.isRecruited()
						&& getOwnerUUID() != null && getOwnerUUID().equals(c.getOwnerUUID())));
		if (getOwner() instanceof Player leader && leader.isAlive() && !leader.isSpectator()
				&& leader.level() == level() && distanceTo(leader) <= ESCAPE_SCAN) {
			allies.add(leader);
		}

		double hereSafety = safety(position(), foes);
		LivingEntity best = null;
		// An ally must be strictly more than 5 blocks safer than the current spot. If foes are 3
		// blocks away here, the ally's nearest foe must be beyond 8.
		double bestSafety = hereSafety + ESCAPE_MIN_GAIN;
		for (var ally : allies) {
			double safe = safety(ally.position(), foes);
			if (safe > bestSafety) {
				bestSafety = safe;
				best = ally;
			}
		}
		Vec3 away = null;
		if (best == null) {
			var from = position().subtract(attacker.position());
			from = new Vec3(from.x, 0.0, from.z);
			// A zero-length offset cannot be normalized, so the reversed look direction is used
			// instead.
			if (from.lengthSqr() < 1.0E-4) {
				from = getLookAngle().reverse();
			}
			away = position().add(from.normalize().scale(ESCAPE_AWAY));
		}

		escapeTo = best;
		escapePoint = away;
		escapeTicks = ESCAPE_MAX_TICKS;
		escapeCooldown = ESCAPE_COOLDOWN;
		setTarget(null);
		if (!flying) beginFlight();
		// The flight is kept committed for at least the whole escape window without shortening a
		// longer commitment.
		flightCommit = Math.max(flightCommit, ESCAPE_MAX_TICKS);
		setFlightTarget(escapeDestination());

		if (level() instanceof ServerLevel server) {
			server.sendParticles(ParticleTypes.END_ROD, getX(), getY(1.0), getZ(), 12, 0.4, 0.4, 0.4, 0.05);
			if (DevHooks.tracing()) {
				server.getServer().getPlayerList().broadcastSystemMessage(Component.literal(String.format(Locale.ROOT,
						"[escape] %s flies from %s (%s) to %s",
						getName().getString(),
						attacker.getName().getString(),
						amount > 0.0F
								? String.format(Locale.ROOT, "hit for %.1f", amount)
								: String.format(Locale.ROOT, "foreseen at %.1f blocks", distanceTo(attacker)),
						best != null ? best.getName().getString() : "open air")), false);
			}
		}
	}

	// distance from a point to the nearest foe
	private static double safety(Vec3 at, List<LivingEntity> foes) {
		double nearest = Double.MAX_VALUE;
		for (var foe : foes) {
			nearest = Math.min(nearest, foe.position().distanceTo(at));
		}
		return nearest;
	}

	private void tickEscape() {
		// The cooldown counts down even while fleeing, so the 400 ticks run from the start of the
		// escape.
		if (escapeCooldown > 0) escapeCooldown--;
		if (!isEscaping()) {
			senseDanger();
			return;
		}
		escapeTicks--;
		var to = escapeTo;
		// An aborted escape leaves flightCommit as it is; only a finished escape clears it.
		if ((to != null && (!to.isAlive() || to.level() != level())) || isDowned() || !flying) {
			escapeTicks = 0;
			escapeTo = null;
			escapePoint = null;
			return;
		}
		setTarget(null);
		var dest = escapeDestination();
		setFlightTarget(dest);
		// arrived (horizontally) or out of time
		if (position().distanceToSqr(dest.x, getY(), dest.z) < 9.0 || escapeTicks <= 0) {
			escapeTicks = 0;
			escapeTo = null;
			escapePoint = null;
			flightCommit = 0;
		}
	}

	private double dodgeDriveSpeed() {
		return "columbina".equals(profile().id().getPath()) ? 1.0 / 1.4 : DODGE_DRIVE_SPEED;
	}

	private double dodgeLeapHeight() {
		return "columbina".equals(profile().id().getPath()) ? COLUMBINA_DODGE_LEAP : 0.34;
	}
    /** Dodge direction, held for the whole drive. */
	private double dodgeDirX;
	private double dodgeDirZ;

	private static final int DODGE_COOLDOWN = 300;
	private static final int DODGE_IFRAME_TICKS = 8;
	private static final double DODGE_POWER = 0.85;
	private static final double DODGE_DISTANCE = 1.8;
	private static final double BLINK_DISTANCE = 3.0;
	/** How long to keep facing the threat after a dodge. */
	private static final int DODGE_FACING_TICKS = 10;
	/** Ticks after a dodge before the dodge_strike counter is due. */
	private static final int DODGE_STRIKE_DELAY = 18;
	private static final double DODGE_STRIKE_RANGE = 7.0;

	private static final int DODGE_ANTICIPATION_TICKS = 8;

	private static final double COLUMBINA_DODGE_EXTRA = 1.5;
	private static final double COLUMBINA_DODGE_LEAP = 0.524;
	private static final int DODGE_DRIVE_TICKS = 7;
	private static final double DODGE_DRIVE_SPEED = 0.5;
	private static final int DODGE_RECOIL_TICKS = 3;
	private static final double DODGE_RECOIL_SPEED = 0.25;
	/**
	 * 7 + 8 + 3 + 10 = 28 ticks.
	 */
	private static final int DODGE_LOCK_TICKS = DODGE_DRIVE_TICKS + DODGE_ANTICIPATION_TICKS
			+ DODGE_RECOIL_TICKS + DODGE_FACING_TICKS;
    /** Foe to counter-strike once the dodge resolves. */
	private LivingEntity dodgeStrikeThreat;

	/** Grants dodge i-frames from a non-dodge source. */
	public void grantDodgeIframes(int ticks) {
		dodgeIframeTicks = Math.max(dodgeIframeTicks, ticks);
	}

	/** Tries to evade an incoming hit. Returns true if the strike was avoided. */
	private boolean tryDodge(DamageSource source, float amount) {
		// companions with their own evasion hand the hit to it; owner blows are never evaded
		if (!level().isClientSide() && amount > 0.0F
				&& HarleyKit.fightsAsHerself(this) && Evade.handles(this)) {
			var threat = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
			// The owner is never chosen as a counter target.
			var counter = source.getEntity() instanceof LivingEntity le && le != getOwner() ? le : null;
			return threat != null && threat != getOwner() && com.lanvetix.wanderers.companion.traversal.Evade.tryEvade(this, threat, counter);
		}
		if (level().isClientSide() || amount <= 0.0F || dodgeCooldown > 0
				|| !isRecruited()
				|| (!hasAbility("dodge") && !fleurDashes() && !RaidenKit.blinksToDodge(this))
				|| isCasting()) {
			return false;
		}
		var threat = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
		if (threat == null) return false;
		LivingEntity strikeTarget = source.getEntity() instanceof LivingEntity le ? le : null;
		// The owner is never made the target of a dodge counter.
		if (strikeTarget == getOwner()) strikeTarget = null;
		return performDodge(threat, strikeTarget);
	}

	/** Dodges the threat; returns true if a dodge was made. */
	private boolean performDodge(Entity threat, LivingEntity strikeTarget) {
		if (fleurDashes()) return fleurDashDodge(threat, strikeTarget);
		// Raiden blinks instead of stepping
		if (RaidenKit.blinksToDodge(this)) {
			boolean went = RaidenKit.blinkDodge(this, threat);
			if (went) dodgeCooldown = RaidenKit.blinkDodgeCooldown(this);
			return went;
		}
		// direction away from the threat (XZ); fall back to the reversed look direction
		var threatPos = threat.position();
		var flatAway = this.position().subtract(threatPos);
		flatAway = new Vec3(flatAway.x, 0.0, flatAway.z);
		if (flatAway.lengthSqr() < 1.0E-4) {
			flatAway = this.getLookAngle().reverse();
			flatAway = new Vec3(flatAway.x, 0.0, flatAway.z);
		}
		Vec3 away = flatAway.normalize();

		boolean blink = dodgesByBlink();
		double reach = blink ? BLINK_DISTANCE : DODGE_DISTANCE;
		// only directions with a safe landing are candidates
		List<DodgeOption> options = new java.util.ArrayList<>();
		options.add(new DodgeOption(away, "dodge"));
		if (dodgesSideways()) {
			// This is the away direction rotated a quarter turn in the horizontal plane.
			Vec3 left = new Vec3(-away.z, 0.0, away.x);
			options.add(new DodgeOption(left, "dodge_left"));
			options.add(new DodgeOption(left.reverse(), "dodge_right"));
		}
		// Every landing is tested at the full reach. If none is safe, no dodge happens and no
		// cooldown or i-frames are spent.
		options.removeIf(o -> !isDodgeLandingSafe(o.dir(), reach));
		if (options.isEmpty()) return false;
		// The choice is uniform among the safe directions, so a blocked side only narrows the
		// choice.
		DodgeOption chosen = options.get(getRandom().nextInt(options.size()));

		if (blink) {
			blinkDodge(position().add(chosen.dir().scale(reach)));
		} else {
			dodgeDirX = chosen.dir().x;
			dodgeDirZ = chosen.dir().z;
			dodgeDriveDelay = DODGE_ANTICIPATION_TICKS;
			dodgeDriveTicks = 0;
			dodgeFacingYaw = yawToward(threatPos);      // square to the blow
			faceYaw(dodgeFacingYaw);
			dodgeFacingTicks = DODGE_FACING_TICKS;
			playActionAnim(chosen.anim());
			// `dodge_strike`: schedule a counter on the striker, or the nearest foe
			if (traitValue("dodge_strike") > 0.0) {
				LivingEntity target = (strikeTarget != null && strikeTarget.isAlive())
						? strikeTarget : nearestStrikeTarget();
				dodgeStrikeThreat = target;
				dodgeStrikeTick = tickCount + DODGE_STRIKE_DELAY;
				// -1 is synced when no counter target exists.
				entityData.set(DODGE_TARGET_ID, target != null ? target.getId() : -1);
			}
		}
		// This is reached for both the blink and the stepping dodge.
		dodgeCooldown = dodgeCooldownTicks();
		dodgeIframeTicks = 16; // ~0.8s of invulnerability
		return true;
	}

	// Fleurdelys dash-dodge: through the foe to this far behind it, for foes within the max range
	private static final double FLEUR_DASH_BEHIND = 2.0;
	private static final double FLEUR_DASH_MAX = 8.0;
	private boolean fleurDashes() {
		return cartethyia() != null && cartethyia().isFleurdelys();
	}

	private boolean fleurDashDodge(Entity threat, LivingEntity strikeTarget) {
		var kit = cartethyia();
		var foe = strikeTarget != null ? strikeTarget : (threat instanceof LivingEntity le ? le : null);
		if (foe == null || !kit.canDashDodge()) return false;
		var to = foe.position().subtract(position());
		to = new Vec3(to.x, 0.0, to.z);
		double dist = to.length();
		// Below 0.001 the direction is undefined; past 8 blocks no dash is made.
		if (dist < 1.0E-3 || dist > FLEUR_DASH_MAX) return false;
		var dir = to.scale(1.0 / dist);
		// For example, a foe 5 blocks away gives a landing 7 blocks along the line, 2 beyond it.
		double total = dist + FLEUR_DASH_BEHIND;
		if (!isDodgeLandingSafe(dir, total)) return false;
		kit.dashDodge(foe, position().add(dir.scale(total)));
		// The cooldown is a fixed 20 ticks here, and the i-frames come from the kit rather than
		// the 16-tick default.
		dodgeCooldown = 20;
		dodgeIframeTicks = kit.dodgeTicksLeft();
		return true;
	}

	private static final int  BLEND_TICKS = 3;
	private static final String FACE_MOOD_CONTROLLER = "face_mood";

	/** The nearest foe within strike range, for the dodge counter. */
	private LivingEntity nearestStrikeTarget() {
		LivingEntity best = null;
		// Seeding with 7² keeps only foes strictly within 7 blocks, since the inflated box is a
		// cube.
		double bestSq = DODGE_STRIKE_RANGE * DODGE_STRIKE_RANGE;
		for (var e : level().getEntitiesOfClass(LivingEntity.class,
				getBoundingBox().inflate(DODGE_STRIKE_RANGE),
				other -> other != this && other.isAlive() && Threat.isFoeOf(this, other))) {
			double d = distanceToSqr(e);
			if (d < bestSq) {
				bestSq = d;
				best = e;
			}
		}
		return best;
	}

    /** Particle and sound burst at the dodge strike's impact point. */
    private void dodgeImpactBurst(ServerLevel server, Vec3 at) {
        server.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 3, 0.2, 0.2, 0.2, 0.0);
        server.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 24, 0.35, 0.35, 0.35, 0.3);
        server.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 8, 0.2, 0.1, 0.2, 0.02);
        server.sendParticles(ParticleTypes.ENCHANTED_HIT, at.x, at.y, at.z, 6, 0.2, 0.2, 0.2, 0.05);
        server.playSound(null, BlockPos.containing(at),
                SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.HOSTILE, 0.7f, 1.1f);
    }

    /** The sword-throw whiff: a short straight streak of crit sparks and a swing. */
    private void dodgeThrowWhiff(ServerLevel server) {
        double yaw = Math.toRadians(getYRot());
        Vec3 dir = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 from = position().add(0, getBbHeight() * 0.62, 0);
        Vec3 to = from.add(dir.scale(7.0));
        int steps = 22;
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            server.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 1, 0.03, 0.03, 0.03, 0.01);
        }
        dodgeImpactBurst(server, to);
        // The whiff and a landed strike both end in the same short drive of 3 ticks at 0.25.
        dodgeDriveSpeed = DODGE_RECOIL_SPEED;
        dodgeDriveTicks = DODGE_RECOIL_TICKS;
    }

    private void resolveDodgeStrike() {
        LivingEntity foe = dodgeStrikeThreat;
        // The threat is cleared before any early return, so a pending strike never resolves twice.
        dodgeStrikeThreat = null;
        if (!(level() instanceof ServerLevel server)) return;
        // fall back to the nearest target when the threat is gone or beyond 7 blocks
        if (foe == null || !foe.isAlive() || distanceToSqr(foe) > 49) foe = nearestStrikeTarget();
        if (foe == null) {
            dodgeThrowWhiff(server);
            return;
        }

        // strike the foe and draw a spark trail to it
        entityData.set(DODGE_TARGET_ID, foe.getId());
        faceYaw(yawToward(foe.position()));
        Vec3 from = position().add(0, getBbHeight() * 0.62, 0);
        Vec3 to = foe.position().add(0, foe.getBbHeight() * 0.5, 0);
        StatBlock stats = computeStats();
        double dmg = stats.get(StatKey.ATTACK_DAMAGE);
        boolean crit = stats.canCrit() && getRandom().nextFloat() < stats.get(StatKey.CRIT_RATE);
        // Crit damage is added on top of 1. For example, 10 damage with CRIT_DMG 0.5 deals 15.
        if (crit) dmg *= 1.0 + stats.get(StatKey.CRIT_DMG);
        strike(server, foe, (float) dmg, crit);
        int steps = 24;
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.lerp(to, (double) i / steps);
            server.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 2, 0.03, 0.03, 0.03, 0.01);
            server.sendParticles(ParticleTypes.ENCHANTED_HIT, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
        dodgeImpactBurst(server, to);
        CompanionSounds.playVariant(this, "sfx_hit", 0);
        dodgeDriveSpeed = DODGE_RECOIL_SPEED;
        dodgeDriveTicks = DODGE_RECOIL_TICKS;
    }

    /** Teleports to the destination, with snow particles at both ends. */
    private void blinkDodge(Vec3 dest) {
        if (!(level() instanceof ServerLevel server)) return;
        // The first burst is drawn at the starting spot before the move. The second, at 153, is
        // drawn at the landing spot.
        blinkVfx(server, position());
        moveTo(dest.x, dest.y, dest.z, getYRot(), getXRot());
        // Zeroing velocity and flagging an impulse stops the old motion from carrying past the
        // blink.
        setDeltaMovement(Vec3.ZERO);
        hasImpulse = true;
        // The teleport packet goes to trackers and, for a player, to itself, so clients snap to
        // the destination instead of sliding there.
        server.getChunkSource().broadcastAndSend(this, new ClientboundTeleportEntityPacket(this));
        blinkVfx(server, dest);
    }

    private void blinkVfx(ServerLevel server, Vec3 c) {
        // Particles are centered at mid-body height.
        double y = c.y + getBbHeight() * 0.5;
        server.sendParticles(ParticleTypes.SNOWFLAKE, c.x, y, c.z, 30, 0.25, 0.35, 0.25, 0.05);
        server.sendParticles(ParticleTypes.ITEM_SNOWBALL, c.x, y, c.z, 18, 0.2, 0.3, 0.2, 0.03);
        server.sendParticles(ParticleTypes.END_ROD, c.x, y, c.z, 10, 0.2, 0.3, 0.2, 0.04);
    }

    /** Spirits dodge by blinking. */
    private boolean dodgesByBlink() {
        return profile().isSpirit();
    }

    /** Yaw (degrees) that points the body at a world position, from this entity's stance. */
    private float yawToward(Vec3 target) {
        // This uses the same yaw convention as the direction vector in dodgeThrowWhiff, where yaw
        // 0 faces +Z. A target straight along +X gives atan2(-1, 0) = -90°.
        return (float) Math.toDegrees(Math.atan2(-(target.x - getX()), target.z - getZ()));
    }

    /** Holds the body facing the target for a few ticks of the attack. */
    public void lockAttackFacing(LivingEntity target) {
        attackFacingYaw = yawToward(target.position());
        // The lock lasts 6 ticks.
        attackFacingTicks = ATTACK_FACING_TICKS;
    }

    /** Rotate body and head, including their previous-tick values, at once. */
    private void faceYaw(float yaw) {
        // The previous-tick values are set too, so the client does not interpolate the turn across
        // a tick.
        setYRot(yaw); yRotO = yaw;
        yBodyRot = yaw; yBodyRotO = yaw;
        setYHeadRot(yaw); yHeadRotO = yaw;
    }

    /** True when the dodge destination is free and not hazardous, with ground below unless the companion floats. */
    private boolean isDodgeLandingSafe(Vec3 dir, double distance) {
        Vec3 dest = position().add(dir.scale(distance));
        // The current box is shifted by the dodge offset, so the collision test uses the real
        // hitbox size.
        AABB box = getBoundingBox().move(dest.subtract(position()));
        if (!level().noCollision(this, box)) return false;
        // no landing on or just above fire, magma or lava
        BlockPos feet = BlockPos.containing(dest.x, getY() - 0.1, dest.z);
        // This checks the feet block and the one beneath it.
        for (int i = 0; i <= 1; i++) {
            BlockPos p = feet.below(i);
            BlockState s = level().getBlockState(p);
            if (s.is(Blocks.FIRE)
                    || s.is(Blocks.MAGMA_BLOCK)
                    || level().getFluidState(p).is(FluidTags.LAVA)) return false;
        }
        // grounded companions need solid ground within three blocks below the destination
        if (profile().isSpirit() || isNoGravity()) return true;
        // This checks the feet block and the two below it, three blocks in all.
        for (int i = 0; i < 3; i++) {
            BlockPos p = feet.below(i);
            if (!level().getBlockState(p).getCollisionShape(level(), p).isEmpty()) return true;
        }
        return false;
    }

    /** Only Emilia dodges sideways. */
    private boolean dodgesSideways() {
        return "emilia".equals(profile().id().getPath());
    }

    /** Dodge cooldown, shortened by the dodge cooldown_reduction parameter (seconds); never below 60 ticks. */
    private int dodgeCooldownTicks() {
        // The reduction is in seconds, converted to ticks. For example, 2.5 s gives 50, so the
        // cooldown is 250. Any reduction of 12 s or more hits the 60-tick floor.
        int reduction = (int) (abilityParam("dodge", "cooldown_reduction") * 20);
        return Math.max(60, DODGE_COOLDOWN - reduction);
    }

    /** Lethal damage first downs the companion when it can; otherwise she dies, drops her
     * inventory and, if she was ever recruited, leaves a resurrection totem. */
    @Override
    public void die(DamageSource source) {
        // Lethal damage downs her instead of killing her only on the server, once per down, and
        // never for damage that bypasses invulnerability. A lethal hit while already downed falls
        // through to a real death.
        if (!level().isClientSide && !dead && canBeDowned()
                && !isDowned() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            enterDowned(source);
            return;                      // downed instead of dead
        }
        if (!level().isClientSide && !dead) {
            BattleIqEvents.bank(this);
            CompanionSounds.speak(this, "death");
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                // RZ_REMWEAPON is never dropped, and clearContent then discards it with the rest.
                if (!stack.isEmpty() && !stack.is(ModItems.RZ_REMWEAPON.get())) spawnAtLocation(stack);
            }
            inventory.clearContent();
            if (level() instanceof ServerLevel server) {
                ResourceLocation myId = ResourceLocation.parse(getProfileId());
                CompanionProgress store = CompanionProgress.get(server);
                // Only the body registered in the progress store records the death and yields a
                // totem. Another copy with a different UUID dies without touching progress.
                boolean wasHers = getUUID().equals(store.bodyUUID(myId));
                // A companion later untamed still counts as taken through LAST_OWNER, so she still
                // leaves a totem.
                boolean everTaken = isRecruited() || entityData.get(LAST_OWNER).isPresent();
                if (everTaken) {
                    if (wasHers) {
                        // record the time of death, drop the body ref and make her totem
                        long now = Math.max(1L, server.getDayTime());
                        store.setDeadSince(myId, now, server.getGameTime());
                        store.setBodyUUID(myId, null);
                        ItemStack relicStack = ResurrectionTotemItem.of(myId, now, getForm());
                        // lost to the void: the totem goes straight to the owner, otherwise it drops where she fell
                        UUID ownerId = getOwnerUUID() != null ? getOwnerUUID()
                                : entityData.get(LAST_OWNER).orElse(null);
                        ServerPlayer ownerPlayer = ownerId == null ? null
                                : server.getServer().getPlayerList().getPlayer(ownerId);
                        // Falling below the minimum build height counts as the void even when the
                        // damage type is something else.
                        boolean voided = source.is(DamageTypes.FELL_OUT_OF_WORLD)
                                || getY() < server.getMinBuildHeight();
                        if (voided && ownerPlayer != null) {
                            // When the owner's inventory is full, the totem drops at the owner's
                            // feet.
                            if (!ownerPlayer.getInventory().add(relicStack))
                                ownerPlayer.drop(relicStack, false);
                            ownerPlayer.displayClientMessage(Component.literal(
                                    CompanionNames.familiar(myId) + "'s soul found its way back to you.")
                                    .withStyle(ChatFormatting.GRAY), false);
                        } else {
                            ItemEntity relic = spawnAtLocation(relicStack);
                            if (relic != null) relic.setUnlimitedLifetime();    // never despawns
                        }
                    }
                } else if (wasHers) {
                    // never recruited: forget her arrival
                    WandererArrival.forget(server, myId);
                }
            }
        }
        // Reached on every path except downing, including the client side.
        super.die(source);
    }


    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("ProfileId", getProfileId());
        if (storyApparition) tag.putBoolean("WawStoryApparition", true);
        if (isEuthymiaFigure()) tag.putBoolean("WawEuthymiaFigure", true);
        tag.put("Inventory", saveInventory());
        if (!armorSeen.isEmpty()) {
            ListTag worn = new ListTag();
            armorSeen.forEach(m -> worn.add(StringTag.valueOf(m)));
            tag.put("ArmorSeen", worn);
        }
        // The form policy is only written when it is nonzero. On load, an absent tag leaves the
        // current value.
        if (formPolicy() != FORM_NEVER) tag.putInt("FormPolicy", formPolicy());
        tag.putInt("CommandMode", entityData.get(COMMAND_MODE));
        tag.putInt("AttackPolicy", entityData.get(ATTACK_POLICY));
        if (getEternalTidesStacks() > 0) tag.putInt("WawTideStacks", getEternalTidesStacks());
        if (isDowned()) {
            tag.putBoolean("WawDowned", true);
            tag.putInt("WawDownedTicks", downedTicks);
        }
        // save the anchor so an anchored command mode keeps its spot after unloading
        if (hasRestriction()) {
            BlockPos anchor = getRestrictCenter();
            tag.putInt("AnchorX", anchor.getX());
            tag.putInt("AnchorY", anchor.getY());
            tag.putInt("AnchorZ", anchor.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("ProfileId")) setProfileId(tag.getString("ProfileId"));
        setEuthymiaFigure(tag.getBoolean("WawEuthymiaFigure"));
        storyApparition = tag.getBoolean("WawStoryApparition");
        // Tide stacks are capped at 40 on load.
        if (tag.contains("WawTideStacks")) entityData.set(ETERNAL_TIDES_STACKS, Math.min(40, tag.getInt("WawTideStacks")));
        if (tag.getBoolean("WawDowned")) {   // restore downed, with no rescue in progress
            entityData.set(DOWNED, true);
            // The downed timer is kept at least 1, so a restored down never starts at zero.
            downedTicks = Math.max(1, tag.getInt("WawDownedTicks"));
            rescueTicks = -1;
            rescuerUUID = null;
        }
        // The set is cleared before reading, so a reload replaces the set instead of merging into
        // it.
        armorSeen.clear();
        if (tag.contains("FormPolicy"))
            entityData.set(FORM_POLICY, Math.clamp(tag.getInt("FormPolicy"), 0, 2));
        // 8 is the NBT string tag type. At 325, 9 is the list type, and at 326, 10 is the compound
        // type.
        for (Tag t : tag.getList("ArmorSeen", 8)) armorSeen.add(t.getAsString());
        if (tag.contains("Inventory", 9)) {
            loadInventory(tag.getList("Inventory", 10));
            // Equipment is rebuilt from the freshly loaded armor slots.
            syncArmorToEquipment();
        }
        if (tag.contains("CommandMode")) entityData.set(COMMAND_MODE, tag.getInt("CommandMode"));
        if (tag.contains("AttackPolicy")) entityData.set(ATTACK_POLICY, tag.getInt("AttackPolicy"));
        // re-anchor an anchored mode at the saved center with the mode's radius
        CommandMode mode = getCommandMode();
        // The anchor only comes back if the restored mode is anchored. The radius comes from the
        // mode and is never saved.
        if (mode.isAnchored() && tag.contains("AnchorX"))
            restrictTo(new BlockPos(tag.getInt("AnchorX"), tag.getInt("AnchorY"),
                    tag.getInt("AnchorZ")), mode.radius);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Pre-parallel YSM layers, registered ahead of the main body controller.
        for (int i = 0; i < 8; i++) {
            // The loop reads eight entries, so YSM_PRE_PARALLEL must hold at least 8.
            controllers.add(ysmLayer("ysm_pre_parallel" + i, YSM_PRE_PARALLEL[i]));
        }
        controllers.add(withCarteTriggers(new AnimationController<>(
                this,
                "main",
                state -> {
                    AnimationController<CompanionEntity> controller = state.getController();
                    // Branch order is the priority. Meditation wins over everything, even the
                    // downed pose. Then come downed, revealing, authority, riding, sitting,
                    // puppet, kit clip, traversal, and finally the movement states.
                    if (isEuthymiaFigure() && controller.hasAnimation("rest_meditate")) {
                        controller.setAnimation(A_MEDITATE);
                    } else if (!(isDowned() || (isDeadOrDying() && controller.hasAnimation("down_in")))) {
                    if (isRevealing()) controller.setAnimation(A_REVEAL_LOOP);
                    else {
                        // The authority loop waits until more than 12 authority ticks have passed
                        // and the rig carries the clip. Before that the rest of the chain decides.
                        RawAnimation authority = isAuthorityActive()
                                && authorityTicks() > 12
                                && controller.hasAnimation("authority_loop")
                                        ? A_AUTHORITY_LOOP
                                        : null;
                        RawAnimation riding;
                        // riding is assigned inside the condition, so a null ridingAnimation falls
                        // through to the later branches instead of leaving the body unset.
                        if (authority != null) controller.setAnimation(authority);
                        else if (isPassenger()
                                && (riding = ridingAnimation(controller)) != null)
                            controller.setAnimation(riding);
                        else if (isSitting() && controller.hasAnimation("sit")) controller.setAnimation(A_SIT);
                        else if (RaidenKit.isPuppet(this) && controller.hasAnimation("puppet_idle"))
                            controller.setAnimation(state.isMoving() ? A_PUPPET_WALK : A_PUPPET_IDLE);
                        else {
                        RawAnimation kit;
                        RawAnimation traversal;
                        // Kit and traversal clips fall through the same way when their helper
                        // returns null.
                        if (!getKitClip().isEmpty()
                                && (kit = kitAnimation(controller)) != null)
                            controller.setAnimation(kit);
                        else if (getTraversalPose() != TraversalPose.NONE
                                && (traversal = traversalAnimation(controller)) != null)
                            controller.setAnimation(traversal);
                        else {
                            RawAnimation base;
                            if (isFlying()) controller.setAnimation(IDLE);
                            else if (isSpirit()) controller.setAnimation(flightAnimation());
                            else if (isFleeing()) controller.setAnimation(state.isMoving() ? SPRINT : IDLE);
                            else if (isInWater() && !isPassenger() && controller.hasAnimation("swim_idle"))
                                controller.setAnimation(creeping(state) && controller.hasAnimation("swim_walk")
                                        ? A_SWIM_WALK : A_SWIM_IDLE);
                            else if (isShiftKeyDown() && controller.hasAnimation("crouch"))
                                controller.setAnimation(creeping(state) && controller.hasAnimation("crouchwalk")
                                        ? A_CROUCH_WALK : A_CROUCH);
                            else if ((base = airAnimation(controller, state.isMoving())) != null)
                                controller.setAnimation(base);
                            else if ((base = landingAnimation(controller, state.isMoving())) != null) {
                                // The landing length is noted only on ticks where a landing clip
                                // was chosen.
                                controller.setAnimation(base);
                                noteLandingLength(controller);
                            } else if (state.isMoving() && !settlingAfterKitClip())
                                controller.setAnimation(formLocomotion(controller, isSprinting() ? SPRINT : WALK));
                            else controller.setAnimation(formLocomotion(controller, IDLE));
                        }}}
                    } else controller.setAnimation(downedAnimation(controller));
                    // The main controller never stops; every path sets some clip.
                    return PlayState.CONTINUE;
                }).transitionLength(3).nearestTransitions()
                .triggerableAnim("reveal_in", A_REVEAL_IN)
                .triggerableAnim("reveal_out", A_REVEAL_OUT)
                .triggerableAnim("oni_out", A_ONI_OUT)
                .triggerableAnim("oni_in", A_ONI_IN)
                .triggerableAnim("attack", A_ATTACK)
                .triggerableAnim("naginata1", RawAnimation.begin().thenPlay("naginata1"))
                .triggerableAnim("naginata2", RawAnimation.begin().thenPlay("naginata2"))
                .triggerableAnim("naginata3", RawAnimation.begin().thenPlay("naginata3"))
                .triggerableAnim("naginata4", RawAnimation.begin().thenPlay("naginata4"))
                .triggerableAnim("naginata5", RawAnimation.begin().thenPlay("naginata5"))
                .triggerableAnim("musou_attack1", RawAnimation.begin().thenPlay("musou_attack1"))
                .triggerableAnim("musou_attack2", RawAnimation.begin().thenPlay("musou_attack2"))
                .triggerableAnim("musou_attack3", RawAnimation.begin().thenPlay("musou_attack3"))
                .triggerableAnim("musou_attack4", RawAnimation.begin().thenPlay("musou_attack4"))
                .triggerableAnim("musou_attack5", RawAnimation.begin().thenPlay("musou_attack5"))
                .triggerableAnim("musou_charged", RawAnimation.begin().thenPlay("musou_charged"))
                .triggerableAnim("naginata_charged", RawAnimation.begin().thenPlay("naginata_charged"))
                .triggerableAnim("transform", RawAnimation.begin().thenPlay("transform"))
                .triggerableAnim("puppet_laido", RawAnimation.begin().thenPlay("puppet_laido"))
                .triggerableAnim("puppet_rush", RawAnimation.begin().thenPlay("puppet_rush"))
                .triggerableAnim("puppet_multi", RawAnimation.begin().thenPlay("puppet_multi"))
                .triggerableAnim("puppet_blade_wave", RawAnimation.begin().thenPlay("puppet_blade_wave"))
                .triggerableAnim("puppet_swap", RawAnimation.begin().thenPlay("puppet_swap"))
                .triggerableAnim("puppet_slam", RawAnimation.begin().thenPlay("puppet_slam"))
                .triggerableAnim("puppet_cage", RawAnimation.begin().thenPlay("puppet_cage"))
                .triggerableAnim("puppet_blink", RawAnimation.begin().thenPlay("puppet_blink"))
                .triggerableAnim("puppet_burst1", RawAnimation.begin().thenPlay("puppet_burst1"))
                .triggerableAnim("puppet_burst2", RawAnimation.begin().thenPlay("puppet_burst2"))
                .triggerableAnim("puppet_weak", RawAnimation.begin().thenPlay("puppet_weak"))
                .triggerableAnim("puppet_die", RawAnimation.begin().thenPlay("puppet_die"))
                .triggerableAnim("blink_r", RawAnimation.begin().thenPlay("blink_r"))
                .triggerableAnim("blink_l", RawAnimation.begin().thenPlay("blink_l"))
                .triggerableAnim("blink_b", RawAnimation.begin().thenPlay("blink_b"))
                .triggerableAnim("blink_ras", RawAnimation.begin().thenPlay("blink_ras"))
                .triggerableAnim("blink_las", RawAnimation.begin().thenPlay("blink_las"))
                .triggerableAnim("blink_as", RawAnimation.begin().thenPlay("blink_as"))
                .triggerableAnim("naginata_defend", RawAnimation.begin().thenPlay("naginata_defend"))
                .triggerableAnim("naginata_defend_hit", RawAnimation.begin().thenPlay("naginata_defend_hit"))
                .triggerableAnim("naginata_defend_atk", RawAnimation.begin().thenPlay("naginata_defend_atk"))
                .triggerableAnim("naginata_rush", RawAnimation.begin().thenPlay("naginata_rush"))
                .triggerableAnim("naginata_blade", RawAnimation.begin().thenPlay("naginata_blade"))
                .triggerableAnim("skill", A_SKILL)
                .triggerableAnim("ultimate", A_ULTIMATE)
                .triggerableAnim("dodge", A_DODGE)
                .triggerableAnim("charged_full", A_CHARGED)
                .triggerableAnim("charged_special_full", A_CHARGED_SPECIAL)
                .triggerableAnim("ult_full", A_ULT_GAME)
                .triggerableAnim("dodge_left", A_DODGE_LEFT)
                .triggerableAnim("dodge_right", A_DODGE_RIGHT)
                .triggerableAnim("interact", A_INTERACT)
                .triggerableAnim("down_out", A_DOWN_OUT)
                .triggerableAnim("greeting", A_GREETING)
                .triggerableAnim("enchant", A_ENCHANT)
                .triggerableAnim("shield_throw", A_SHIELD_THROW)
                .triggerableAnim("eat", A_EAT)
                .triggerableAnim("drink", A_DRINK)
                .triggerableAnim("newarmor", A_NEW_ARMOR)
                .triggerableAnim("shield_strong_hit", A_SHIELD_STRONG)
                .triggerableAnim("attack2", A_ATTACK_ALT)));
        // Finger loop, only on rigs that carry a "fingers" clip.
        controllers.add(new AnimationController(this, "hands", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            // Rigs without the clip stop this layer rather than being given an animation they
            // lack.
            if (!controller.hasAnimation("fingers")) return PlayState.STOP;
            controller.setAnimation(A_FINGERS);
            return PlayState.CONTINUE;
        }));
        controllers.add(new AnimationController(this, "hand_right", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            // The right-hand hold needs both a non-empty held weapon and a rig with "hold_right".
            if (!getHeldWeapon().isEmpty() && controller.hasAnimation("hold_right")) {
                controller.setAnimation(A_HOLD_RIGHT);
                return PlayState.CONTINUE;
            }
            return PlayState.STOP;
        }).transitionLength(3));
        controllers.add(new AnimationController(this, "hand_left", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            if (hasGuard() && controller.hasAnimation("hold_left"))
                controller.setAnimation(A_HOLD_LEFT);
            else return PlayState.STOP;
            return PlayState.CONTINUE;
        }).transitionLength(3));

        // Sword standby; stands down while the main or swing controller plays a triggered clip.
        controllers.add(new AnimationController(this, "hold_weapon", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            // The other controllers are looked up by name each tick. Renaming "main" or "swing"
            // turns these checks into no-ops through the null guards.
            Map<String, AnimationController<GeoAnimatable>> all = getAnimatableInstanceCache()
                    .getManagerForId(getId()).getAnimationControllers();
            AnimationController<?> body = all.get("main");
            AnimationController<?> swing = all.get("swing");
            // Standing down while a triggered clip plays on main or swing keeps the sword hold
            // from layering over attack and skill clips. The rig must also carry "sword_hold".
            if (!(holdsSword() || RaidenKit.isMusou(this))
                    || isDowned()
                    || isSleeping()
                    || !controller.hasAnimation("sword_hold")
                    || RaidenKit.isSkillPlaying(this)
                    || (body != null && body.isPlayingTriggeredAnimation())
                    || (swing != null && swing.isPlayingTriggeredAnimation()))
                return PlayState.STOP;
            controller.setAnimation(A_SWORD_HOLD);
            return PlayState.CONTINUE;
        }).transitionLength(3));

        // Trigger-only layer for weapon swings.
        controllers.add(new AnimationController(this, "swing", state -> PlayState.STOP)
                .transitionLength(3)
                .triggerableAnim("attack", A_ATTACK)
                .triggerableAnim("skill", A_SKILL_CLIP)
                .triggerableAnim("shield_recall", A_SHIELD_RECALL)
                .triggerableAnim("attack2", A_ATTACK_ALT)
                .triggerableAnim("attack_move1", RawAnimation.begin().thenPlay("attack_move1"))
                .triggerableAnim("attack_move2", RawAnimation.begin().thenPlay("attack_move2"))
                .triggerableAnim("punch", RawAnimation.begin().thenPlay("punch")));

        // Floating swords, shown while the weapon bits (1-3) of the carte state are set.
        controllers.add(new AnimationController(this, "carte_swords", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            // Any nonzero value in bits 1-3 shows the swords; bit 0 alone does not.
            if (((getCarteState() >> 1) & 0b111) != 0 && controller.hasAnimation("sword_loop")) {
                controller.setAnimation(A_CARTE_SWORDS);
                return PlayState.CONTINUE;
            }
            return PlayState.STOP;
        }));

        // Shield poses: raised while guarding, otherwise the plain hold.
        controllers.add(new AnimationController(this, "hold", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            // Every one of these must hold for any shield pose. The raised pose wins when guarding
            // and the rig has it, then the plain hold, otherwise the layer stops.
            boolean armed = hasGuard()
                    && !isDowned()
                    && !isSleeping()
                    && !isUltimateClipPlaying()
                    && !isAuthorityBusy();
            if (!armed) return PlayState.STOP;
            if (isGuarding() && controller.hasAnimation("shield_raise"))
                controller.setAnimation(A_SHIELD_RAISE);
            else if (controller.hasAnimation("shield_hold"))
                controller.setAnimation(A_SHIELD_HOLD);
            else return PlayState.STOP;
            return PlayState.CONTINUE;
        }).transitionLength(3));

        controllers.add(new AnimationController(this, "wings_base", state -> {
            // Phases 0, 5 and 6 drive this base layer. Every other phase, including 1 to 4 that
            // the "wings" overlay animates, falls back to the hold pose, so case 6 and default
            // pick the same clip.
            RawAnimation phase = switch (getWingPhase()) {
                case 0 -> A_WINGS_OFF;
                case 5 -> A_WINGS_ON;
                case 6 -> A_WINGS_HOLD;
                default -> A_WINGS_HOLD;
            };
            state.getController().setAnimation(phase);
            return PlayState.CONTINUE;
        }));
        controllers.add(new AnimationController(this, "shoes", state -> {
            state.getController().setAnimation(A_SHOES);
            return PlayState.CONTINUE;
        }));
        controllers.add(new AnimationController(this, "mask", state -> {
            state.getController().setAnimation(isUnveiled() ? A_MASK_OFF : A_MASK_ON);
            return PlayState.CONTINUE;
        }));
        controllers.add(new AnimationController(this, "face", state -> {
            AnimationController c = state.getController();
            // Eye phase 0 and any value outside 1 to 3 show closed eyes.
            RawAnimation loop = switch (getEyePhase()) {
                case EYES_OPENING -> A_EYES_OPENING;
                case EYES_OPEN -> A_EYES_OPEN;
                case EYES_CLOSING -> A_EYES_CLOSING;
                default -> A_EYES_SHUT;
            };
            c.setAnimation(loop);
            return PlayState.CONTINUE;
        }).triggerableAnim("expression_eyesopened_blink", A_BLINK));
        controllers.add(new AnimationController<CompanionEntity>(this, "wings", state -> {
            // Only phases 1 to 4 play here. Any other phase stops the overlay and leaves
            // wings_base showing alone.
            RawAnimation phase = switch (getWingPhase()) {
                case 1 -> A_WINGS_SUMMON;
                case 2 -> A_WINGS_CATCH;
                case 3 -> A_WINGS_FLY;
                case 4 -> A_WINGS_STOW;
                default -> null;
            };
            if (phase == null) return PlayState.STOP;
            state.getController().setAnimation(phase);
            return PlayState.CONTINUE;
        }).setAnimationSpeedHandler(CompanionEntity::wingBeatSpeed)
                .triggerableAnim("ult_wings", A_ULT_WINGS)
                .transitionLength(3));
        // This always stops and registers no triggered clips.
        controllers.add(new AnimationController(this, "blink", state -> PlayState.STOP));
        // It stops between triggers and only hosts the form_in clip.
        controllers.add(new AnimationController(this, "form", state -> PlayState.STOP)
                .triggerableAnim("form_in", RawAnimation.begin().thenPlay("form_in")));

        // Combo cuts; a new swing serial restarts the clip.
        controllers.add(new AnimationController(this, "carte_combo", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            int synced = entityData.get(CARTE_SWING);
            // The serial sits above bit 3, so the unsigned shift drops the cut and moving bits.
            // For synced = 53 (binary 110101) the serial is 3, the cut is 2 and the moving flag is
            // 1.
            int swing = synced >>> 4;
            int combo = (synced >> 1) & 0b111;
            // A repeated cut keeps the same clip, so only a serial change restarts it. This
            // controller keeps its own seen serial. If it shared carteSwingSeen with carte_attack,
            // whichever controller ran first would consume the change and the other would never
            // reset.
            if (swing != carteComboSeen) {
                carteComboSeen = swing;
                controller.forceAnimationReset();
            }
            // Bit 0 of the carte state selects the fleur pose set over the carte set.
            boolean fleur = (getCarteState() & 1) != 0;
            RawAnimation[] pose = fleur ? A_FLEUR_GAME : A_CARTE_GAME;
            // Cuts are 1-based and the 3-bit field can reach 7. A value of 0 means no cut, and
            // anything past the pose array stops rather than indexing out of range. Fleur state on
            // a rig lacking the first fleur stand clip is left to carte_attack.
            if (combo == 0 || combo > pose.length
                    || (fleur && !controller.hasAnimation(CartethyiaKit.FLEUR_STAND[0])))
                return PlayState.STOP;
            // combo - 1 because cut numbers start at 1.
            controller.setAnimation(pose[combo - 1]);
            return PlayState.CONTINUE;
        }).transitionLength(0).nearestTransitions()
                .softBones(CompanionEntity::isCarteSoftBone, 5));
        // Parallel YSM layers are added after the combo controller and apply their rotation
        // additively. YSM_PARALLEL must also hold at least 8 entries.
        for (int i = 0; i < 8; i++) {
            controllers.add(ysmLayer("ysm_parallel" + i, YSM_PARALLEL[i]).additiveRotation());
        }
        // Additive attack cuts for rigs without the fleur clips; the moving flag picks the move variant.
        controllers.add(new AnimationController(this, "carte_attack", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            int synced = entityData.get(CARTE_SWING);
            int swing = synced >>> 4;
            int combo = (synced >> 1) & 0b111;
            // This is tracked apart from carteComboSeen for the same reason. A serial change
            // forces a restart even when the cut number repeats.
            if (swing != carteSwingSeen) {
                carteSwingSeen = swing;
                controller.forceAnimationReset();
            }
            // This is the complement of the fleur check in carte_combo: fleur state on a rig
            // without the fleur clips, so the two controllers never both play a cut. Only cuts 1
            // to 3 are accepted because the stand pose is indexed by combo - 1.
            if (combo != 0 && combo <= 3 && (getCarteState() & 1) != 0
                    && !controller.hasAnimation(CartethyiaKit.FLEUR_STAND[0])) {
                boolean moving = (synced & 1) != 0;
                // Move variants alternate: cuts 1 and 3 use A_CARTE_MOVE[0] and cut 2 uses
                // A_CARTE_MOVE[1].
                controller.setAnimation(moving ? A_CARTE_MOVE[(combo - 1) % 2] : A_CARTE_STAND[combo - 1]);
                return PlayState.CONTINUE;
            }
            return PlayState.STOP;
        }).transitionLength(2).additiveRotation());
        // Mood expression, clip built once per name and cached.
        controllers.add(new AnimationController(this, "face_mood", state -> {
            AnimationController<CompanionEntity> controller = state.getController();
            // Downed and sleeping states suppress the mood face entirely.
            if (isDowned() || isSleeping()) return PlayState.STOP;
            String clip = moodFace(controller, getDominantEmotion());
            if (clip == null) return PlayState.STOP;
            // computeIfAbsent builds each clip once per name, so the same RawAnimation instance is
            // handed back every tick instead of a fresh one. A null clip name has already stopped
            // the layer before this lookup.
            controller.setAnimation(FACE_CLIPS.computeIfAbsent(clip, name -> RawAnimation.begin().thenPlayAndHold(name)));
            return PlayState.CONTINUE;
        }).transitionLength(6));
    }

    /** Face clips, cached by name. */
    private static final Map<String, RawAnimation> FACE_CLIPS = new HashMap<>();

    @Nullable
    private static String moodFace(AnimationController<CompanionEntity> c, Emotion mood) {
        String[] order = switch (mood) {
            case HAPPY -> new String[]{"happy", "charmed", "confident"};
            case SAD -> new String[]{"sad", "fear"};
            case ANGRY -> new String[]{"angry", "confident"};
            case PLAYFUL -> new String[]{"playful", "happy", "charmed"};
            case CONFIDENT -> new String[]{"confident", "happy"};
            case TENSE -> new String[]{"tense", "fear", "sad"};
            case BORED -> new String[]{"bored", "neutral"};
            case ENERGIZED -> new String[]{"energized", "happy", "confident"};
            case UNCOMFORTABLE -> new String[]{"uncomfortable", "fear", "sad"};
            case ENCHANTED -> new String[]{"enchanted", "charmed", "happy"};
            default -> new String[]{"neutral"};
        };
        // Faces are tried in order, then face_neutral; null only when the model has none of them.
        for (String m : order)
            if (c.hasAnimation("face_" + m)) return "face_" + m;
        return c.hasAnimation("face_neutral") ? "face_neutral" : null;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }

    @Override
    public boolean isFood(ItemStack stack) { return false; }

    private static AnimationController<CompanionEntity> withCarteTriggers(AnimationController<CompanionEntity> c) {
        // Each triggered Cartethyia clip gets its own trigger name.
        for (int i = 0; i < CartethyiaKit.TRIGGERED.length; i++)
            c.triggerableAnim(CartethyiaKit.TRIGGERED[i], A_CARTE_TRIGGERED[i]);
        // Hit reaction clips, triggered by their own names.
        for (String hit : HIT_CLIPS)
            c.triggerableAnim(hit, RawAnimation.begin().thenPlay(hit));
        return c;
    }

    private static final RawAnimation[] A_CARTE_TRIGGERED = Arrays.stream(CartethyiaKit.TRIGGERED)
            .map(clip -> RawAnimation.begin().thenPlay(clip)).toArray(RawAnimation[]::new);
    private int carteSwingSeen = -1;

    // Soft bones of the Cartethyia model, matched by name.
    private static boolean isCarteSoftBone(String bone) {
        return bone.contains("BackHair") || bone.contains("Piaodai") || bone.contains("Binfa")
                || bone.contains("Xiuzi") || bone.contains("Qunbai") || bone.contains("Qianqun")
                || bone.startsWith("necklace") || bone.equals("Left") || bone.equals("Right")
                || CARTE_SLEEVE_TAILS.contains(bone)
                || CARTE_MIDDLE_HAIR.matcher(bone).matches()
                || bone.equals("Left2") || bone.equals("Right2");
    }

    private static final Set<String> CARTE_SLEEVE_TAILS = Set.of("bone11", "bone12", "bone13", "bone24", "bone25", "bone26");
    /**
     * matches() needs the whole name: "M3" and "FM12" match, while "M" and "M3a" do not.
     */
    private static final Pattern CARTE_MIDDLE_HAIR = Pattern.compile("F?M\\d+");

    private int carteComboSeen = -1;
    private static final RawAnimation[] A_CARTE_GAME = Arrays.stream(CartethyiaKit.GAME_STAND)
            .map(clip -> RawAnimation.begin().thenPlay(clip)).toArray(RawAnimation[]::new);
    private static final RawAnimation[] A_FLEUR_GAME = Arrays.stream(CartethyiaKit.FLEUR_STAND)
            .map(clip -> RawAnimation.begin().thenPlay(clip)).toArray(RawAnimation[]::new);
    private static final RawAnimation[] A_CARTE_STAND = {
            RawAnimation.begin().thenPlay("attack1"), RawAnimation.begin().thenPlay("attack2"),
            RawAnimation.begin().thenPlay("attack3")};
    private static final RawAnimation[] A_CARTE_MOVE = {
            RawAnimation.begin().thenPlay("attack_move1"), RawAnimation.begin().thenPlay("attack_move2")};

    // YSM's parallel layers: looping "pre_parallel<N>" and "parallel<N>" clips.
    private static final int YSM_LAYERS = 8;
    private static final RawAnimation[] YSM_PRE_PARALLEL = new RawAnimation[YSM_LAYERS];
    private static final RawAnimation[] YSM_PARALLEL = new RawAnimation[YSM_LAYERS];

    static {
        for (int i = 0; i < YSM_LAYERS; i++) {
            YSM_PRE_PARALLEL[i] = RawAnimation.begin().thenLoop("pre_parallel" + i);
            YSM_PARALLEL[i] = RawAnimation.begin().thenLoop("parallel" + i);
        }
    }

    // A layer plays its clip only when the model has it.
    private AnimationController<CompanionEntity> ysmLayer(String name, RawAnimation clip) {
        // Presence is checked by the first stage's name, so a model without that clip stops the
        // layer.
        String clipName = clip.getAnimationStages().get(0).animationName();
        return new AnimationController<>(this, name, state -> {
            AnimationController<CompanionEntity> c = state.getController();
            if (!c.hasAnimation(clipName)) return PlayState.STOP;
            c.setAnimation(clip);
            return PlayState.CONTINUE;
        });
    }

    // Air-state tracking, updated by tickAirState().
    private double airPrevY = Double.NaN;
    private double airVy;
    private boolean airGrounded = true;
    private int airTicksOffGround;
    private boolean airJumped;

    private boolean airLeftLeg;
    private boolean airWasSprintJumping;

    private boolean airFellFast;

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        super.lerpTo(x, y, z, yRot, xRot, steps);
        // During "v_" kit clips a turn of more than 45 degrees snaps the facing
        // instead of interpolating it.
        if (getKitClip().startsWith("v_") && Math.abs(Mth.wrapDegrees(yRot - getYRot())) > 45f) {
            setYRot(yRot);
            this.yRotO = yRot;
            this.yBodyRot = yRot;
            this.yBodyRotO = yRot;
            this.lerpYRot = yRot;
        }
    }
    private String landClip;
    private int landEndTick = -1;
    private static final int MIN_AIR_TO_LAND = 4;

    private String lastKitClip = "";
    private int kitClipEndTick = -100;
    private static final int LAND_RUN_TICKS = 10;

    private boolean settlingAfterKitClip() {
        // kitClipEndTick starts at -100, so the after-clip window is closed at spawn until a kit
        // clip has ended.
        return !getKitClip().isEmpty() || (tickCount - kitClipEndTick < LAND_RUN_TICKS && walkAnimation.speed() < 0.15f);
    }

    @Override
    protected void updateWalkAnimation(float dist) {
        // Zero limb speed during kit clips keeps walk swing from building while the clip owns the
        // body.
        if (!getKitClip().isEmpty()) {
            walkAnimation.setSpeed(0f);
            return;
        }
        super.updateWalkAnimation(dist);
    }

    private boolean downedInAir;

    private RawAnimation downedAnimation(AnimationController<CompanionEntity> ctrl) {
        if (!ctrl.hasAnimation("down_in")) return IDLE;
        // Downed in the air plays down_fall, then down_hit once grounded;
        // without those clips the ground clips play.
        if (ctrl.hasAnimation("down_fall") && ctrl.hasAnimation("down_hit")) {
            // Latch "downed in air" once they have genuinely left the ground.
            if (airTicksOffGround >= MIN_AIR_TO_LAND) downedInAir = true;
            if (downedInAir) return onGround() ? A_DOWN_HIT : A_DOWN_FALL;
        }
        return ctrl.hasAnimation("down_loop") ? A_DOWN : A_DOWN_HOLD;
    }

    private final static Map<String, RawAnimation> AIR_CLIPS = new HashMap<>();

    /**
     * Starts at the 1000 cap, so a freshly spawned entity is not treated as having just jumped.
     */
    private int airSinceTakeoff = 1000;

    private static final double FALL_SPEED = -0.6;

    private static final int JUMP_COOLDOWN = 10;

    @Nullable
    private RawAnimation landingAnimation(AnimationController<CompanionEntity> ctrl, boolean walking) {
        if (landClip == null) return null;

        boolean done = landEndTick >= 0 && tickCount >= landEndTick;
        // Starting to walk cancels every landing except land_run; a clip the model lacks also
        // clears the landing state.
        if (done || !ctrl.hasAnimation(landClip) || (walking && !landClip.equals("land_run"))) {
            landClip = null;
            landEndTick = -1;
            return null;
        }
        return AIR_CLIPS.computeIfAbsent(landClip, c -> RawAnimation.begin().thenPlayAndHold(c));
    }

    private void noteLandingLength(AnimationController<CompanionEntity> ctrl) {
        // The length is only known once the controller is playing landClip, so landEndTick stays
        // -1 until then.
        if (landEndTick < 0 && ctrl.getCurrentAnimation() != null
                && ctrl.getCurrentAnimation().animation().name().equals(landClip)) {
            boolean run = landClip.equals("land_run");
            // land_run holds for a fixed time, other landings for the clip's length;
            // both get 3 extra ticks.
            landEndTick = tickCount + 3 + (run ? LAND_RUN_TICKS : (int) Math.ceil(ctrl.getCurrentAnimation().animation().length()));
        }
    }

    private void tickAirState() {
        // On the first tick airPrevY is NaN, so vertical speed reads as zero instead of NaN.
        airVy = Double.isNaN(airPrevY) ? 0 : getY() - airPrevY;
        airPrevY = getY();
        // Stamp the tick a kit clip ends so settlingAfterKitClip() can ease
        // back into walking.
        String kit = getKitClip();
        // This runs before the early return below, so a kit clip that ends during traversal is
        // still stamped.
        if (!lastKitClip.isEmpty() && kit.isEmpty()) kitClipEndTick = tickCount;
        lastKitClip = kit;
        if (getTraversalPose() != TraversalPose.NONE || !kit.isEmpty()) {
            airGrounded = true;
            airTicksOffGround = 0;
            airFellFast = false;
            airJumped = false;
            landClip = null;
            return; // traversal and kit clips own the body
        }
        boolean wasGrounded = airGrounded;
        airGrounded = onGround();
        if (!airGrounded && airVy < FALL_SPEED) airFellFast = true;
        if (airGrounded && !wasGrounded) {
            // Brief hops and liquid exits must not retrigger a landing pose;
            // they only end the air phase quietly.
            landClip = airTicksOffGround >= MIN_AIR_TO_LAND && !isInLiquid() && !isPassenger()
                    ? (isSprinting() ? "land_run" : airFellFast ? "land_high" : "land") : null;
            landEndTick = -1; // set by noteLandingLength() once the clip's length is known
            airFellFast = false;
        }
        // Clear the downed-in-air latch once no longer downed.
        if (!isDowned() && !isDeadOrDying()) downedInAir = false;
        // Counted after the landing check, so a landing still sees how long the entity was
        // airborne.
        airTicksOffGround = airGrounded ? 0 : airTicksOffGround + 1;
        // Capped at 1000 so it never overflows; 1000 is also its starting "long since takeoff"
        // value.
        if (airSinceTakeoff < 1000) airSinceTakeoff++;
        boolean fluid = isInLiquid();
        // A jump counts only when upward speed shows within the first 2 ticks off the ground
        // (MIN_AIR_TO_LAND / 2), so rising later in an air phase is not taken as a jump.
        if (!airGrounded && !airJumped && airTicksOffGround <= MIN_AIR_TO_LAND / 2
                && airVy > 0.01 && !fluid && !isPassenger()) {
            airJumped = true;
            airSinceTakeoff = 0;
        }
        // airSinceTakeoff > 1 keeps the takeoff tick itself from counting as touchdown and
        // clearing the jump just set.
        boolean touchdown = airGrounded && airVy <= 0 && airVy > -0.1 && airSinceTakeoff > 1;
        if (touchdown || fluid) airJumped = false;
        if (wasGrounded && !airGrounded) airWasSprintJumping = false;
    }

    @Nullable
    private RawAnimation airAnimation(AnimationController<CompanionEntity> ctrl, boolean walking) {
        // No air clip while riding, in liquid, climbing or sleeping.
        if (isPassenger() || isInLiquid() || onClimbable() || isSleeping()) return null;
        boolean gliding = airTicksOffGround > MIN_AIR_TO_LAND && airVy < -0.05
                && traitValue("glide") > 0;
        boolean falling = airVy < FALL_SPEED || gliding;
        boolean jumping = airJumped && airVy > 0.01;
        // The first 10 ticks after takeoff also count as descent unless still rising, which covers
        // the apex where vertical speed is near zero.
        boolean descent = airJumped && airVy < -0.01 && !falling
                || airSinceTakeoff < 10 && !jumping;
        if (!falling && !jumping && !descent) return null;
        boolean sprinting = isSprinting();
        // The leg flips once per sprint jump. tickAirState clears airWasSprintJumping on takeoff,
        // so the next jump flips it again.
        if (jumping && sprinting && !airWasSprintJumping) {
            airLeftLeg = !airLeftLeg;
            airWasSprintJumping = true;
        }
        String leg = airLeftLeg ? "L" : "R";
        String name;
        if (gliding && ctrl.hasAnimation("glide")) {
            name = "glide";
        } else if (falling) {
            name = firstClip(ctrl, "fall_loop", "fall", "jumpdown", "jumpup");
        } else if (sprinting) {
            name = firstClip(ctrl, jumping ? "sprintjumpup" + leg : "sprintjumpdown" + leg,
                    "sprintjumpup");
            // Without sprint-jump clips the sprint loop plays in the air.
            if (name == null) return SPRINT;
        } else if (walking) {
            name = jumping ? firstClip(ctrl, "walkjumpup") : firstClip(ctrl, "walkjumpdown", "walkjumpup");
            if (name == null) return WALK;
        } else {
            name = jumping ? firstClip(ctrl, "jumpup") : firstClip(ctrl, "jumpdown", "jumpup");
        }
        return name == null ? null : AIR_CLIPS.computeIfAbsent(name, c -> c.endsWith("_loop")
                ? RawAnimation.begin().thenLoop(c) : RawAnimation.begin().thenPlayAndHold(c));
    }

    private String kitClipSeen = "";
    private final static Map<String, RawAnimation> TRAVERSAL_CLIPS = new HashMap<>();
    @Nullable
    private RawAnimation traversalAnimation(AnimationController<CompanionEntity> ctrl) {
        TraversalPose pose = getTraversalPose();
        String name = ctrl.hasAnimation(pose.clip()) ? pose.clip() : firstClip(ctrl, pose.fallbacks());
        if (name == null) return null;
        // Clips named *_loop loop even when the pose itself does not.
        boolean cycle = pose.loops() || name.endsWith("_loop");
        // The key carries the loop mode because one clip name may be looped by one pose and held
        // by another.
        return TRAVERSAL_CLIPS.computeIfAbsent(name + (cycle ? "#loop" : "#once"), k -> cycle
                ? RawAnimation.begin().thenLoop(name) : RawAnimation.begin().thenPlayAndHold(name));
    }

    @Nullable
    private static String firstClip(AnimationController<CompanionEntity> ctrl, String... names) {
        for (String name : names) if (ctrl.hasAnimation(name)) return name;
        return null;
    }

    // Tracks horizontal travel over a 30-tick window; moving starts above 0.6
    // blocks and stops below 0.22, and grounded counts up to 10 ticks.
    private void sampleClientFlySpeed() {
        // The first call only records the position; a NaN previous X means no sample exists yet.
        if (Double.isNaN(clientPrevX)) {
            clientPrevX = getX();
            clientPrevZ = getZ();
            return;
        }
        double dx = getX() - clientPrevX;
        double dz = getZ() - clientPrevZ;
        clientPrevX = getX();
        clientPrevZ = getZ();
        float raw = (float) Math.sqrt(dx * dx + dz * dz);
        if (puckMoveWindow == null) puckMoveWindow = new float[FLY_WINDOW_TICKS];
        // Running sum: the slot being overwritten holds the sample from 30 ticks ago. Subtracting
        // it and adding the new one keeps puckTravelled equal to the window total without
        // re-summing.
        puckTravelled += raw - puckMoveWindow[puckWindowIndex];
        puckMoveWindow[puckWindowIndex] = raw;
        puckWindowIndex = (puckWindowIndex + 1) % FLY_WINDOW_TICKS;
        // Repeated float adds and subtracts can drift slightly below zero. The clamp keeps the
        // stop threshold comparing against a real distance.
        if (puckTravelled < 0f) puckTravelled = 0f;
        // Hysteresis: starting needs more than 0.6 blocks in the window and stopping needs under
        // 0.22, so speeds in between keep the current state. A steady 0.02 blocks per tick sums to
        // exactly 0.6 and does not start movement.
        if (puckMoving) {
            if (puckTravelled < FLY_TRAVEL_STOP) puckMoving = false;
        } else if (puckTravelled > FLY_TRAVEL_START) {
            puckMoving = true;
        }
        puckGroundTicks = onGround() ? Math.min(puckGroundTicks + 1, GROUND_CONFIRM_TICKS) : 0;
    }

    private RawAnimation flightAnimation() {
        boolean moving = puckMoving;
        // Grounded only after 10 consecutive onGround ticks, since puckGroundTicks drops to 0 on
        // any airborne tick.
        boolean grounded = puckGroundTicks >= GROUND_CONFIRM_TICKS;
        if (moving) {
            puckFlight = A_FLY_WALK;
        } else if (grounded) {
            puckFlight = A_GROUND_IDLE;
        } else if (puckFlight == A_FLY_WALK) {
            puckFlight = A_FLY_STOP;
        } else if (puckFlight == null || puckFlight == A_GROUND_IDLE) {
            puckFlight = A_FLY_IDLE;
        }
        return puckFlight;
    }

    private final static RawAnimation A_CARTE_SWORDS = RawAnimation.begin().thenLoop("sword_loop");

    @Nullable
    private RawAnimation kitAnimation(AnimationController<CompanionEntity> ctrl) {
        // The kit clip may carry a "#..." suffix; the clip name is the part before it.
        String packed = getKitClip();
        // Only the last '#' splits, so "attack2#3" plays "attack2".
        int hash = packed.lastIndexOf('#');
        String clip = hash < 0 ? packed : packed.substring(0, hash);
        // A missing clip falls back to "attack".
        String use = ctrl.hasAnimation(clip) ? clip : firstClip(ctrl, "attack");
        if (use == null) return null;
        // Restart the animation whenever the packed kit clip changes.
        if (!packed.equals(kitClipSeen)) {
            kitClipSeen = packed;
            ctrl.forceAnimationReset();
        }
        // The "#kit" keys share TRAVERSAL_CLIPS with traversal entries without colliding with
        // their "#loop" and "#once" keys.
        return TRAVERSAL_CLIPS.computeIfAbsent(use + "#kit",
                k -> RawAnimation.begin().thenPlayAndHold(use));
    }

    /** Wing clip triggered on the "wings" track alongside a rerouted ultimate. */
    static final String ANIM_ULT_WINGS = "ult_wings";
    private final static RawAnimation A_ULT_WINGS = RawAnimation.begin().thenPlay(ANIM_ULT_WINGS);

    /** When set, Columbina's ultimate plays "ult_full" on the main track. */
    static boolean USE_GAME_ULT_BODY = true;

    private String bodyClipFor(String anim) {
        // Only Columbina, with the flag on, swaps the ultimate body clip. playActionAnim uses the
        // differing name to decide whether the wings track also fires.
        if ("ultimate".equals(anim) && USE_GAME_ULT_BODY && "columbina".equals(profile().id().getPath()))
                return "ult_full";
        return anim;
    }

    /** Triggers an action's clips, stamps its sync tick and plays its cast sounds; server side only. */
    public void playActionAnim(String animName) {
        // Everything here runs on the server only; client calls do nothing.
        if (!level().isClientSide()) {
            triggerAnim("main", bodyClipFor(animName));
            // The wings fire only when the body clip was rerouted.
            if ("ultimate".equals(animName) && !"ultimate".equals(bodyClipFor(animName)))
                triggerAnim("wings", ANIM_ULT_WINGS);
            // Skill and ultimate casts are passed on to Raiden's party handling.
            if ("skill".equals(animName) || "ultimate".equals(animName))
                RaidenKit.onPartyCast(this, "ultimate".equals(animName));
            // A skill cast charges ultimate energy and starts Raiden's skill step.
            if ("skill".equals(animName)) {
                ultimateEnergy.gain(4.0F);
                if (RaidenKit.isHer(this)) RaidenKit.startSkillStep(this);
            }
            if ("attack".equals(animName)) {
                entityData.set(ATTACK_ANIM_TICK, animClock());
            } else if ("dodge".equals(animName)
                    || "dodge_left".equals(animName)
                    || "dodge_right".equals(animName)) {
                entityData.set(DODGE_ANIM_TICK, animClock());
                // A Columbina dodge at wing phase 0 moves her wings to phase 5
                // and schedules them to leave.
                if ("columbina".equals(profile().id().getPath()) && getWingPhase() == WING_NONE) {
                    setWingPhase(WING_DODGE);
                    wingsLeaveIn = DODGE_CLIP_TICKS;
                }
            } else if ("skill".equals(animName)) {
                entityData.set(SKILL_ANIM_TICK, animClock());
            } else if ("ultimate".equals(animName)) {
                entityData.set(ULTIMATE_ANIM_TICK, animClock());
            } else if ("transformation".equals(animName)) {
                entityData.set(TRANSFORM_ANIM_TICK, animClock());
            } else if ("newarmor".equals(animName)) {
                entityData.set(NEW_ARMOR_TICK, animClock());
            }
            // The value is set only when not already drawn, so repeated attacks leave the synced
            // value unchanged.
            if (("attack".equals(animName) || "skill".equals(animName)
                    || "ultimate".equals(animName) || "dodge".equals(animName)
                    || "dodge_left".equals(animName) || "dodge_right".equals(animName))
                    && "rem".equals(profile().id().getPath()) && hasMorningstar()
                    && !entityData.get(WEAPON_DRAWN)) {
                entityData.set(WEAPON_DRAWN, true); // combat actions draw the morningstar
            }
            // Cast voice and sound effect.
            if ("ultimate".equals(animName)) {
                CompanionSounds.speak(this, "ultimate");
                CompanionSounds.play(this, "sfx_ultimate");
            } else if ("skill".equals(animName)) {
                CompanionSounds.speak(this, "skill");
                CompanionSounds.play(this, "sfx_skill");
            }
        }
    }
}
