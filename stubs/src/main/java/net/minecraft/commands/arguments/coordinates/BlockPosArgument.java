// Stand-in for net.minecraft.commands.arguments.coordinates.BlockPosArgument, written from the mod's calls.
package net.minecraft.commands.arguments.coordinates;

public class BlockPosArgument {
}
