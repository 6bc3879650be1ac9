// Stand-in for com.lanvetix.wanderers.lib.geckolib.GeckoLib, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib;

public class GeckoLib {
}
