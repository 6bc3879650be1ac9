// Stand-in for com.mojang.serialization.Lifecycle, written from the mod's calls.
package com.mojang.serialization;

public class Lifecycle {
}
