// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

/** Attribute suppliers per living entity type (vanilla ones here; the mod's come from EntityAttributeCreationEvent). */
public final class DefaultAttributes {
    private DefaultAttributes() {}

    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private static synchronized Map<EntityType<?>, AttributeSupplier> suppliers() {
        // Only player, zombie, skeleton and villager are filled in, so any other vanilla type
        // without a mod supplier throws in getSupplier, whereas vanilla holds suppliers for all
        // its living types.
        if (SUPPLIERS.isEmpty()) {
            SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
            SUPPLIERS.put(EntityType.ZOMBIE, Zombie.createAttributes().build());
            SUPPLIERS.put(EntityType.SKELETON, Skeleton.createAttributes().build());
            SUPPLIERS.put(EntityType.VILLAGER, Villager.createAttributes().build());
        }
        return SUPPLIERS;
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = suppliers().get(type);
        if (s == null) s = net.neoforged.fml.ModLoader.entityAttributes().get(type);
        if (s == null) throw new IllegalStateException("No attributes registered for " + type);
        return s;
    }

    /** Called for each put from the attribute creation event. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { suppliers().put(type, supplier); }
}
