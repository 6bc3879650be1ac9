// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
