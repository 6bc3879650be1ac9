package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.companion.combat.HarleyKit;
import com.lanvetix.wanderers.companion.combat.LunarSystem;
import com.lanvetix.wanderers.companion.skilltree.SkillNode;
import com.lanvetix.wanderers.companion.skilltree.SkillTree;
import com.lanvetix.wanderers.companion.skilltree.SkillTreeRegistry;
import com.lanvetix.wanderers.companion.social.CombatState;
import com.lanvetix.wanderers.companion.stat.CompanionIdentity;
import com.lanvetix.wanderers.companion.stat.StatBlock;
import com.lanvetix.wanderers.companion.stat.StatKey;
import com.lanvetix.wanderers.companion.stat.StatModifier;
import com.lanvetix.wanderers.companion.traversal.Traversal;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A tameable companion whose progress (affinity, level, XP, skill ranks, conversation window)
 * lives in the level-wide store keyed by profile id. Entity data only mirrors it for clients, and
 * all writes go through the server.
 */
public class CompanionEntity extends TamableAnimal implements GeoEntity {

    private static final EntityDataAccessor<Integer> AFFINITY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Long> CONVERSATION_SPENT_UNTIL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.LONG);

    private static final EntityDataAccessor<Integer> CARTE_STATE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CARTE_SWING =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> EXPRESSION =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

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

    @Nullable private UUID interactingPlayerId;

    private boolean travelingHome = false;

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

    @Nullable
    private String voiceWhenAlone;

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

    @Nullable private CartethyiaKit cartethyiaKit;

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

    private int lastSwordSwingTick = -1000;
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

    private int emojiTicks;
    private int faceTicks;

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

    private final Traversal traversal = new Traversal(this);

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
        if (windowStart == Long.MIN_VALUE || now - windowStart >= 7200L) {
            windowStart = now;
            gained = 0;
        }

        // A positive delta is cut to whatever remains of the cap of 3. For example, with 2 already
        // gained and a delta of 5, only 1 is granted. With 3 gained, nothing is granted and no cue
        // plays.
        int grant = Math.min(authoredDelta, Math.max(0, 3 - gained));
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
        boolean spent = store.conversationGained(id) >= 3;
        // A value of 0 means not spent. Once 3 points are gained, the value is the end of the
        // window; a window starting at tick 1000 ends at tick 8200.
        long until = spent ? store.conversationWindowStart(id) + 7200L : 0L;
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
        if (!tree.canBuy(node, ranks, this::hasStoryFlag)) return false;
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

}
