package com.lanvetix.wanderers.menu;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Her pack beside the player's inventory: 15 pack slots and her 4 armour slots (the 19 of
 * {@link CompanionEntity#getInventory()}), then the player's 27 slots and hotbar. The panel is
 * 176 × 176: armour down the left of her model, the pack to its right, the player below.
 */
public class CompanionMenu extends AbstractContainerMenu {

    /** Her 19 slots come first in the menu, the player's 36 after them. */
    private static final int HERS = 19;
    private static final int PACK = CompanionEntity.ARMOR_SLOT_START;
    /** Armour pieces in pack order: helm, chest, legs, boots. */
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /** The same reach the opening payload allows. */
    private static final double REACH = 8.0;

    @Nullable private final CompanionEntity companion;

    /** Server side: the menu over her own inventory (null only from the client constructor). */
    public CompanionMenu(int windowId, Inventory playerInv, @Nullable CompanionEntity companion) {
        this(windowId, playerInv, companion, companion != null ? companion.getInventory() : new SimpleContainer(HERS));
    }

    /** Client side: the entity id the server wrote names her; an unknown id gets an empty pack. */
    public CompanionMenu(int windowId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        this(windowId, playerInv, playerInv.player.level().getEntity(buf.readInt()) instanceof CompanionEntity c ? c : null);
    }

    private CompanionMenu(int windowId, Inventory playerInv, @Nullable CompanionEntity companion, Container pack) {
        super(ModMenus.COMPANION.get(), windowId);
        this.companion = companion;
        // the pack: five across, three down, right of her model
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 5; col++)
                addSlot(new Slot(pack, row * 5 + col, 80 + col * 18, 18 + row * 18));
        // her armour, top to bottom, left of her model
        for (int i = 0; i < ARMOR.length; i++) addSlot(new ArmorSlot(pack, PACK + i, 8, 18 + i * 18, ARMOR[i]));
        // the player: three rows, then the hotbar (inventory slots 9-35, then 0-8)
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInv, 9 + row * 9 + col, 8 + col * 18, 94 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(playerInv, col, 8 + col * 18, 152));
    }

    /** The companion whose pack this is; null on a client that does not know her. */
    @Nullable
    public CompanionEntity getCompanion() {
        return companion;
    }

    @Override
    public boolean stillValid(Player player) {
        return companion != null && companion.isAlive() && companion.distanceTo(player) <= REACH;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Closing the pack ends the interaction the opening began.
        if (companion != null && !player.level().isClientSide()) companion.endInteraction();
    }

    /** Shift-click: hers go to the player, the player's to her armour if it fits, else her pack. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int end = slots.size();
        if (index < HERS) {
            if (!moveItemStackTo(stack, HERS, end, true)) return ItemStack.EMPTY;
        } else {
            // Armour first, into the one slot that takes it; anything else (or a taken slot) to
            // the pack.
            boolean worn = false;
            for (int i = PACK; i < HERS && !worn; i++)
                if (slots.get(i).mayPlace(stack) && !slots.get(i).hasItem()) worn = moveItemStackTo(stack, i, i + 1, false);
            if (!worn && !moveItemStackTo(stack, 0, PACK, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    /** One armour slot: takes only pieces for its part of the body, and dresses her at once. */
    private class ArmorSlot extends Slot {
        private final EquipmentSlot part;

        ArmorSlot(Container pack, int index, int x, int y, EquipmentSlot part) {
            super(pack, index, x, y);
            this.part = part;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return companion != null && companion.getEquipmentSlotForItem(stack) == part;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void set(ItemStack stack) {
            ItemStack before = getItem().copy();
            super.set(stack);
            // Worn at once, and a new material gets her comment.
            if (companion != null && !companion.level().isClientSide()) {
                companion.syncArmorToEquipment();
                companion.onArmorChanged(before, stack);
            }
        }

        @Override
        public void onTake(Player player, ItemStack stack) {
            super.onTake(player, stack);
            if (companion != null && !companion.level().isClientSide()) companion.syncArmorToEquipment();
        }
    }
}
