// Stand-in for net.minecraft.sounds.SoundSource, written from the mod's calls.
package net.minecraft.sounds;

public class SoundSource {
}
