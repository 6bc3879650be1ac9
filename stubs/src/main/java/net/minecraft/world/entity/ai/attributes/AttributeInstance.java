// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeInstance, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
