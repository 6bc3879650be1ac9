// Stand-in for net.minecraft.client.KeyMapping, written from the mod's calls.
package net.minecraft.client;

public class KeyMapping {
}
