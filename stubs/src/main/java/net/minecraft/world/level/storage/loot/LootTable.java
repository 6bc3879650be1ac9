// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable, written from the mod's calls.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** Pools of weighted stacks; a roll takes one entry from every pool. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    public record Entry(ItemStack stack, int weight) {}

    private final List<List<Entry>> pools;

    public LootTable(List<List<Entry>> pools) { this.pools = pools; }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        var random = params.getLevel().getRandom();
        for (List<Entry> pool : pools) {
            int total = pool.stream().mapToInt(Entry::weight).sum();
            if (total > 0) {
                int pick = random.nextInt(total);
                for (Entry e : pool) {
                    pick -= e.weight();
                    if (pick < 0) { out.add(e.stack().copy()); break; }
                }
            }
        }
        return out;
    }
}
