// Stand-in for com.lanvetix.wanderers.lib.geckolib.cache.GeckoLibCache, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.cache;

public class GeckoLibCache {
}
