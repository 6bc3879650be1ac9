// Stand-in for com.lanvetix.wanderers.lib.geckolib.renderer.GeoObjectRenderer, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.renderer;

public class GeoObjectRenderer {
}
