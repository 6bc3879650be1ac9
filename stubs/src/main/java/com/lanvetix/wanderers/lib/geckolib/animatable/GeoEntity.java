// Stand-in for com.lanvetix.wanderers.lib.geckolib.animatable.GeoEntity, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.animatable;

public class GeoEntity {
}
