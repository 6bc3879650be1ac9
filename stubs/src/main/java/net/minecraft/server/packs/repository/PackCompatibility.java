// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackCompatibility, written from the mod's calls.
package net.minecraft.server.packs.repository;

public enum PackCompatibility { TOO_OLD, TOO_NEW, COMPATIBLE }
