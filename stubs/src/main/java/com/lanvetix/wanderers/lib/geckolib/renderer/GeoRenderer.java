// Stand-in for com.lanvetix.wanderers.lib.geckolib.renderer.GeoRenderer, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.renderer;

public class GeoRenderer {
}
