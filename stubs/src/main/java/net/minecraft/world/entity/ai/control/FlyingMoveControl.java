// Stand-in for net.minecraft.world.entity.ai.control.FlyingMoveControl, written from the mod's calls.
package net.minecraft.world.entity.ai.control;

public class FlyingMoveControl {
}
