/*
 * Gives players reduced gravity only while they are in the moon dimension. Login and every
 * dimension change both route to apply, which compares the target state with whether the modifier
 * is present and adds or removes it by id only when the two differ.
 */
package com.lanvetix.wanderers.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Low gravity on the moon, applied as a transient modifier on the player's
 * gravity attribute while they are in the moon dimension.
 */
@EventBusSubscriber(modid = "wanderers")
public final class MoonGravity {

    public static final ResourceKey<Level> MOON = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("wanderers", "moon"));

    private static final ResourceLocation MOD_ID = ResourceLocation.fromNamespaceAndPath("wanderers", "moon_gravity");
    /**
     * ADD_MULTIPLIED_TOTAL with -0.62 scales the final gravity by 1 - 0.62 = 0.38, so the player
     * default of 0.08 becomes about 0.0304.
     */
    private static final AttributeModifier LOW_GRAVITY = new AttributeModifier(
            MOD_ID, -0.62D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    private MoonGravity() {}

    @SubscribeEvent
    static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Moving to any other dimension passes false, which removes the modifier.
        apply(event.getEntity(), event.getTo() == MOON);
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Transient modifiers are not saved with the player, so one who logs in on the moon needs
        // the modifier added again.
        apply(event.getEntity(), event.getEntity().level().dimension() == MOON);
    }

    private static void apply(Player player, boolean onMoon) {
        AttributeInstance gravity = player.getAttribute(Attributes.GRAVITY);
        if (gravity == null) return;
        // Checking by id first avoids a duplicate add, which the attribute would reject.
        boolean has = gravity.getModifier(MOD_ID) != null;
        if (onMoon && !has) {
            gravity.addTransientModifier(LOW_GRAVITY);
        } else if (!onMoon && has) {
            gravity.removeModifier(MOD_ID);
        }
    }
}
