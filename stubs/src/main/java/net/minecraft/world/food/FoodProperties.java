// Stand-in for net.minecraft.world.food.FoodProperties, written from the mod's calls.
package net.minecraft.world.food;

public class FoodProperties {
}
