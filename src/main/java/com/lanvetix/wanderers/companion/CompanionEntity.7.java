package com.lanvetix.wanderers.companion;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.home.HomeBase;
import com.lanvetix.wanderers.companion.party.FormationTalk;
import com.lanvetix.wanderers.companion.social.CompanionClassification;
import com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity;
import com.lanvetix.wanderers.registry.ModItems;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

public class CompanionEntity extends TamableAnimal implements GeoEntity {

    /* =====================================================================
     * Entity data
     * ===================================================================== */

    private static final EntityDataAccessor<Boolean> EUTHYMIA_FIGURE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> AFFINITY =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BATTLE_IQ =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** 0 = no home base; otherwise the base id. */
    private static final EntityDataAccessor<Integer> HOME_BASE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<UUID>> LAST_OWNER =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /** Her assigned bed, as "x,y,z", or "" if she has none. */
    private static final EntityDataAccessor<String> BED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /** The {@code animClock} value when she was first recruited by her current owner. */
    private static final EntityDataAccessor<Integer> RECRUIT_CINE_TICK =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** {@link RecruitStage} ordinal, synced from the store. */
    private static final EntityDataAccessor<Integer> STAGE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Her level, synced. */
    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Her xp, synced. */
    private static final EntityDataAccessor<Integer> XP =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Her node ranks, serialized, synced. */
    private static final EntityDataAccessor<String> NODE_RANKS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /** {@link CommandMode} ordinal — her current party command. */
    private static final EntityDataAccessor<Integer> COMMAND_MODE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);
    /** Whether she is awakened, synced from the store. */
    private static final EntityDataAccessor<Boolean> AWAKENED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    /** Her behaviour flags, comma-joined, synced from the store. */
    private static final EntityDataAccessor<String> BEHAVIOR_FLAGS =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.STRING);
    /** Whether she has complained, synced from the store. */
    private static final EntityDataAccessor<Boolean> COMPLAINED =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.BOOLEAN);
    /** Her mission stage, synced from the store. */
    private static final EntityDataAccessor<Integer> MISSION_STAGE =
            SynchedEntityData.defineId(CompanionEntity.class, EntityDataSerializers.INT);


    /** Her backpack. */
    private final SimpleContainer inventory = new SimpleContainer(19);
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

    private int bodyCheckCooldown = 1;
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

    private boolean travelingHome = false;
    private BlockPos homeTarget = null;
    private String homeDimension = null;
    private int homeRadius = 16;
    private int travelTicks = 0;

    private static final int HOME_WALK_RANGE = 32;
    private static final int HOME_WALK_TIMEOUT = 1200;
    private static final int VISIT_RANGE = 96;
    private static final int VISIT_MIN = 4800;
    private static final int VISIT_SPREAD = 7200;
    private static final int VISIT_COOLDOWN = 24000;
    private static final float VISIT_CHANCE = 0.004F;
    private int visitingBaseId;
    private long visitUntil;
    private long nextVisitAt;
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

}
