// Stand-in for Minecraft's net.minecraft.client.model.ZombieModel, written from the mod's calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.monster.Zombie;

public class ZombieModel<T extends Zombie> extends HumanoidModel<T> {
}
