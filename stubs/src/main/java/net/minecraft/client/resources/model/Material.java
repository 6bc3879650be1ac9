// Stand-in for net.minecraft.client.resources.model.Material, written from the mod's calls.
package net.minecraft.client.resources.model;

public class Material {
}
