// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Half, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum Half implements StringRepresentable {
    TOP, BOTTOM;

    @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
