package com.lanvetix.wanderers.companion.mercenary;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Gold handling for the mercenary module. Amounts are counted in nuggets;
 * an ingot is worth {@link #INGOT} and a block {@link #BLOCK}.
 */
public final class Gold {
    private Gold() {}

    /** Nuggets per gold ingot. */
    public static final int INGOT = 9;
    /** Nuggets per gold block. */
    public static final int BLOCK = 9 * INGOT;

    /** Total nugget-worth on hand (nuggets count 1, ingots 9, blocks 81). */
    public static int count(ServerPlayer player) {
        int n = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Walks every slot of the player inventory, so armour and offhand slots count too.
            n += worth(inv.getItem(i));
        }
        return n;
    }

    private static int worth(ItemStack s) {
        if (s.is(Items.GOLD_NUGGET)) return s.getCount();
        if (s.is(Items.GOLD_INGOT)) return s.getCount() * INGOT;
        if (s.is(Items.GOLD_BLOCK)) return s.getCount() * BLOCK;
        return 0;
    }

    /** Spend exactly {@code nuggets}, drawing nuggets first, then ingots,
     *  then blocks, and handing back any change. False if the player is
     *  short; nothing is taken in that case. */
    public static boolean take(ServerPlayer player, int nuggets) {
        if (nuggets <= 0) return true;
        // Checked up front, so a short player loses nothing.
        if (count(player) < nuggets) return false;
        int left = nuggets;
        left = takeOf(player, Items.GOLD_NUGGET, 1, left);
        left = takeOf(player, Items.GOLD_INGOT, INGOT, left);
        // Nuggets go first and cover their share exactly, so change can only come from an ingot or
        // a block.
        left = takeOf(player, Items.GOLD_BLOCK, BLOCK, left);
        // Owing 10 with only a block takes the block and leaves -71, returned as 7 ingots and 8
        // nuggets.
        if (left < 0) give(player, -left);      // overshot: hand back the change
        player.getInventory().setChanged();
        return true;
    }

    private static int takeOf(ServerPlayer player, net.minecraft.world.item.Item item,
            int unit, int left) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) {
                // Rounds up to whole pieces, so left can go negative. Owing 5 with ingots takes
                // one ingot, leaving -4.
                int pieces = Math.min(s.getCount(), (left + unit - 1) / unit);
                s.shrink(pieces);
                left -= pieces * unit;
            }
        }
        return left;
    }

    /** Pay {@code nuggets} as ingots and nuggets; what doesn't fit is dropped. */
    public static void give(ServerPlayer player, int nuggets) {
        if (nuggets <= 0) return;
        // Change and payment are never handed out as blocks, only ingots and nuggets.
        int ingots = nuggets / INGOT;
        int rest = nuggets % INGOT;
        for (int g = ingots; g > 0; ) {
            // Splits into stacks of at most 64 ingots, so large amounts arrive as several stacks.
            int n = Math.min(64, g);                 // vanilla max stack
            hand(player, new ItemStack(Items.GOLD_INGOT, n));
            g -= n;
        }
        if (rest > 0) hand(player, new ItemStack(Items.GOLD_NUGGET, rest));
    }

    private static void hand(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /** "13 gold ingots and 2 nuggets" / "5 nuggets" / "nothing". */
    public static String describe(int nuggets) {
        // 119 becomes 13 ingots and 2 nuggets. Zero or negative amounts fail both checks below and
        // read "nothing".
        int ingots = nuggets / INGOT, rest = nuggets % INGOT;
        StringBuilder b = new StringBuilder();
        if (ingots > 0) b.append(ingots).append(ingots == 1 ? " gold ingot" : " gold ingots");
        if (rest > 0) {
            if (b.length() > 0) b.append(" and ");
            b.append(rest).append(rest == 1 ? " nugget" : " nuggets");
        }
        return b.length() == 0 ? "nothing" : b.toString();
    }
}
