// Stand-in for com.mojang.brigadier.arguments.IntegerArgumentType, written from the mod's calls.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
