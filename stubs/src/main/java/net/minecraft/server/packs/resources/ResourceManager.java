// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager, written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

/** All packs' resources of one type; a later pack's file wins over an earlier one's. */
public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();
    /** The file from every pack that has it, lowest priority first. */
    List<Resource> getResourceStack(ResourceLocation id);
    /** The top file for each id under path/ (every namespace) that passes the filter. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
    Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter);
    Stream<PackResources> listPacks();
}
