// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor, written from the mod's calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

/** Read and write access to a level: blocks, entities, time. */
public interface LevelAccessor extends LevelReader {
    RandomSource getRandom();
    @Nullable MinecraftServer getServer();
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    boolean removeBlock(BlockPos pos, boolean moving);
    <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter);
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, e -> !e.isSpectator()); }
    List<? extends Player> players();
    long getDayTime();
    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);
    default int getMoonPhase() { return (int) (getDayTime() / 24000L % 8L + 8L) % 8; }
}
