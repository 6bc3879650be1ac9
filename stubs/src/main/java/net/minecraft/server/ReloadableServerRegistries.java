// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries, written from the mod's calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import com.google.gson.JsonParser;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** Registries read from data packs on (re)load: loot tables. */
public class ReloadableServerRegistries {
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new LinkedHashMap<>();

        /** The table under this key, or an empty one. */
        public LootTable getLootTable(ResourceKey<LootTable> key) { return lootTables.getOrDefault(key, LootTable.EMPTY); }
        /** Reads every data/{ns}/loot_table/**.json of the data packs. */
        public void loadLootTables(ResourceManager manager) {
            manager.listResources("loot_table", id -> id.getPath().endsWith(".json")).forEach((id, res) -> {
                String p = id.getPath();
                ResourceLocation key = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), p.substring("loot_table/".length(), p.length() - 5));
                try (var r = res.openAsReader()) {
                    lootTables.put(ResourceKey.create(Registries.LOOT_TABLE, key), LootTable.fromJson(JsonParser.parseReader(r).getAsJsonObject()));
                } catch (Exception e) {
                    System.err.println("[world] bad loot table " + id + ": " + e);
                }
            });
        }
    }
}
