// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DirectionProperty, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, List<Direction> values) { super(name, Direction.class, values); }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, values.length == 0 ? List.of(Direction.values()) : List.of(values));
    }
}
