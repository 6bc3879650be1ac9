// Stand-in for net.minecraft.world.entity.EquipmentSlot, written from the mod's calls.
package net.minecraft.world.entity;

public class EquipmentSlot {
}
