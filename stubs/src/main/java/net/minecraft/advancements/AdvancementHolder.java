// Stand-in for net.minecraft.advancements.AdvancementHolder, written from the mod's calls.
package net.minecraft.advancements;

public class AdvancementHolder {
}
