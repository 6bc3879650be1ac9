/*
 * Opens a two-button panel when the client right-clicks a door block inside the hideout room.
 * Leave sends the leave payload to the server and closes; Stay only closes. The panel is painted
 * by hand, the default background is suppressed, and the game keeps running underneath. Button
 * rectangles are computed in both init and render, so the two must agree.
 */
package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.world.harley.HarleyRoom;
import com.lanvetix.wanderers.world.harley.HarleyRoomBlocks;
import com.lanvetix.wanderers.world.harley.HarleyRoomLeavePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A small screen with two buttons (leave or stay), opened when the player
 * right-clicks a HarleyDoor block inside the hideout.
 */
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class HarleyDoorScreen extends Screen {

    private static final int W = 180;
    private static final int H = 70;

    private HarleyDoorScreen() {
        super(Component.translatable("screen.wanderers.harley_door.title"));
    }

    // Open on right-click of a door of our hideout.
    @SubscribeEvent
    static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Right-click events fire on both sides; only the client side opens a screen.
        if (!event.getLevel().isClientSide()) return;
        if (!HarleyRoom.isRoom(event.getLevel())) return;
        if (!(event.getLevel().getBlockState(event.getPos()).getBlock()
                instanceof HarleyRoomBlocks.HarleyDoorBlock)) return;
        Minecraft.getInstance().setScreen(new HarleyDoorScreen());
    }

    @Override
    protected void init() {
        // Centres the panel: a scaled width of 427 gives x = (427 - 180) / 2 = 123.
        int x = (this.width - W) / 2;
        int y = (this.height - H) / 2;
        // Each button is (180 - 24) / 2 - 6 = 72 wide. Leave spans x+12 to x+84 and Stay spans
        // x+96 to x+168, leaving a 12-pixel gap, both at y+38.
        this.addRenderableWidget(Button.builder(Component.translatable("screen.wanderers.harley_door.leave"), b -> {
            PacketDistributor.sendToServer(HarleyRoomLeavePayload.INSTANCE);
            this.onClose();
        }).bounds(x + 12, y + H - 32, (W - 24) / 2 - 6, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.wanderers.harley_door.stay"),
                b -> this.onClose()).bounds(x + W - 12 - ((W - 24) / 2 - 6), y + H - 32, (W - 24) / 2 - 6, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = (this.width - W) / 2;
        int y = (this.height - H) / 2;
        g.fill(x, y, x + W, y + H, 0xE0140C10);
        g.fill(x, y, x + W, y + 1, 0xFFC4222E);
        g.fill(x, y + H - 1, x + W, y + H, 0xFF1E1C20);
        g.drawCenteredString(this.font, this.title, this.width / 2, y + 14, 0xFFEDE6D8);
        // Called after the fills so the buttons are drawn on top of the panel.
        super.render(g, mouseX, mouseY, partialTick);
        // These rectangles repeat the bounds set in init and must change with them.
        DevHooks.client.target("Leave", x + 12, y + H - 32, (W - 24) / 2 - 6, 20);
        DevHooks.client.target("Stay", x + W - 12 - ((W - 24) / 2 - 6), y + H - 32, (W - 24) / 2 - 6, 20);
    }

    /**
     * Left empty so the world behind stays visible, with no dimming.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
