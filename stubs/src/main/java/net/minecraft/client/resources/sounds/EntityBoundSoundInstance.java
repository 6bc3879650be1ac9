// Stand-in for net.minecraft.client.resources.sounds.EntityBoundSoundInstance, written from the mod's calls.
package net.minecraft.client.resources.sounds;

public class EntityBoundSoundInstance {
}
