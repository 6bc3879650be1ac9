// Stand-in for net.minecraft.client.resources.model.BakedModel, written from the mod's calls.
package net.minecraft.client.resources.model;

public class BakedModel {
}
