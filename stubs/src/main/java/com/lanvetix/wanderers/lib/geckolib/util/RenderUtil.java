// Stand-in for com.lanvetix.wanderers.lib.geckolib.util.RenderUtil, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.util;

public class RenderUtil {
}
