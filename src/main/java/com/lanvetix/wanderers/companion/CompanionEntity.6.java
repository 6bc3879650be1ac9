package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.combat.BattleIq;
import com.lanvetix.wanderers.companion.combat.FightLedger;
import com.lanvetix.wanderers.companion.social.CombatState;
import com.lanvetix.wanderers.companion.social.PartyBanterEngine;
import com.lanvetix.wanderers.companion.topic.TalkTopic;
import com.lanvetix.wanderers.companion.topic.TopicRegistry;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** A recruitable companion. */
public class CompanionEntity extends TamableAnimal implements GeoEntity {

    private static final EntityDataAccessor<String> PROFILE_ID =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);

    /**
     * What she is holding in her hand right now - the prop of one of her open topics
     * (see {@link TopicRegistry}), or empty. Synced to the client so the renderer can draw it.
     */
    private static final EntityDataAccessor<ItemStack> PROP_ITEM =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.ITEM_STACK);

    private static final EntityDataAccessor<Integer> AFFINITY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /** How much she knows of fighting - how well she fights, not how much she likes you. */
    private static final EntityDataAccessor<Integer> BATTLE_IQ =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /** Her strongest feeling right now - an {@link Emotion} ordinal. */
    private static final EntityDataAccessor<Integer> EMOTION =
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

    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> XP =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);

    /** Skill node ranks, as {@code node=rank} pairs joined by ';'. */
    private static final EntityDataAccessor<String> NODE_RANKS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);

    /** The body we last showed. Arriving + differing = she is changing. */
    private String formShown = "";
    /** False until the first sync - the very first form is never a transformation. */
    private boolean formPrimed;

    /** The body she is leaving. */
    private String formFrom = "";
    /** Tick count of the last form change, or -1000 = never (so spawning in form reads stable at once). */
    private int formChangedAt = -1000;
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
        if (pose == Pose.CROUCHING) tall = Math.min(tall, 1.75F);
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
    private int formHoldTicks;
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
                this.getBoundingBox().inflate(32.0), c -> c != this && c.isRecruited() && sameParty(c))) {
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

}
