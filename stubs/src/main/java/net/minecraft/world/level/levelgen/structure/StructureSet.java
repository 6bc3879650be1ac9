// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSet, written from the mod's data.
package net.minecraft.world.level.levelgen.structure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import java.io.InputStream;
import java.io.Reader;
import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import org.jetbrains.annotations.Nullable;

/**
 * Structures placed together (worldgen/structure_set) with a "minecraft:random_spread" placement: the world is cut
 * into regions of spacing x spacing chunks, each with one potential start at a salted random offset below
 * spacing - separation. Read once from the server data, with the structures (worldgen/structure, type
 * "minecraft:jigsaw": start_pool -> worldgen/template_pool -> its first element's structure/{path}.nbt).
 */
public record StructureSet(List<Holder<Structure>> structures, int spacing, int separation, int salt) {
    private static List<StructureSet> all;

    public static synchronized List<StructureSet> all() {
        if (all == null) all = load(net.neoforged.fml.DataPacks.serverData());
        return all;
    }

    private static List<StructureSet> load(ResourceManager data) {
        Registry<Structure> reg = Registry.of(Registries.STRUCTURE);
        Map<ResourceLocation, JsonObject> pools = json(data, "worldgen/template_pool");
        json(data, "worldgen/structure").forEach((id, j) -> {
            // Only structures of type minecraft:jigsaw are loaded, while vanilla supports many
            // other structure types.
            if (reg.containsKey(id) || !"minecraft:jigsaw".equals(j.get("type").getAsString())) return;
            try {
                JsonObject pool = pools.get(ResourceLocation.parse(j.get("start_pool").getAsString()));
                // Only the first element of the start pool is used, as a single template. Vanilla
                // picks pool elements by weight and grows further pieces through jigsaw
                // connections.
                ResourceLocation loc = ResourceLocation.parse(pool.getAsJsonArray("elements").get(0).getAsJsonObject()
                        .getAsJsonObject("element").get("location").getAsString());
                Resource r = data.getResource(ResourceLocation.fromNamespaceAndPath(loc.getNamespace(), "structure/" + loc.getPath() + ".nbt")).orElseThrow();
                try (InputStream in = r.open()) { reg.register(id, new JigsawStructure(biomes(j.get("biomes")), StructureTemplate.read(in))); }
            } catch (Exception e) {
                System.err.println("[world] cannot read structure " + id + ": " + e);
            }
        });
        List<StructureSet> sets = new ArrayList<>();
        json(data, "worldgen/structure_set").forEach((id, j) -> {
            JsonObject p = j.getAsJsonObject("placement");
            // Placements other than random_spread, such as vanilla's concentric_rings, are
            // skipped, so those sets place nothing in this stub.
            if (!"minecraft:random_spread".equals(p.get("type").getAsString())) return;
            List<Holder<Structure>> list = new ArrayList<>();
            for (JsonElement e : j.getAsJsonArray("structures"))
                reg.getHolder(ResourceLocation.parse(e.getAsJsonObject().get("structure").getAsString())).ifPresent(list::add);
            if (!list.isEmpty()) sets.add(new StructureSet(list, p.get("spacing").getAsInt(), p.get("separation").getAsInt(), p.get("salt").getAsInt()));
        });
        System.out.println("[world] structures: " + reg.size() + ", structure sets: " + sets.size());
        return sets;
    }

    /** "biomes": "#tag", an id, or a list of ids. */
    private static Predicate<Holder<Biome>> biomes(JsonElement e) {
        if (e.isJsonArray()) {
            Set<ResourceLocation> ids = new HashSet<>();
            e.getAsJsonArray().forEach(x -> ids.add(ResourceLocation.parse(x.getAsString())));
            return h -> h.unwrapKey().map(k -> ids.contains(k.location())).orElse(false);
        }
        String s = e.getAsString();
        if (s.startsWith("#")) {
            TagKey<Biome> tag = TagKey.create(Registries.BIOME, ResourceLocation.parse(s.substring(1)));
            return h -> h.is(tag);
        }
        ResourceLocation id = ResourceLocation.parse(s);
        return h -> h.is(id);
    }

