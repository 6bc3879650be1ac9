// Stand-in for net.minecraft.world.entity.npc.AbstractVillager, written from the mod's calls.
package net.minecraft.world.entity.npc;

public class AbstractVillager {
}
