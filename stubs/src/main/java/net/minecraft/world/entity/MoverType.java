// Stand-in for Minecraft's net.minecraft.world.entity.MoverType, written from the mod's calls.
package net.minecraft.world.entity;

/** What caused a move: the entity itself, a player, a piston, ... */
public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
