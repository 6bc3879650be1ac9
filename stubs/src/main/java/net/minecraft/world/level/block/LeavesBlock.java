// Stand-in for Minecraft's net.minecraft.world.level.block.LeavesBlock, written from the mod's calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public class LeavesBlock extends Block {
    public LeavesBlock(Properties properties) { super(properties.noOcclusion()); }

    @Override protected MapCodec<? extends LeavesBlock> codec() { return simpleCodec(LeavesBlock::new); }
}
