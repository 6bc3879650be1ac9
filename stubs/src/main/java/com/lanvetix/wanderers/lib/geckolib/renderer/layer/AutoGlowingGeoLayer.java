// Stand-in for com.lanvetix.wanderers.lib.geckolib.renderer.layer.AutoGlowingGeoLayer, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.renderer.layer;

public class AutoGlowingGeoLayer {
}
