// Stand-in for Minecraft's ItemParticleOption, written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/** Item-textured particles (eating crumbs, snowball bits) for one stack. */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.stack = stack.copy();
    }

    @Override public ParticleType<ItemParticleOption> getType() { return type; }
}
