// Stand-in for net.minecraft.commands.CommandSourceStack, written from the mod's calls.
package net.minecraft.commands;

public class CommandSourceStack {
}
