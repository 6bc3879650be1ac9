// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import org.jetbrains.annotations.Nullable;

/** An entity that may have an owner (tamed animals). */
public interface OwnableEntity {
    @Nullable UUID getOwnerUUID();

    @Nullable LivingEntity getOwner();
}
