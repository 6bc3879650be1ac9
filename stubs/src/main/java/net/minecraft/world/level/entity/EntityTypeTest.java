// Stand-in for net.minecraft.world.level.entity.EntityTypeTest, written from the mod's calls.
package net.minecraft.world.level.entity;

public class EntityTypeTest {
}
