// Stand-in for com.lanvetix.wanderers.lib.geckolib.util.GeckoLibUtil, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.util;

public class GeckoLibUtil {
}
