// Stand-in for Minecraft's net.minecraft.world.entity.Pose, written from the mod's calls.
package net.minecraft.world.entity;

/** Body poses an entity can take. */
public enum Pose {
    STANDING, SLEEPING, CROUCHING, DYING
}
