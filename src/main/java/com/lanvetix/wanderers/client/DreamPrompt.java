package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.network.DreamChoicePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The lullaby's invitation, put to the <em>player</em>: "do you want to dream?".
 * The answer is sent to the server.
 */
public final class DreamPrompt {

    private DreamPrompt() {}

    /**
     * Replaces whatever screen is open; either button sends the answer once and then closes the
     * prompt.
     */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new ConfirmScreen(accepted -> {
            PacketDistributor.sendToServer(new DreamChoicePayload(accepted));
            mc.setScreen(null);
        }, Component.literal("A dream tugs at the edge of sleep…"),
                Component.literal("Do you want to dream?"),
                Component.literal("Yes"), Component.literal("No")));
    }
}
