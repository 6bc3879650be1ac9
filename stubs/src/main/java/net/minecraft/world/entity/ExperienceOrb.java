// Stand-in for net.minecraft.world.entity.ExperienceOrb, written from the mod's calls.
package net.minecraft.world.entity;

public class ExperienceOrb {
}
