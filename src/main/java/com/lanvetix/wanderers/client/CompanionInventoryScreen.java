/*
 * Draws the companion's inventory page for a CompanionMenu: the 176 by 176 panel texture, the
 * companion rendered in the character window turning toward the mouse, and the title with her
 * armour value at top right. init chooses the panel once the menu is bound, renderBg paints the
 * panel and model, renderLabels draws the text, and render adds slot tooltips last. Each step that
 * needs the companion skips itself when the menu returns none.
 */
package com.lanvetix.wanderers.client;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.menu.CompanionMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The companion's inventory page: the panel texture, her model standing in the
 * character window, and her armour value beside the title.
 */
public class CompanionInventoryScreen extends AbstractContainerScreen<CompanionMenu> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "wanderers", "textures/gui/companion_inventory.png");
    private static final ResourceLocation ARMOR_ICON = ResourceLocation.withDefaultNamespace("hud/armor_full");

    /** Switch for per-companion panel art; currently unused. */
    private static final boolean CUSTOM_PANELS = false;

    public CompanionInventoryScreen(CompanionMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // Set in the constructor because the base init uses imageWidth and imageHeight to centre
        // the page and derive leftPos and topPos.
        this.imageWidth = 176;
        this.imageHeight = 176;
        this.titleLabelX = 8;
        this.titleLabelY = 5;
    }

    // panel texture, chosen for the companion on init
    private ResourceLocation panel = TEXTURE;

    @Override
    protected void init() {
        super.init();
        this.panel = panelFor(this.menu.getCompanion());
    }

    private static ResourceLocation panelFor(CompanionEntity companion) {
        return TEXTURE;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(this.panel, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);

        // her model, rendered into the page, following the mouse
        CompanionEntity companion = this.menu.getCompanion();
        if (companion != null) {
            // The model window spans 49 by 70 pixels from offset (26, 18) on the page and is drawn
            // at scale 28.
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                    graphics,
                    this.leftPos + 26, this.topPos + 18, this.leftPos + 75, this.topPos + 88,
                    28, 0.0625f, mouseX, mouseY, companion);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0x404040, false);

        CompanionEntity companion = this.menu.getCompanion();
        if (companion != null) {
            int armor = companion.getArmorValue();
            String text = String.valueOf(armor);
            // top right: the armour icon, then her armour value
            int tx = this.imageWidth - 8 - this.font.width(text);
            graphics.drawString(this.font, text, tx,
                    this.titleLabelY, armor > 0 ? 0x404040 : 0x9A9A9A, false);
            graphics.blitSprite(ARMOR_ICON, tx - 11, this.titleLabelY - 1, 9, 9);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Called after super.render so the hovered slot's tooltip is drawn on top of the page and
        // its items.
        this.renderTooltip(graphics, mouseX, mouseY);
    }
}
