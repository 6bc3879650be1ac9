/*
 * Sets up the deferred menu-type register for the "wanderers" namespace with a single companion
 * menu entry, resolved through the returned supplier once registration has run.
 */
package com.lanvetix.wanderers.registry;

import com.lanvetix.wanderers.menu.CompanionMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry for menu types. */
public final class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "wanderers");

    /**
     * IMenuTypeExtension.create lets CompanionMenu::new also receive the extra data buffer sent
     * when the menu opens.
     */
    public static final Supplier<MenuType<CompanionMenu>> COMPANION = MENUS.register(
            "companion_menu", () -> IMenuTypeExtension.create(CompanionMenu::new));

    private ModMenus() {
    }
}
