/*
 * Registers the mod's items in a wanderers deferred register. Most are single-stack custom item
 * classes, and a few are plain Item instances with no behavior of their own. As with the entity
 * register, the lambdas run only after the register is attached to the mod event bus, and each
 * Supplier then returns the created item.
 */
package com.lanvetix.wanderers.registry;

import com.lanvetix.wanderers.item.AstrolabeItem;
import com.lanvetix.wanderers.item.CallingCardItem;
import com.lanvetix.wanderers.item.CorruptedTeardropItem;
import com.lanvetix.wanderers.item.HomeLedgerItem;
import com.lanvetix.wanderers.item.ResurrectionTotemItem;
import com.lanvetix.wanderers.item.SummonBellItem;
import com.lanvetix.wanderers.item.TeardropItem;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    private ModItems() {}

    /**
     * Declared first so the static initializers below can register into it. Each name becomes
     * wanderers:<name>.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "wanderers");

    /**
     * Every field is typed Supplier<Item>, so code that needs methods of a subclass such as
     * HomeLedgerItem must cast the result of get().
     */
    public static final Supplier<Item> HOME_LEDGER = ITEMS.register(
            "home_ledger",
            () -> new HomeLedgerItem(new Item.Properties().stacksTo(1))
    );

    public static final Supplier<Item> ASTROLABE = ITEMS.register(
            "astrolabe",
            () -> new AstrolabeItem(new Item.Properties().stacksTo(1))
    );

    /**
     * A plain Item limited to one per stack. As a base Item it has no use behavior of its own.
     */
    public static final Supplier<Item> RZ_REMWEAPON = ITEMS.register(
            "rz_remweapon",
            () -> new Item(new Item.Properties().stacksTo(1))
    );

    /**
     * fireResistant lets a dropped stack survive fire and lava instead of burning up, in addition
     * to the one-per-stack limit.
     */
    public static final Supplier<Item> RESURRECTION_TOTEM = ITEMS.register(
            "resurrection_totem",
            () -> new ResurrectionTotemItem(
                    new Item.Properties().stacksTo(1).fireResistant()
            )
    );

    public static final Supplier<Item> SUMMON_BELL = ITEMS.register(
            "summon_bell",
            () -> new SummonBellItem(new Item.Properties().stacksTo(1))
    );

    // Jack-in-a-Box — plain item
    public static final Supplier<Item> JACK_BOX = ITEMS.register(
            "jack_box",
            () -> new Item(new Item.Properties())
    );

    /**
     * Default Properties leave the stack size at 64. The two jack box entries are the only items
     * here without a one-per-stack limit.
     */
    public static final Supplier<Item> JACK_BOX_POPPED = ITEMS.register(
            "jack_box_popped",
            () -> new Item(new Item.Properties())
    );

    // Jack-in-a-Box's Calling Card
    public static final Supplier<Item> CALLING_CARD = ITEMS.register(
            "calling_card",
            () -> new CallingCardItem(new Item.Properties().stacksTo(1))
    );

    // Teardrops of the Moon — collectible item
    public static final Supplier<Item> TEARDROP_OF_THE_MOON = ITEMS.register(
            "teardrop_of_the_moon",
            () -> new TeardropItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE))
    );

    // Corrupted Teardrop
    public static final Supplier<Item> CORRUPTED_TEARDROP = ITEMS.register(
            "corrupted_teardrop",
            () -> new CorruptedTeardropItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC))
    );
}
