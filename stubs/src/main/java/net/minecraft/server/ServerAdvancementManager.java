// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager, written from the mod's calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** The advancements the server knows, by id (the loader adds those the data declares). */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> byId = new LinkedHashMap<>();

    @Nullable public AdvancementHolder get(ResourceLocation id) { return byId.get(id); }
    public void add(ResourceLocation id, AdvancementHolder holder) { byId.put(id, holder); }
}
