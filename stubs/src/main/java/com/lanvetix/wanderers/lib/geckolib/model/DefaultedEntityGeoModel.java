// Stand-in for com.lanvetix.wanderers.lib.geckolib.model.DefaultedEntityGeoModel, written from the mod's calls.
package com.lanvetix.wanderers.lib.geckolib.model;

public class DefaultedEntityGeoModel {
}
