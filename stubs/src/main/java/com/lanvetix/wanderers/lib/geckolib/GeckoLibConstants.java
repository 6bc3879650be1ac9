// Stand-in for com.lanvetix.wanderers.lib.geckolib.GeckoLibConstants, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib;

public class GeckoLibConstants {
}
