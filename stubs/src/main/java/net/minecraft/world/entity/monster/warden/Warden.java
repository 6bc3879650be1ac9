// Stand-in for net.minecraft.world.entity.monster.warden.Warden, written from the mod's calls.
package net.minecraft.world.entity.monster.warden;

public class Warden {
}
