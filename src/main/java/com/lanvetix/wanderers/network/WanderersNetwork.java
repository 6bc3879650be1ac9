/*
 * Registers the mod's custom network payloads with NeoForge when the mod event bus fires
 * RegisterPayloadHandlersEvent. Each payload type supplies its TYPE identifier, its STREAM_CODEC
 * for writing and reading the packet bytes, and a handle method that NeoForge calls on the
 * receiving side. playToServer entries are sent by a client and handled on the server, while
 * playToClient entries go from server to client. Every entry goes through one registrar built from
 * a single version string, so the whole set is versioned as a unit.
 */
package com.lanvetix.wanderers.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Single registration point for every Wanderers network packet.
 */
@EventBusSubscriber(modid = "wanderers", bus = EventBusSubscriber.Bus.MOD)
public final class WanderersNetwork {

    /**
     * Version compared with the peer's during connection negotiation; changing it makes this mod's
     * payloads incompatible with peers still using the old value.
     */
    private static final String VERSION = "1";

    /**
     * Holds only a static event handler, so it is never instantiated.
     */
    private WanderersNetwork() {}

    /**
     * Runs once at startup on the mod bus; payloads must be registered here before any connection
     * can send them.
     */
    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // Every registration below shares this registrar and therefore the VERSION above.
        PayloadRegistrar r = event.registrar(VERSION);

        // Server-bound payloads name the handler NeoForge runs on the server when a client sends
        // that packet; each TYPE id may be registered only once.
        r.playToServer(CompanionActionPayload.TYPE, CompanionActionPayload.STREAM_CODEC, CompanionActionPayload::handle);
        r.playToServer(SkillNodePayload.TYPE, SkillNodePayload.STREAM_CODEC, SkillNodePayload::handle);
        r.playToServer(OpenCompanionInventoryPayload.TYPE, OpenCompanionInventoryPayload.STREAM_CODEC, OpenCompanionInventoryPayload::handle);
        r.playToServer(FollowupRequestPayload.TYPE, FollowupRequestPayload.STREAM_CODEC, FollowupRequestPayload::handle);
        r.playToServer(CinematicGuardPayload.TYPE, CinematicGuardPayload.STREAM_CODEC, CinematicGuardPayload::handle);
        r.playToServer(OwnerPrefsPayload.TYPE, OwnerPrefsPayload.STREAM_CODEC, OwnerPrefsPayload::handle);
        r.playToServer(ReactionHqPayload.TYPE, ReactionHqPayload.STREAM_CODEC, ReactionHqPayload::handle);
        // Client-bound despite sitting among server-bound entries; its handler runs on the client.
        r.playToClient(ReactionFxPayload.TYPE, ReactionFxPayload.STREAM_CODEC, ReactionFxPayload::handle);
        r.playToServer(CompanionOfferPayload.TYPE, CompanionOfferPayload.STREAM_CODEC, CompanionOfferPayload::handle);
        r.playToServer(TopicDiscussedPayload.TYPE, TopicDiscussedPayload.STREAM_CODEC, TopicDiscussedPayload::handle);
        r.playToServer(ConversationChoicePayload.TYPE, ConversationChoicePayload.STREAM_CODEC, ConversationChoicePayload::handle);
        r.playToServer(HomeBaseActionPayload.TYPE, HomeBaseActionPayload.STREAM_CODEC, HomeBaseActionPayload::handle);
        r.playToServer(AssignBedPayload.TYPE, AssignBedPayload.STREAM_CODEC, AssignBedPayload::handle);
        r.playToServer(SummonBellPayload.TYPE, SummonBellPayload.STREAM_CODEC, SummonBellPayload::handle);
        r.playToServer(PartyOrderPayload.TYPE, PartyOrderPayload.STREAM_CODEC, PartyOrderPayload::handle);

        // Client-bound group: the server sends these and the client handles them.
        r.playToClient(TalkContextPayload.TYPE, TalkContextPayload.STREAM_CODEC, TalkContextPayload::handle);
        r.playToClient(HomeBaseListPayload.TYPE, HomeBaseListPayload.STREAM_CODEC, HomeBaseListPayload::handle);
        // ChronicleRequestPayload is server-bound and ChroniclePayload on the next line is
        // client-bound, so the two carry data in opposite directions.
        r.playToServer(ChronicleRequestPayload.TYPE, ChronicleRequestPayload.STREAM_CODEC, ChronicleRequestPayload::handle);
        r.playToClient(ChroniclePayload.TYPE, ChroniclePayload.STREAM_CODEC, ChroniclePayload::handle);
        r.playToClient(CompanionSoundPayload.TYPE, CompanionSoundPayload.STREAM_CODEC, CompanionSoundPayload::handle);
        r.playToClient(RaidenFxPayload.TYPE, RaidenFxPayload.STREAM_CODEC, RaidenFxPayload::handle);
        r.playToClient(EntitySpeechPayload.TYPE, EntitySpeechPayload.STREAM_CODEC, EntitySpeechPayload::handle);
        r.playToClient(HideoutIntroPayload.TYPE, HideoutIntroPayload.STREAM_CODEC, HideoutIntroPayload::handle);

        // Dream-related payloads, with server-bound and client-bound entries mixed; the direction
        // is set by the method called, not by the order.
        r.playToClient(OpenDreamPromptPayload.TYPE, OpenDreamPromptPayload.STREAM_CODEC, OpenDreamPromptPayload::handle);
        r.playToServer(DreamChoicePayload.TYPE, DreamChoicePayload.STREAM_CODEC, DreamChoicePayload::handle);
        r.playToClient(DreamThoughtPayload.TYPE, DreamThoughtPayload.STREAM_CODEC, DreamThoughtPayload::handle);
        r.playToClient(VoidRunesPayload.TYPE, VoidRunesPayload.STREAM_CODEC, VoidRunesPayload::handle);
        r.playToServer(DreamFarewellPayload.TYPE, DreamFarewellPayload.STREAM_CODEC, DreamFarewellPayload::handle);
        r.playToServer(ApproachColumbinaPayload.TYPE, ApproachColumbinaPayload.STREAM_CODEC, ApproachColumbinaPayload::handle);
        r.playToServer(ColumbinaMetPayload.TYPE, ColumbinaMetPayload.STREAM_CODEC, ColumbinaMetPayload::handle);
        r.playToClient(DreamFreezePayload.TYPE, DreamFreezePayload.STREAM_CODEC, DreamFreezePayload::handle);
        r.playToClient(EuthymiaIntroPayload.TYPE, EuthymiaIntroPayload.STREAM_CODEC, EuthymiaIntroPayload::handle);
        r.playToClient(OpenDreamDialoguePayload.TYPE, OpenDreamDialoguePayload.STREAM_CODEC, OpenDreamDialoguePayload::handle);
        r.playToClient(DreamFadePayload.TYPE, DreamFadePayload.STREAM_CODEC, DreamFadePayload::handle);
        r.playToServer(DreamWakePayload.TYPE, DreamWakePayload.STREAM_CODEC, DreamWakePayload::handle);
        r.playToClient(DreamQuestPayload.TYPE, DreamQuestPayload.STREAM_CODEC, DreamQuestPayload::handle);
        r.playToClient(DreamMusicPayload.TYPE, DreamMusicPayload.STREAM_CODEC, DreamMusicPayload::handle);
        r.playToClient(DreamReviveFxPayload.TYPE, DreamReviveFxPayload.STREAM_CODEC, DreamReviveFxPayload::handle);
    }
}
