// Stand-in for the game's data pack loading (HOST.md "The loader": data packs), written from the mod's data.
package net.neoforged.fml;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the server data of the mod's pack (data/**) as the game would. Public static API:
 * - serverData(): a ResourceManager over ModLoader.resourceRoots() (SERVER_DATA).
 * - load(server, manager): tags (TagKey.bind), damage_type -> Registries.DAMAGE_TYPE, dimension_type -> Registries.DIMENSION_TYPE,
 *   dimension -> Registries.LEVEL_STEM (a LevelStem per declared dimension; its generator is decoded with the codec
 *   registered under Registries.CHUNK_GENERATOR for its "type"; "minecraft:flat" gives a null generator, the
 *   server's default flat ground), then the server's loot tables. Run it after ModLoader.registerContent() and before the levels are made.
 */
public final class DataPacks {
    private static final Logger LOG = LoggerFactory.getLogger("DataPacks");

    private DataPacks() {}

    public static ResourceManager serverData() {
        return MultiPackResourceManager.ofRoots(PackType.SERVER_DATA, ModLoader.resourceRoots());
    }

    public static void load(MinecraftServer server, ResourceManager data) {
        int tags = loadTags(data);
        // message_id is required as in the game, but exhaustion falls back to 0.1 and scaling,
        // effects and death_message_type are not read; the game's damage type requires scaling and
        // exhaustion.
        int damage = each(data, "damage_type", (id, json) -> put(Registries.DAMAGE_TYPE, id,
                new DamageType(json.get("message_id").getAsString(), json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.1F)));
        int dimTypes = each(data, "dimension_type", (id, json) -> put(Registries.DIMENSION_TYPE, id, dimensionType(json)));
        int dims = each(data, "dimension", DataPacks::levelStem);
        LOG.info("Data: {} tags, {} damage types, {} dimension types, {} dimensions", tags, damage, dimTypes, dims);
        server.reloadableRegistries().loadLootTables(data);
    }

    private static DimensionType dimensionType(JsonObject j) {
        // Only these fields are read; the game's dimension type codec also requires fields such as
        // logical_height, infiniburn and ambient_light, and fails without them.
        return new DimensionType(j.has("fixed_time") ? OptionalLong.of(j.get("fixed_time").getAsLong()) : OptionalLong.empty(),
                j.get("has_skylight").getAsBoolean(), j.get("has_ceiling").getAsBoolean(),
                j.get("min_y").getAsInt(), j.get("height").getAsInt(),
                j.has("effects") ? ResourceLocation.parse(j.get("effects").getAsString()) : DimensionType.OVERWORLD_EFFECTS);
    }

    @SuppressWarnings("unchecked")
    private static void levelStem(ResourceLocation id, JsonObject j) {
        ResourceLocation typeId = ResourceLocation.parse(j.get("type").getAsString());
        Holder<DimensionType> type = Registry.of(Registries.DIMENSION_TYPE).getHolder(typeId)
                .orElseThrow(() -> new IllegalStateException("Unknown dimension type " + typeId));
        JsonObject gen = j.getAsJsonObject("generator");
        ResourceLocation genType = ResourceLocation.parse(gen.get("type").getAsString());
        ChunkGenerator generator = null;
        if (!genType.toString().equals("minecraft:flat")) {
            MapCodec<? extends ChunkGenerator> codec = Registry.of(Registries.CHUNK_GENERATOR).get(genType);
            if (codec == null) throw new IllegalStateException("Unknown chunk generator " + genType);
            generator = ((MapCodec<ChunkGenerator>) codec).codec().parse(JsonOps.INSTANCE, (JsonElement) gen).getOrThrow();
        }
        put(Registries.LEVEL_STEM, id, new LevelStem(type, generator));
    }

    private static <T> void put(ResourceKey<? extends Registry<T>> key, ResourceLocation id, T value) {
        Registry<T> r = Registry.of(key);
        if (r.containsKey(id)) LOG.warn("{} {} is already registered; keeping the first", key.location(), id);
        else r.register(id, value);
    }

    /** Runs the reader on each <folder>/**.json (top pack wins); returns how many were read. */
    private static int each(ResourceManager data, String folder, BiConsumer<ResourceLocation, JsonObject> reader) {
        int n = 0;
        for (Map.Entry<ResourceLocation, Resource> e : data.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            if (!path.startsWith(folder + "/")) continue;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(), path.substring(folder.length() + 1, path.length() - 5));
            try (Reader in = e.getValue().openAsReader()) {
                reader.accept(id, JsonParser.parseReader(in).getAsJsonObject());
                n++;
            } catch (IOException | RuntimeException ex) {
                LOG.warn("Cannot read {} {}: {}", folder, id, ex.toString());
            }
        }
        return n;
    }

    /**
     * Reads every tags/<registry>/**.json (for each registry key in Registries) and binds it with TagKey.bind
     * ("replace" honoured, optional entries kept as "id?"). Returns the number of tags.
     */
    public static int loadTags(ResourceManager data) {
        List<ResourceKey<?>> keys = new ArrayList<>();
        // Tag folders come only from the public static ResourceKey fields of Registries, so a
        // registry without such a field gets no tags; the game loads tags for every registry it
        // holds.
        for (Field f : Registries.class.getFields()) {
            try {
                if (f.get(null) instanceof ResourceKey<?> k && !keys.contains(k)) keys.add(k);
            } catch (IllegalAccessException ignored) {}
        }
        int n = 0;
        for (ResourceKey<?> k : keys) {
            String dir = "tags/" + k.location().getPath();
            @SuppressWarnings({"unchecked", "rawtypes"})
            ResourceKey<? extends Registry<Object>> reg = (ResourceKey) k;
            for (Map.Entry<ResourceLocation, List<Resource>> e : data.listResourceStacks(dir, id -> id.getPath().endsWith(".json")).entrySet()) {
                String path = e.getKey().getPath();
                if (!path.startsWith(dir + "/")) continue;
                String tagPath = path.substring(dir.length() + 1, path.length() - 5);
                if (tagPath.contains("/") && deeperRegistry(keys, k, tagPath)) continue;
                TagKey<Object> tag = TagKey.create(reg, ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(), tagPath));
                for (Resource r : e.getValue()) {
                    try (Reader in = r.openAsReader()) {
                        JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                        List<String> values = new ArrayList<>();
                        for (JsonElement v : json.getAsJsonArray("values")) {
                            if (v.isJsonObject()) {
                                JsonObject o = v.getAsJsonObject();
                                boolean required = !o.has("required") || o.get("required").getAsBoolean();
                                values.add(o.get("id").getAsString() + (required ? "" : "?"));
                            } else values.add(v.getAsString());
                        }
                        TagKey.bind(tag, values, json.has("replace") && json.get("replace").getAsBoolean());
                    } catch (IOException | RuntimeException ex) {
                        LOG.warn("Cannot read tag {} from {}: {}", tag.location(), r.sourcePackId(), ex.toString());
                    }
                }
                n++;
            }
        }
        return n;
    }

    /** True when the tag path starts with a deeper registry folder (e.g. "worldgen" + "biome/..."). */
    private static boolean deeperRegistry(List<ResourceKey<?>> keys, ResourceKey<?> self, String tagPath) {
        String own = self.location().getPath(), full = own + "/" + tagPath;
        for (ResourceKey<?> k : keys) {
            String p = k.location().getPath();
            if (k != self && p.length() > own.length() && full.startsWith(p + "/")) return true;
        }
        return false;
    }
}
