// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen, written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Only its entity-preview helper is used: it records the entity drawn in the box. */
public class InventoryScreen {
    public static void renderEntityInInventoryFollowsMouse(GuiGraphics g, int x1, int y1, int x2, int y2, int scale,
                                                           float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        g.record("entity", x1, y1, x2 - x1, y2 - y1, entity.getClass().getSimpleName(), scale);
    }

    public static void renderEntityInInventory(GuiGraphics g, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
        g.record("entity", (int) x, (int) y, 0, 0, entity.getClass().getSimpleName(), (int) scale);
    }
}
