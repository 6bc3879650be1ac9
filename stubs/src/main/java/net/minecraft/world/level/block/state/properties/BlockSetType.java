// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockSetType, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

/** The material set of doors and trapdoors (name and whether a hand can open it). */
public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType IRON = new BlockSetType("iron", false);
    public static final BlockSetType DARK_OAK = new BlockSetType("dark_oak", true);
}
