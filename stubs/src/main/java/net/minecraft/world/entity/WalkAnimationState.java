// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState, written from the mod's calls.
package net.minecraft.world.entity;

/** Limb swing state: speed eases toward the moved distance, position accumulates. */
public class WalkAnimationState {
    private float speedOld, speed, position;

    public void setSpeed(float speed) { this.speed = speed; }

    public void update(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }

    public float speed() { return speed; }

    public float speed(float partialTick) { return speedOld + (speed - speedOld) * partialTick; }

    public float position() { return position; }

    public float position(float partialTick) { return position - speed * (1.0F - partialTick); }

    public boolean isMoving() { return speed > 1.0E-5F; }
}
