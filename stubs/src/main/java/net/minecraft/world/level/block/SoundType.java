// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType, written from the mod's calls.
package net.minecraft.world.level.block;

/** The sound set of a block (named; volume and pitch). */
public class SoundType {
    public static final SoundType WOOD = new SoundType("wood", 1f, 1f);
    public static final SoundType STONE = new SoundType("stone", 1f, 1f);
    public static final SoundType SAND = new SoundType("sand", 1f, 1f);
    public static final SoundType WOOL = new SoundType("wool", 1f, 1f);
    public static final SoundType CALCITE = new SoundType("calcite", 1f, 1f);
    public static final SoundType LANTERN = new SoundType("lantern", 1f, 1f);
    public static final SoundType WET_GRASS = new SoundType("wet_grass", 1f, 1f);
    public static final SoundType GRASS = new SoundType("grass", 1f, 1f);
    public static final SoundType GLASS = new SoundType("glass", 1f, 1f);

    /**
     * This class holds only a name, volume and pitch. Minecraft's SoundType also carries break,
     * step, place, hit and fall sound events.
     */
    public final String name;
    public final float volume, pitch;

    public SoundType(String name, float volume, float pitch) { this.name = name; this.volume = volume; this.pitch = pitch; }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    @Override public String toString() { return name; }
}
