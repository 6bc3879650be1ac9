// Stand-in for GeckoLib's cache.object.GeoQuad, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.cache.object;

import net.minecraft.core.Direction;
import org.joml.Vector3f;

/** One face of a cube; `material` indexes the model's material list (-1 for the main texture). */
public record GeoQuad(GeoVertex[] vertices, Vector3f normal, Direction direction, int material) {
}
