// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Runs goals by priority (lower number first); a running goal locks its flags until a better one takes them. */
public class GoalSelector {
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final List<WrappedGoal> availableGoals = new ArrayList<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);
    private long ticks;

    public GoalSelector() {}

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(w -> {
            if (!filter.test(w.getGoal())) return false;
            if (w.isRunning()) { w.stop(); release(w); }
            return true;
        });
    }

    public void removeGoal(Goal goal) {
        availableGoals.removeIf(w -> {
            if (w.getGoal() != goal) return false;
            if (w.isRunning()) { w.stop(); release(w); }
            return true;
        });
    }

    private void release(WrappedGoal w) { lockedFlags.values().removeIf(v -> v == w); }

    private boolean usable(WrappedGoal w) {
        for (Goal.Flag f : w.getFlags()) {
            if (disabledFlags.contains(f)) return false;
            WrappedGoal holder = lockedFlags.get(f);
            if (holder != null && holder != w && !holder.canBeReplacedBy(w)) return false;
        }
        return true;
    }

    /** One AI tick: stop goals that may not go on, start the best usable ones, tick the running ones. */
    public void tick() {
        ticks++;
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.isRunning() && (!w.canContinueToUse() || hasDisabled(w.getFlags()))) {
                w.stop();
                release(w);
            }
        }
        List<WrappedGoal> byPriority = new ArrayList<>(availableGoals);
        // This stub sorts by priority, so lower numbers claim flags first within one tick;
        // Minecraft walks goals in insertion order and lets a lower number take flags only through
        // canBeReplacedBy.
        byPriority.sort((a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
        for (WrappedGoal w : byPriority) {
            if (w.isRunning() || !usable(w) || !w.canUse()) continue;
            for (Goal.Flag f : w.getFlags()) {
                WrappedGoal old = lockedFlags.get(f);
                if (old != null && old != w && old.isRunning()) { old.stop(); release(old); }
                lockedFlags.put(f, w);
            }
            w.start();
        }
        tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean all) {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.isRunning() && (all || w.requiresUpdateEveryTick())) w.tick();
        }
    }

    private boolean hasDisabled(Set<Goal.Flag> flags) {
        for (Goal.Flag f : flags) if (disabledFlags.contains(f)) return true;
        return false;
    }

    /**
     * Returns a copy here, so removing from it changes nothing; Minecraft returns its live set.
     */
    public Set<WrappedGoal> getAvailableGoals() { return new java.util.LinkedHashSet<>(availableGoals); }

    public void disableControlFlag(Goal.Flag flag) { disabledFlags.add(flag); }

    public void enableControlFlag(Goal.Flag flag) { disabledFlags.remove(flag); }

    public void setControlFlag(Goal.Flag flag, boolean enabled) {
        if (enabled) enableControlFlag(flag); else disableControlFlag(flag);
    }
}
