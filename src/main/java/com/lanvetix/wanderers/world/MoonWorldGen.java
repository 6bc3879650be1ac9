/*
 * Every third game tick of the Moon level, and only while it has players, this spends a shared
 * budget of five chunk reshapes on the loaded chunks nearest each player in turn. Once per saved
 * MoonData it also spawns the Columbina companion and records her body UUID in CompanionProgress.
 * The MOON_SHAPED chunk attachment marks finished chunks so each is shaped at most once, and each
 * shaped chunk is marked unsaved.
 */
package com.lanvetix.wanderers.world;

import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.CompanionProgress;
import com.lanvetix.wanderers.registry.ModAttachments;
import com.lanvetix.wanderers.registry.ModEntities;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Reshapes loaded Moon chunks around players a few at a time, and places
 * Columbina on the Moon the first time the dimension is ticked with players in it.
 */
@EventBusSubscriber(modid = "wanderers")
public final class MoonWorldGen {

    private static final int RADIUS = 12;
    private static final int BUDGET = 5;
    private static final int INTERVAL = 3;

    private MoonWorldGen() {}

    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.dimension() != MoonGravity.MOON) return;
        // Only game times divisible by INTERVAL pass, such as 0, 3 and 6, and other ticks return
        // at once.
        if (level.getGameTime() % INTERVAL != 0L) return;
        if (level.players().isEmpty()) return;

        MoonData data = MoonData.get(level);
        if (!data.isColumbinaPlaced()) {
            placeColumbina(level);
            // The flag is set whether or not placeColumbina spawned anything, so placement is
            // attempted once per saved MoonData.
            data.setColumbinaPlaced(true);
        }

        // At most BUDGET chunks are shaped per pass, shared between all players.
        int budget = BUDGET;
        // Players earlier in the list get first claim, so if the first player's area uses all five
        // reshapes, later players wait for a later pass.
        for (ServerPlayer player : level.players()) {
            if (budget <= 0) break;
            budget = sculptAround(level, player.chunkPosition().x, player.chunkPosition().z, budget);
        }
    }

    /** Shapes unshaped loaded chunks ring by ring outward from the player; returns the remaining budget. */
    private static int sculptAround(ServerLevel level, int pcx, int pcz, int budget) {
        // Rings grow outward from r=0 up to RADIUS=12, so at most a 25x25 chunk square is scanned,
        // nearest chunks first.
        for (int r = 0; r <= RADIUS && budget > 0; r++) {
            for (int dx = -r; dx <= r && budget > 0; dx++) {
                for (int dz = -r; dz <= r && budget > 0; dz++) {
                    // This keeps only cells on the square ring at Chebyshev distance r: for r=1
                    // that is the 8 cells around the player's chunk, and for r=0 just that chunk.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // getChunkNow returns only chunks that are already loaded, so this never
                    // forces loading; null means not loaded and the cell is skipped.
                    LevelChunk chunk = level.getChunkSource().getChunkNow(pcx + dx, pcz + dz);
                    if (chunk == null || Boolean.TRUE.equals(chunk.getData(ModAttachments.MOON_SHAPED))) continue;
                    MoonShaper.shapeChunk(level, new ChunkPos(pcx + dx, pcz + dz));
                    chunk.setData(ModAttachments.MOON_SHAPED, Boolean.TRUE);
                    chunk.setUnsaved(true);
                    budget--;
                }
            }
        }
        // Zero means the shared budget is spent and the caller stops visiting players.
        return budget;
    }

    private static void placeColumbina(ServerLevel level) {
        CompanionEntity columbina = ModEntities.COMPANION.get().create(level);
        if (columbina == null) return;

        ResourceLocation columbinaId = ResourceLocation.fromNamespaceAndPath("wanderers", "columbina");
        columbina.setProfileId(columbinaId.toString());
        columbina.setHealth(columbina.getMaxHealth());
        columbina.moveTo(2.5, MoonShaper.spawnY(), -3.5, 200, 0);
        level.addFreshEntity(columbina);

        CompanionProgress progress = CompanionProgress.get(level);
        // This links the profile id to the UUID of the entity just spawned.
        progress.setBodyUUID(columbinaId, columbina.getUUID());

        String msg = "[Wanderers] Columbina now waits on the Moon.";
        Wanderers.LOGGER.info(msg);
    }
}
