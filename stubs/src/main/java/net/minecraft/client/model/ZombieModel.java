// Stand-in for net.minecraft.client.model.ZombieModel, written from the mod's calls.
package net.minecraft.client.model;

public class ZombieModel {
}
