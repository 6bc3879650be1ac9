// Stand-in for com.mojang.brigadier.arguments.DoubleArgumentType, written from the mod's calls.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
