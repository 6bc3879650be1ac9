// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.Goal, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** One AI behaviour a GoalSelector runs: canUse/start/tick/canContinueToUse/stop, locking its flags. */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() { return canUse(); }

    public boolean isInterruptable() { return true; }

    public void start() {}

    public void stop() {}

    public boolean requiresUpdateEveryTick() { return false; }

    public void tick() {}

    public void setFlags(EnumSet<Flag> newFlags) {
        flags.clear();
        flags.addAll(newFlags);
    }

    public EnumSet<Flag> getFlags() { return flags; }

    /** Goals tick every other tick unless they ask for every tick; delays shrink to match. */
    protected int adjustedTickDelay(int ticks) { return requiresUpdateEveryTick() ? ticks : reducedTickDelay(ticks); }

    protected static int reducedTickDelay(int ticks) { return (ticks + 1) / 2; }

    /** A one-line state summary for debug output. */
    public String describe() { return toString(); }

    @Override
    public String toString() { return getClass().getSimpleName(); }

    public enum Flag { MOVE, LOOK, JUMP, TARGET }
}