    private static Map<ResourceLocation, JsonObject> json(ResourceManager data, String folder) {
        Map<ResourceLocation, JsonObject> out = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : data.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            if (!path.startsWith(folder + "/")) continue;
            try (Reader in = e.getValue().openAsReader()) {
                out.put(ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(), path.substring(folder.length() + 1, path.length() - 5)),
                        JsonParser.parseReader(in).getAsJsonObject());
            } catch (Exception ex) {
                System.err.println("[world] cannot read " + e.getKey() + ": " + ex);
            }
        }
        return out;
    }

    /** The potential start chunk of the region (rx, rz). */
    public ChunkPos startIn(int rx, int rz) {
        // Vanilla seeds this from the world seed as well as the region and salt, and can also use
        // a triangular spread. This stub leaves out the world seed, so every world gets the same
        // start chunks, and it always spreads uniformly.
        Random r = new Random(rx * 341873128712L + rz * 132897987541L + salt);
        int span = Math.max(1, spacing - separation);
        return new ChunkPos(rx * spacing + r.nextInt(span), rz * spacing + r.nextInt(span));
    }

    /** The structure that starts at this chunk (the first of the set whose biome fits), or null. */
    @Nullable private Holder<Structure> startingAt(Level level, ChunkPos c) {
        ChunkPos s = startIn(Math.floorDiv(c.x, spacing), Math.floorDiv(c.z, spacing));
        if (!s.equals(c)) return null;
        Holder<Biome> biome = level.getBiome(new BlockPos(c.getMinBlockX() + 8, groundY(level, c), c.getMinBlockZ() + 8));
        // Vanilla chooses among a set's structures by their weights. This stub ignores weights and
        // takes the first structure whose biome fits.
        for (Holder<Structure> h : structures) if (h.value().biomeFits(biome)) return h;
        return null;
    }

    /** The surface height (first air) at the chunk's corner, as the level's generator makes it. */
    private static int groundY(Level level, ChunkPos c) {
        if (level.getGenerator() == null) return Level.FLAT_GROUND_Y;
        return level.getGenerator().getBaseHeight(c.getMinBlockX(), c.getMinBlockZ(), Heightmap.Types.WORLD_SURFACE_WG, level, RandomState.create(0));
    }

    /** Records the starts that begin in a new chunk and builds their blocks into it. */
    public static void placeStarts(Level level, ChunkAccess chunk) {
        for (StructureSet set : all()) {
            Holder<Structure> h = set.startingAt(level, chunk.getPos());
            if (h == null) continue;
            StructureStart start = h.value().startAt(chunk.getPos(), groundY(level, chunk.getPos()));
            chunk.setStartForStructure(h.value(), start);
            h.value().build(start, chunk);
        }
    }

    /** The nearest start (its box centre) of a structure passing the test within radius chunks, without loading chunks. */
    @Nullable public static Pair<BlockPos, Holder<Structure>> findNearest(Level level, Predicate<Holder<Structure>> which, BlockPos from, int radius) {
        int fx = from.getX() >> 4, fz = from.getZ() >> 4;
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestD = Double.MAX_VALUE;
        for (StructureSet set : all()) {
            if (set.structures.stream().noneMatch(which)) continue;
            for (int rx = Math.floorDiv(fx - radius, set.spacing); rx <= Math.floorDiv(fx + radius, set.spacing); rx++)
                for (int rz = Math.floorDiv(fz - radius, set.spacing); rz <= Math.floorDiv(fz + radius, set.spacing); rz++) {
                    ChunkPos c = set.startIn(rx, rz);
                    if (Math.abs(c.x - fx) > radius || Math.abs(c.z - fz) > radius) continue;
                    Holder<Structure> h = set.startingAt(level, c);
                    if (h == null || !which.test(h)) continue;
                    BlockPos at = h.value().startAt(c, groundY(level, c)).getBoundingBox().getCenter();
                    double d = Math.pow(at.getX() - from.getX(), 2) + Math.pow(at.getZ() - from.getZ(), 2);
                    if (d < bestD) { bestD = d; best = Pair.of(at, h); }
                }
        }
        return best;
    }
}
