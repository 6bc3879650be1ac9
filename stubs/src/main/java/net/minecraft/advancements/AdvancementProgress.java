// Stand-in for Minecraft's AdvancementProgress, written from the mod's calls.
package net.minecraft.advancements;

/** A player's progress on one advancement; done once granted. */
public class AdvancementProgress {
    private boolean done;

    public AdvancementProgress() {}

    public boolean isDone() { return done; }
    public void setDone(boolean done) { this.done = done; }
}
