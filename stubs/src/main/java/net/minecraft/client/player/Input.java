// Stand-in for Minecraft's net.minecraft.client.player.Input, written from the mod's calls.
package net.minecraft.client.player;

/** The movement input of a tick: pressed directions and the impulses made from them. */
public class Input {
    public float leftImpulse, forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;

    /** Recomputes the impulses from the pressed directions. */
    public void tick(boolean slowDown, float slowFactor) {
        forwardImpulse = up == down ? 0.0F : (up ? 1.0F : -1.0F);
        leftImpulse = left == right ? 0.0F : (left ? 1.0F : -1.0F);
        if (slowDown) {
            forwardImpulse *= slowFactor;
            leftImpulse *= slowFactor;
        }
    }
}
