// Stand-in for com.mojang.brigadier.arguments.FloatArgumentType, written from the mod's calls.
package com.mojang.brigadier.arguments;

public class FloatArgumentType {
}
