// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable, written from the mod's calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/** Pools of weighted item entries read from data/{ns}/loot_table; each pool rolls its entries a number of times. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    /** A count: constant (min == max) or uniform between min and max. */
    public record Range(float min, float max) {
        /**
         * A uniform count rounds a float draw, so each end is half as likely as a value between
         * them; the game draws a whole number between the rounded ends with equal odds.
         */
        int roll(RandomSource r) { return Math.round(min == max ? min : min + r.nextFloat() * (max - min)); }
        static Range of(@Nullable JsonElement e, float dflt) {
            if (e == null) return new Range(dflt, dflt);
            if (e.isJsonPrimitive()) return new Range(e.getAsFloat(), e.getAsFloat());
            JsonObject o = e.getAsJsonObject();
            if (o.has("value")) return new Range(o.get("value").getAsFloat(), o.get("value").getAsFloat());
            return new Range(o.get("min").getAsFloat(), o.get("max").getAsFloat());
        }
    }
    /** An item (null for "minecraft:empty"), its weight and quality (weight gained per point of luck), and count. */
    public record Entry(@Nullable Item item, int weight, int quality, Range count) {}
    public record Pool(Range rolls, List<Entry> entries) {}

    private final List<Pool> pools;

    public LootTable(List<Pool> pools) { this.pools = pools; }

    /** Reads pools[].rolls and entries[] of type minecraft:item / minecraft:empty with weight, quality and set_count. */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) for (JsonElement pe : json.getAsJsonArray("pools")) {
            JsonObject p = pe.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement ee : p.getAsJsonArray("entries")) {
                JsonObject e = ee.getAsJsonObject();
                Item item = e.has("name") ? BuiltInRegistries.ITEM.get(ResourceLocation.parse(e.get("name").getAsString())) : null;
                Range count = new Range(1, 1);
                // Only set_count is applied; conditions, other functions and the entry's type are
                // not read here, while the game applies them all.
                if (e.has("functions")) for (JsonElement fe : e.getAsJsonArray("functions")) {
                    JsonObject f = fe.getAsJsonObject();
                    if (f.get("function").getAsString().endsWith("set_count")) count = Range.of(f.get("count"), 1);
                }
                entries.add(new Entry(item, e.has("weight") ? e.get("weight").getAsInt() : 1, e.has("quality") ? e.get("quality").getAsInt() : 0, count));
            }
            pools.add(new Pool(Range.of(p.get("rolls"), 1), entries));
        }
        return new LootTable(pools);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        RandomSource random = params.getLevel().getRandom();
        for (Pool pool : pools) {
            for (int n = pool.rolls().roll(random); n > 0; n--) {
                int total = 0;
                for (Entry e : pool.entries()) total += weight(e, params.luck());
                if (total <= 0) continue;
                int pick = random.nextInt(total);
                for (Entry e : pool.entries()) {
                    pick -= weight(e, params.luck());
                    if (pick < 0) {
                        int c = e.count().roll(random);
                        // The whole count goes into one stack, even past the item's stack size;
                        // the game splits such a count into several stacks.
                        if (e.item() != null && c > 0) out.add(new ItemStack(e.item(), c));
                        break;
                    }
                }
            }
        }
        return out;
    }
    private static int weight(Entry e, float luck) { return Math.max((int) Math.floor(e.weight() + e.quality() * luck), 0); }
}
