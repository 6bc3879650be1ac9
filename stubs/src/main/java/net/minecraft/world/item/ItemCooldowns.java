// Stand-in for Minecraft's ItemCooldowns, written from the mod's calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-player item cooldowns, counted in the player's ticks. */
public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>(); // item -> {start, end}
    private int tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0f) > 0f; }

    /** Fraction of the cooldown still to run (1 just started, 0 over). */
    public float getCooldownPercent(Item item, float partialTick) {
        int[] c = cooldowns.get(item);
        if (c == null) return 0f;
        float total = c[1] - c[0];
        float left = c[1] - (tickCount + partialTick);
        return Math.max(0f, Math.min(1f, left / total));
    }

    public void addCooldown(Item item, int ticks) {
        cooldowns.put(item, new int[]{tickCount, tickCount + ticks});
        onCooldownStarted(item, ticks);
    }

    /** A cooldown has started (a server player's cooldowns tell its client). */
    protected void onCooldownStarted(Item item, int ticks) {}

    /** Called once per player tick. */
    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }
}
