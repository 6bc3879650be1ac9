// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelShaper, written from the mod's calls.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockModelShaper {
    /** The model id of a block state: block id + "prop=value,..." sorted by property name. */
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        ResourceLocation id = Blocks.idOf(state.getBlock());
        Map<String, String> props = new TreeMap<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet())
            props.put(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
        StringJoiner variant = new StringJoiner(",");
        props.forEach((k, v) -> variant.add(k + "=" + v));
        return new ModelResourceLocation(id, variant.toString());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
