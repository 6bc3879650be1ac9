// Stand-in for net.minecraft.core.component.DataComponents, written from the mod's calls.
package net.minecraft.core.component;

public class DataComponents {
}
