// Stand-in for Minecraft's net.minecraft.world.level.GameRules, written from the mod's calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/** A level's boolean rules (keep inventory, daylight cycle). */
public class GameRules {
    public record Key<T>(String id, boolean defaultValue) {}

    public static final Key<Boolean> RULE_KEEPINVENTORY = new Key<>("keepInventory", false);
    public static final Key<Boolean> RULE_DAYLIGHT = new Key<>("doDaylightCycle", true);

    private final Map<String, Boolean> values = new HashMap<>();

    public boolean getBoolean(Key<Boolean> key) { return values.getOrDefault(key.id(), key.defaultValue()); }
    public void set(Key<Boolean> key, boolean value) { values.put(key.id(), value); }
    /**
     * Writes only rules that were set, as booleans; Minecraft writes every rule as a string.
     */
    public net.minecraft.nbt.CompoundTag createTag() {
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        values.forEach(t::putBoolean);
        return t;
    }
    public void loadFrom(net.minecraft.nbt.CompoundTag t) { for (String k : t.getAllKeys()) values.put(k, t.getBoolean(k)); }
}
