// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities, written from the mod's calls.
package net.minecraft.world.entity.player;

/** What a player may do: fly, build, take damage (set by game mode). */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
}
