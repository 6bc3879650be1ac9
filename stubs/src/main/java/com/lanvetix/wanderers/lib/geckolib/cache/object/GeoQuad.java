// Stand-in for com.lanvetix.wanderers.lib.geckolib.cache.object.GeoQuad, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.cache.object;

public class GeoQuad {
}
