// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens, written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Which screen opens for which menu type. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /** The server opened a menu: the client builds its own copy from the extra data, then opens the registered screen. */
    public static boolean openFromServer(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        AbstractContainerMenu menu = type.create(containerId, mc.player.getInventory(), extraData);
        mc.player.containerMenu = menu;
        if (open(type, menu, mc.player.getInventory(), title)) return true;
        System.out.println("[screen] no screen registered for menu " + title.getString());
        return false;
    }

    /** Opens the screen registered for the menu's type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean open(MenuType<?> type, AbstractContainerMenu menu, Inventory inventory, Component title) {
        ScreenConstructor constructor = SCREENS.get(type);
        if (constructor == null) return false;
        Minecraft.getInstance().setScreen(constructor.create(menu, inventory, title));
        return true;
    }
}
