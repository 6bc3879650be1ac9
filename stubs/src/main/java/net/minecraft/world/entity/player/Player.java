// Stand-in for net.minecraft.world.entity.player.Player, written from the mod's calls.
package net.minecraft.world.entity.player;

public class Player {
}
