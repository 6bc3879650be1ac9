// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.Control, written from the mod's calls.
package net.minecraft.world.entity.ai.control;

/** Marker for a mob's per-tick movement/look/jump controller; rotation helper. */
public interface Control {
    default float rotlerp(float from, float to, float max) {
        float d = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        if (d > max) d = max;
        if (d < -max) d = -max;
        return from + d;
    }
}
