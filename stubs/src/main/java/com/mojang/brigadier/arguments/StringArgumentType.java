// Stand-in for com.mojang.brigadier.arguments.StringArgumentType, written from the mod's calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
