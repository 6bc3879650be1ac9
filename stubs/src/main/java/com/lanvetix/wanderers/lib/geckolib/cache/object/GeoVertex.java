// Stand-in for GeckoLib's cache.object.GeoVertex, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.cache.object;

import org.joml.Vector3f;

/** A model-space vertex (in model units / 16) with its texture coordinates (0..1). */
public record GeoVertex(Vector3f position, float texU, float texV) {
}
