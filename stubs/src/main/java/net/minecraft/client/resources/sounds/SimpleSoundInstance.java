// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance, written from the mod's calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
