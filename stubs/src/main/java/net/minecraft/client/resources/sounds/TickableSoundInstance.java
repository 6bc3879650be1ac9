// Stand-in for Minecraft's net.minecraft.client.resources.sounds.TickableSoundInstance, written from the mod's calls.
package net.minecraft.client.resources.sounds;

/** A sound updated every client tick until it stops. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
