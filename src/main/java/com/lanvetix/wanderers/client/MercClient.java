package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.dialogue.DialogueTree;

import net.minecraft.client.Minecraft;

/**
 * Client side of opening a merc's dialogue: resolves the local entity by id
 * and opens the {@link DialogueScreen} with the given tree.
 */
public final class MercClient {

    private MercClient() {
    }

    /** Open the dialogue for the merc with this id using the given tree. */
    public static void open(int entityId, DialogueTree tree) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, no tree, or a tree without a start, nothing opens.
        if (mc.level == null || tree == null || tree.start() == null) return;
        // An id that is not loaded, or not a companion, opens nothing.
        if (mc.level.getEntity(entityId) instanceof CompanionEntity companion) {
			mc.setScreen(new DialogueScreen(companion, tree));
		}
    }
}
