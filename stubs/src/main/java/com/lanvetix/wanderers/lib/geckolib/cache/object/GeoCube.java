// Stand-in for GeckoLib's cache.object.GeoCube, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

/** A baked cube: its faces, pivot (model units) and rotation (radians). */
public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size, double inflate, boolean mirror) {
}
