// Stand-in for com.lanvetix.wanderers.lib.geckolib.model.GeoModel, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.model;

public class GeoModel {
}
