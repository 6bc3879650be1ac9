// Stand-in for net.minecraft.client.resources.PlayerSkin, written from the mod's calls.
package net.minecraft.client.resources;

public class PlayerSkin {
}
