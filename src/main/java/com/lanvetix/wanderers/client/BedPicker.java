package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.network.AssignBedPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.BedBlock;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side "point at the bed" capture. Once armed, the next right-click on
 * a {@link BedBlock} becomes the companion's bed and is sent to the server
 * ({@link AssignBedPayload}). The interaction event is cancelled so the bed is
 * never actually slept in. Esc cancels.
 */
@EventBusSubscriber(modid = Wanderers.MODID, value = Dist.CLIENT)
public final class BedPicker {

    /** Companion entity id awaiting a bed, or -1 when not armed. */
    private static int awaitingFor = -1;

    private BedPicker() {}

    /**
     * Arming again before a click replaces the companion waiting for a bed.
     */
    public static void arm(int entityId) {
        awaitingFor = entityId;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(
                    Component.literal("Right-click the bed she should sleep in.").withStyle(ChatFormatting.GOLD), true);
        }
    }

    public static boolean isArmed() {
        return awaitingFor != -1;
    }

    private static void disarm() {
        awaitingFor = -1;
    }

    @SubscribeEvent
    static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the client-side copy of the event is handled; the server learns the choice through
        // the payload alone.
        if (!isArmed() || !event.getLevel().isClientSide()) return;
        // The id is read before disarming because disarm resets it to -1.
        int companionId = awaitingFor;
        // One click, bed or not, ends the capture, so a missed click never leaves the picker
        // armed.
        disarm();
        // Cancelled even for a non-bed block, so the click that ends picking never also uses that
        // block.
        event.setCanceled(true); // don't sleep in the bed
        if (event.getLevel().getBlockState(event.getPos()).getBlock() instanceof BedBlock) {
            PacketDistributor.sendToServer(new AssignBedPayload(companionId, event.getPos()));
        } else if (event.getEntity() != null) {
            event.getEntity().displayClientMessage(
                    Component.literal("That's no bed. Never mind, then.").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }

    /** Esc with the picker armed cancels it. */
    @SubscribeEvent
    static void onKey(InputEvent.Key event) {
        // Only Esc while armed acts here; the key event still goes on to its normal handling.
        if (!isArmed() || event.getKey() != GLFW.GLFW_KEY_ESCAPE) return;
        disarm();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal("Bed choice cancelled.").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
        }
    }
}
