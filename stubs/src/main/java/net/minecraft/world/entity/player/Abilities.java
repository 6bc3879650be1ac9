// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities, written from the mod's calls.
package net.minecraft.world.entity.player;

/** What a player may do: fly, build, take damage (set by game mode). */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float getFlyingSpeed() { return flyingSpeed; }

    public void setFlyingSpeed(float speed) { this.flyingSpeed = speed; }

    public float getWalkingSpeed() { return walkingSpeed; }

    public void setWalkingSpeed(float speed) { this.walkingSpeed = speed; }
}
