// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance, written from the mod's calls.
package net.minecraft.world;

/** The local difficulty handed to finalizeSpawn. */
public class DifficultyInstance {
    private final float effective;

    public DifficultyInstance(float effective) { this.effective = effective; }

    public float getEffectiveDifficulty() { return effective; }
}
