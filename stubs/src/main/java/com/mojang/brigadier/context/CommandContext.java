// Stand-in for com.mojang.brigadier.context.CommandContext, written from the mod's calls.
package com.mojang.brigadier.context;

public class CommandContext {
}
