// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.OpenDoorGoal, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

/** Opens doors in the way (the stand-in's straight-line navigation walks through door blocks' gaps; this goal only tracks). */
public class OpenDoorGoal extends Goal {
    protected final Mob mob;
    private final boolean closeDoor;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean canUse() { return false; }
}
