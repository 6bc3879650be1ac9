package com.lanvetix.wanderers.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * When a book screen closes while the player holds the visit letter, asks
 * whether to go to the hideout now and, if so, runs {@code /harley visit}.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class HarleyLetterClient {

    private HarleyLetterClient() {
    }

    @SubscribeEvent
    static void onClosing(ScreenEvent.Closing event) {
        // Reacts to any book view closing; the held item decides the rest.
        if (!(event.getScreen() instanceof BookViewScreen)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

		// The letter counts in either hand.
		if (!isVisitLetter(mc.player.getItemInHand(InteractionHand.MAIN_HAND))
				&& !isVisitLetter(mc.player.getItemInHand(InteractionHand.OFF_HAND)))
			return;
		// Deferred so the confirm screen opens after the book has finished closing.
		mc.tell(() -> mc.setScreen(new ConfirmScreen(yes -> {
			// Closes the prompt whichever answer is given.
			mc.setScreen(null);
			// Checked again because the player may have left the world while the prompt was open.
			if (yes && mc.player != null)
				mc.player.connection.sendCommand("harley visit");
		},
				Component.literal("Harley Quinn's hideout"),
				Component.literal("Go and see her now? (\"Just follow the arrow, sugar.\")"),
				Component.literal("Go"),
				Component.literal("Not now"))));
	}

    private static boolean isVisitLetter(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Missing custom data or a missing flag both count as not the letter.
        return data != null && data.copyTag().getBoolean("wanderers_harley_visit");
    }
}
