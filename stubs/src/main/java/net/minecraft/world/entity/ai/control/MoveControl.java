// Stand-in for net.minecraft.world.entity.ai.control.MoveControl, written from the mod's calls.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
}
