// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

/** A screen showing a menu's panel, its title and the player's inventory label. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176, imageHeight = 166;
    protected int leftPos, topPos;
    protected int titleLabelX = 8, titleLabelY = 6;
    protected int inventoryLabelX = 8, inventoryLabelY;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.inventoryLabelY = imageHeight - 94;
    }

    public T getMenu() { return menu; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    protected abstract void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    /** The dimmed world, then the panel (renderBg). */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        renderBg(g, partialTick, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.pose().pushPose();
        g.pose().translate((float) leftPos, (float) topPos, 0.0F);
        for (Slot slot : menu.slots) {
            g.renderItem(slot.getItem(), slot.x, slot.y);
            g.renderItemDecorations(font, slot.getItem(), slot.x, slot.y);
        }
        renderLabels(g, mouseX - leftPos, mouseY - topPos);
        g.pose().popPose();
        if (!menu.getCarried().isEmpty()) g.renderItem(menu.getCarried(), mouseX - 8, mouseY - 8);
    }

    /** The hovered slot's item name as a tooltip (when nothing is carried). */
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        Slot slot = findSlot(mouseX, mouseY);
        if (menu.getCarried().isEmpty() && slot != null && slot.hasItem()) g.renderTooltip(font, slot.getItem().getHoverName(), mouseX, mouseY);
    }

    /** The slot under the mouse, or null. */
    protected Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            double x = mouseX - leftPos - slot.x, y = mouseY - topPos - slot.y;
            // Inactive slots count as hovered in this stub, unlike Minecraft, which skips them.
            if (x >= -1 && y >= -1 && x < 17 && y < 17) return slot;
        }
        return null;
    }

    /** A click on a slot picks up or puts down items (shift-click moves them); the server's menu does the same. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        Slot slot = findSlot(mouseX, mouseY);
        boolean outside = mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
        if (slot == null && !outside) return false;
        int slotId = slot == null ? -999 : slot.index;
        // Only pick-up and shift-click moves happen in this stub; Minecraft's drag-splitting,
        // double-click collecting and middle-click are absent.
        slotClicked(slot, slotId, button, hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        return true;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ClickType type) {
        if (minecraft == null || minecraft.player == null) return;
        menu.clicked(slotId, button, type, minecraft.player);
        minecraft.player.connection.containerClick.click(menu.containerId, slotId, button, type);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** Closing the screen closes the container too. */
    @Override
    public void removed() {
        // Any removal of the screen closes the container in this stub, unlike Minecraft, whose
        // removed only tells the menu and whose onClose closes the container.
        if (minecraft != null && minecraft.player != null) minecraft.player.closeContainer();
    }
}
