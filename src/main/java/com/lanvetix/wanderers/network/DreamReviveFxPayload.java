/*
 * A signal-only server-to-client packet: it carries no data, and on arrival the client plays the
 * game renderer's item-activation animation with a Teardrop of the Moon stack.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S2C: plays the item-activation animation with the Teardrop of the Moon. */
public record DreamReviveFxPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DreamReviveFxPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "dream_revive_fx"));

    /**
     * unit writes no bytes; decoding always yields this one shared empty instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DreamReviveFxPayload> STREAM_CODEC = StreamCodec.unit(new DreamReviveFxPayload());

    @Override
    public CustomPacketPayload.Type<DreamReviveFxPayload> type() {
        return TYPE;
    }

    public static void handle(DreamReviveFxPayload payload, IPayloadContext context) {
        // Runs on the client's main thread, where the game renderer can be touched; a fresh
        // one-item stack is built each time just for display.
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            mc.gameRenderer.displayItemActivation(new ItemStack(
                    ModItems.TEARDROP_OF_THE_MOON.get()));
        });
    }
}
