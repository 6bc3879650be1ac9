// Stand-in for com.lanvetix.wanderers.lib.geckolib.cache.object.GeoCube, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.cache.object;

public class GeoCube {
}
