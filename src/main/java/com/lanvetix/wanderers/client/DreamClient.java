package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.dialogue.ColumbinaArrivalDialogue;
import com.lanvetix.wanderers.dialogue.ColumbinaDreamDialogue;
import com.lanvetix.wanderers.dialogue.ColumbinaFarewellDialogue;
import com.lanvetix.wanderers.dialogue.ColumbinaStrangerDialogue;
import com.lanvetix.wanderers.network.OpenDreamDialoguePayload;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client side of {@link OpenDreamDialoguePayload}: opens the dream's own dialogue with Columbina.
 */
@OnlyIn(Dist.CLIENT)
public final class DreamClient {

    private DreamClient() {}

    /**
     * Opens the scene's tree on the companion with that entity id. The first meeting wakes the
     * player when it closes, the farewell sends the farewell, and meeting her in person (as her
     * player or as a stranger) tells the server she was met. An id that is not a companion here
     * opens nothing.
     */
    public static void openDreamDialogue(int entityId, int scene) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(entityId) instanceof CompanionEntity companion)) return;
        DialogueScreen screen = switch (scene) {
            case OpenDreamDialoguePayload.SCENE_FIRST_MEETING ->
                    new DialogueScreen(companion, ColumbinaDreamDialogue.build()).withDreamWake();
            case OpenDreamDialoguePayload.SCENE_FAREWELL ->
                    new DialogueScreen(companion, ColumbinaFarewellDialogue.build()).withDreamFarewell();
            case OpenDreamDialoguePayload.SCENE_ARRIVAL ->
                    new DialogueScreen(companion, ColumbinaArrivalDialogue.build()).withColumbinaMet();
            case OpenDreamDialoguePayload.SCENE_STRANGER ->
                    new DialogueScreen(companion, ColumbinaStrangerDialogue.build()).withColumbinaMet();
            default -> null;
        };
        if (screen != null) mc.setScreen(screen);
    }
}
