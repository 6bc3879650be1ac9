// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeModifier, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public static class Operation {
    }
}
