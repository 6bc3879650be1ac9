/*
 * Carries a dialogue action from client to server and applies it to a companion. The action
 * travels as its enum ordinal, with an entity id and one int argument. handle runs on the server
 * thread: it resolves the entity, checks command rights and the foreign-player whitelist, then
 * dispatches to the companion or to social, quest and mercenary helpers. Only the cases that need
 * the argument read it, such as home base ids, peacemaker picks, pact suggestions and mercenary
 * actions.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.home.HomeBase;
import com.lanvetix.wanderers.companion.home.HomeBaseStore;
import com.lanvetix.wanderers.dialogue.DialogueAction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: apply a dialogue action to a companion.
 * Carries an optional small int argument (e.g. a home base id or a pick target).
 */
public record CompanionActionPayload(int entityId, int action, int target) implements CustomPacketPayload {

    /**
     * Identifies this payload on the wire as wanderers:companion_action.
     */
    public static final Type<CompanionActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "companion_action"));

    /**
     * Writes the three ints as var-ints in the order entityId, action, target, and reads them back
     * in that order into the canonical constructor, so reordering one side alone breaks the
     * format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CompanionActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CompanionActionPayload::entityId,
            ByteBufCodecs.VAR_INT, CompanionActionPayload::action,
            ByteBufCodecs.VAR_INT, CompanionActionPayload::target,
            CompanionActionPayload::new
    );

    /**
     * Sends the action by ordinal with target 0, so client and server need the same DialogueAction
     * constant order; for SET_HOME, 0 is the id that skips the base check.
     */
    public CompanionActionPayload(int entityId, DialogueAction action) {
        this(entityId, action.ordinal(), 0);
    }

    /**
     * Same, with an explicit argument, e.g. a home base id for SET_HOME or a pick target for
     * PEACEMAKER_PICK.
     */
    public CompanionActionPayload(int entityId, DialogueAction action, int target) {
        this(entityId, action.ordinal(), target);
    }

    @Override
    public Type<CompanionActionPayload> type() {
        return TYPE;
    }

    /** The only actions a player may take on a companion that is foreign to them
     *  (see Persuasion.isForeign). */
    private static final java.util.Set<com.lanvetix.wanderers.dialogue.DialogueAction> FOREIGN_ACTIONS =
            java.util.EnumSet.of(
                    com.lanvetix.wanderers.dialogue.DialogueAction.BEGIN_INTERACT,
                    com.lanvetix.wanderers.dialogue.DialogueAction.END_INTERACT,
                    com.lanvetix.wanderers.dialogue.DialogueAction.NONE,
                    com.lanvetix.wanderers.dialogue.DialogueAction.PERSUADE_APPEAL,
                    com.lanvetix.wanderers.dialogue.DialogueAction.PERSUADE_DECEIVE,
                    com.lanvetix.wanderers.dialogue.DialogueAction.PERSUADE_INTIMIDATE,
                    com.lanvetix.wanderers.dialogue.DialogueAction.SEND_TO_OWNER,
                    com.lanvetix.wanderers.dialogue.DialogueAction.MERC
            );

    /**
     * The work is queued through enqueueWork so entity and level state are touched on the main
     * thread; every failed check returns silently, with no reply to the client.
     */
    public static void handle(CompanionActionPayload pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The id is looked up only in the player's own level, so a stale id or an entity that
            // is not a companion ends handling here.
            Entity e = player.serverLevel().getEntity(pkt.entityId());
            if (!(e instanceof CompanionEntity companion)) return;

            // The ordinal is turned back into an action; the checks below decide whether it may
            // run.
            com.lanvetix.wanderers.dialogue.DialogueAction action =
                    com.lanvetix.wanderers.dialogue.DialogueAction.byOrdinal(pkt.action());

            // END_INTERACT is always allowed, so a conversation can be closed regardless of
            // command rights.
            if (action != com.lanvetix.wanderers.dialogue.DialogueAction.END_INTERACT
                    && !companion.canBeCommandedBy(player)) return;

            // A player foreign to this companion is limited to FOREIGN_ACTIONS.
            if (com.lanvetix.wanderers.companion.social.Persuasion.isForeign(companion, player)
                    && !FOREIGN_ACTIONS.contains(action)) return;

            switch (action) {
                case ACCEPT_TASK -> companion.acceptTask();
                case DELIVER -> companion.tryDeliverItem(player);
                case RECRUIT -> companion.recruit(player);
                case DISMISS -> companion.dismiss();
                case PRAISE -> companion.praise();
                case HEAD_PAT -> companion.headPat(player);
                case HOLD_HANDS -> companion.takeHand(player);
                case JOKE -> companion.joke();
                case STORY -> companion.tellStory();
                case CMD_FOLLOW -> companion.setCommandMode(com.lanvetix.wanderers.companion.CommandMode.FOLLOW);
                case CMD_STAY -> companion.setCommandMode(com.lanvetix.wanderers.companion.CommandMode.STAY);
                case CMD_RELAX -> companion.setCommandMode(com.lanvetix.wanderers.companion.CommandMode.RELAX);
                case ATTACK_CYCLE -> companion.cycleAttackPolicy();
                case GIVE_GIFT -> companion.giveGift(player);
                case BEGIN_INTERACT -> {
                    // Mark the player as talking to her and greet them.
                    companion.setInteractingPlayer(player);
                    companion.greetOnTalk(player);
                    // Send the talk context and the player's home bases for the dialogue screen.
                    com.lanvetix.wanderers.network.TalkContextPayload.sendTo(player);
                    com.lanvetix.wanderers.network.HomeBaseListPayload.sendTo(player, false);
                }
                case END_INTERACT -> companion.endInteraction();
                // The peacemaker and settle cases pass the player's level, the player and the
                // companion to the social helpers; only PEACEMAKER_PICK also passes the target
                // argument.
                case PEACEMAKER_TRUST -> com.lanvetix.wanderers.companion.social.PeacemakerElection
                        .playerTrust(player.serverLevel(), player, companion);
                case PEACEMAKER_PRAISE -> com.lanvetix.wanderers.companion.social.PeacemakerElection
                        .playerPraise(player.serverLevel(), player, companion);
                case PEACEMAKER_REASSURE -> com.lanvetix.wanderers.companion.social.PeacemakerElection
                        .playerReassure(player.serverLevel(), player, companion);
                case PEACEMAKER_PICK -> com.lanvetix.wanderers.companion.social.PeacemakerElection
                        .playerPick(player.serverLevel(), player, companion, pkt.target());
                case SETTLE_ASK_PEACEMAKER -> com.lanvetix.wanderers.companion.social.ArgumentManager
                        .askPeacemaker(player.serverLevel(), player, companion);
                case SETTLE_SELF -> com.lanvetix.wanderers.companion.social.ArgumentManager
                        .playerMediate(player.serverLevel(), player, companion);
                // Home changes go through setHome, which runs its own ownership and base checks
                // before touching the companion.
                case SET_HOME -> setHome(player, companion, pkt.target());
                case SET_BED_SELF -> {
                    // Only a player she has travelled with may have her pick her own bed.
                    if (companion.hasTravelledWith(player)
                            && !companion.chooseOwnBed(player.serverLevel())) {
                        // Shown only when she has travelled with the player and chooseOwnBed
                        // returns false; the final true puts it on the action bar rather than in
                        // chat.
                        player.displayClientMessage(
                                net.minecraft.network.chat.Component.literal("She found no free bed in her home.")
                                        .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC),
                                true
                        );
                    }
                }
                // Same travelled-with rule as SET_BED_SELF: the bed is set to null, and a player
                // who fails the check gets no message.
                case CLEAR_BED -> {
                    if (companion.hasTravelledWith(player)) companion.setBed(player.serverLevel(), null);
                }
                case CYCLE_FORM_POLICY -> {
                    // Owner only, and only once the pink form has been agreed to.
                    if (companion.isRecruited() && player.equals(companion.getOwner())
                            && companion.hasStoryFlag("pink_form_agreed")) {
                        companion.cycleFormPolicy();
                    }
                }
                // Owner-only like CYCLE_FORM_POLICY; the ServerLevel pattern also binds the level
                // that beginAuthority needs.
                case USE_AUTHORITY -> {
                    if (companion.isRecruited() && player.equals(companion.getOwner())
                            && companion.level() instanceof ServerLevel sl) {
                        companion.beginAuthority(sl);
                    }
                }
                // Owner-only toggle: isRevealing decides whether clairvoyance is stopped or
                // started, so repeated packets alternate the state.
                case TOGGLE_CLAIRVOYANCE -> {
                    if (companion.isRecruited() && player.equals(companion.getOwner())) {
                        if (companion.isRevealing()) companion.stopClairvoyance();
                        else companion.startClairvoyance();
                    }
                }
                case PACT_OFFER_SELF -> com.lanvetix.wanderers.companion.social.ManaPact
                        .playerOffer(player.serverLevel(), player, companion);
                // PACT_SUGGEST forwards the target argument, while PACT_OFFER_SELF does not use
                // it.
                case PACT_SUGGEST -> com.lanvetix.wanderers.companion.social.ManaPact
                        .playerSuggest(player.serverLevel(), player, companion, pkt.target());
                // Both advice actions call the same method and differ only in the key string they
                // pass.
                case ADVISE_HIDE -> companion.receiveAdvice("hide_behind_fighter", player);
                case ADVISE_STAY -> companion.receiveAdvice("stay_with_me", player);
                case RESCUE -> companion.beginRescue(player);
                case DREAM_DISCUSSED -> {
                    // From quest stage 1 up to (not including) 3: record that this companion was
                    // told and set the quest to stage 2.
                    int stage = com.lanvetix.wanderers.companion.ColumbinaQuest.get(player);
                    // Example: at stage 1 or 2, this companion's key is marked as told and the
                    // stage becomes 2; at stage 0, or 3 and above, nothing changes.
                    if (stage >= 1 && stage < 3) {
                        com.lanvetix.wanderers.companion.ColumbinaQuest.markTold(
                                player, com.lanvetix.wanderers.companion.ColumbinaQuest
                                        .keyFor(companion.getProfileId()));
                        com.lanvetix.wanderers.companion.ColumbinaQuest.set(player, 2);
                    }
                }
                case PERSUADE_APPEAL, PERSUADE_DECEIVE, PERSUADE_INTIMIDATE -> {
                    // Map the persuasion action to its approach.
                    com.lanvetix.wanderers.companion.social.Persuasion.Approach a = switch (action) {
                        case PERSUADE_DECEIVE    -> com.lanvetix.wanderers.companion.social.Persuasion.Approach.DECEIVE;
                        case PERSUADE_INTIMIDATE -> com.lanvetix.wanderers.companion.social.Persuasion.Approach.INTIMIDATE;
                        // Only APPEAL can reach default here, because the outer case admits just
                        // these three actions.
                        default                  -> com.lanvetix.wanderers.companion.social.Persuasion.Approach.APPEAL;
                    };
                    com.lanvetix.wanderers.companion.social.Persuasion
                            .attempt(player.serverLevel(), player, companion, a);
                }
                case SEND_TO_OWNER ->
                        com.lanvetix.wanderers.companion.social.Persuasion
                                .sendToOwner(player.serverLevel(), player, companion);
                // The target argument goes to Mercenary.onAction unchanged.
                case MERC -> com.lanvetix.wanderers.companion.mercenary.Mercenary
                        .onAction(player, companion, pkt.target());
                // Any action without a case, NONE included, does nothing.
                default -> {}
            }
        });
    }

    /** Set the companion's home to one of the player's own bases. Only her owner (or, if she is not
     *  recruited, a player she has travelled with) may do this; a non-zero id must name a base owned
     *  by the player, while 0 needs no check. */
    private static void setHome(ServerPlayer player, CompanionEntity companion, int baseId) {
        // If she is recruited, only her owner qualifies; if not, having travelled with her is
        // enough. A recruited companion's other travel partners are therefore refused.
        boolean hers = companion.isRecruited()
                ? player.equals(companion.getOwner()) : companion.hasTravelledWith(player);
        if (!hers) return;

        // Id 0 skips the lookup and is stored as given.
        if (baseId != 0) {
            HomeBase base = HomeBaseStore.get(player.serverLevel()).get(baseId);
            // An unknown id, or a base owned by another player, leaves her home unchanged.
            if (base == null || !base.owner().equals(player.getUUID())) return;
        }

        companion.setHomeBaseId(baseId);
    }
}
