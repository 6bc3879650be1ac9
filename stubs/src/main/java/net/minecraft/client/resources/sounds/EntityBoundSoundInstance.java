// Stand-in for Minecraft's net.minecraft.client.resources.sounds.EntityBoundSoundInstance, written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/** A sound that follows an entity until it is removed. */
public class EntityBoundSoundInstance extends AbstractTickableSoundInstance {
    private final Entity entity;

    /**
     * There is no check for a silent entity here; the game's version does not play for a silent
     * entity.
     */
    public EntityBoundSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, Entity entity, long seed) {
        super(sound, source, RandomSource.create(seed));
        this.volume = volume;
        this.pitch = pitch;
        this.entity = entity;
        follow();
    }

    public Entity getEntity() { return entity; }

    private void follow() {
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
    }

    @Override
    public void tick() {
        if (entity.isRemoved()) stop();
        else follow();
    }
}
