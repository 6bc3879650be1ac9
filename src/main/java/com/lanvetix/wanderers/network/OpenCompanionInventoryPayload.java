/*
 * Handles a client's request to open a companion's inventory: the packet carries only an entity
 * id, and the server looks the entity up in the player's level, requires a recruited
 * CompanionEntity that answersTo the player within eight blocks, then opens a CompanionMenu over
 * it. Any failed check returns silently with no reply.
 */
package com.lanvetix.wanderers.network;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.RecruitStage;
import com.lanvetix.wanderers.menu.CompanionMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * "Open my companion's pocket." C2S — the open happens server-side, because the inventory menu is
 * server state. The server re-resolves and re-checks the companion before opening it.
 */
public record OpenCompanionInventoryPayload(int entityId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenCompanionInventoryPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wanderers", "open_companion_inventory"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCompanionInventoryPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenCompanionInventoryPayload::entityId,
                    OpenCompanionInventoryPayload::new);

    @Override
    public CustomPacketPayload.Type<OpenCompanionInventoryPayload> type() {
        return TYPE;
    }

    public static void handle(OpenCompanionInventoryPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            // getEntity yields null for an unknown id, which the following instanceof check
            // rejects.
            Entity entity = player.serverLevel().getEntity(payload.entityId());
            if (!(entity instanceof CompanionEntity companion)) return;

            // Only a recruited companion that answers to this player.
            if (companion.getStage() != RecruitStage.RECRUITED || !companion.answersTo(player)) return;

            // The companion must be close.
            if (companion.distanceTo(player) > 8.0F) return;

            // Set before openMenu, so the interacting player is already recorded when createMenu
            // builds the CompanionMenu.
            companion.setInteractingPlayer(player);

            // The trailing writer puts the companion's entity id into the open-menu packet's extra
            // data, which is sent to the client along with the window id.
            player.openMenu(new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    // The screen title is the companion's display name, so a custom name shows
                    // there.
                    return companion.getDisplayName();
                }

                @Override
                public AbstractContainerMenu createMenu(int windowId, Inventory playerInv, Player opener) {
                    return new CompanionMenu(windowId, playerInv, companion);
                }
            }, buf -> buf.writeInt(companion.getId()));
        });
    }
}
