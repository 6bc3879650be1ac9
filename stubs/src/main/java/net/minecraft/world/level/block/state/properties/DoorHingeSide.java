// Stand-in for net.minecraft.world.level.block.state.properties.DoorHingeSide, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

public class DoorHingeSide {
}
