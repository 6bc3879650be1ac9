// Stand-in for net.minecraft.client.resources.sounds.SoundInstance, written from the mod's calls.
package net.minecraft.client.resources.sounds;

public class SoundInstance {
}
