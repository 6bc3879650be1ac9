// Stand-in for com.lanvetix.wanderers.lib.geckolib.renderer.GeoEntityRenderer, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.renderer;

public class GeoEntityRenderer {
}
