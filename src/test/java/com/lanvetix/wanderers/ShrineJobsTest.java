/*
 * Boots the bundled edition in its own process, teleports near a generated fountain and checks
 * that Rose Quartz is placed there once its chunk loads.
 */
package com.lanvetix.wanderers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J36: Rose Quartz waits at her fountain (data: worldgen/structure, structure_set, template_pool, structure/*.nbt). */
class ShrineJobsTest {
    @Test
    void roseQuartzStandsAtHerFountainWhenItsChunkLoads(@TempDir Path dir) throws Exception {
        String out = Play.bundled(dir, "tp -310 65 40", "tick 5", "entities");
        assertTrue(out.contains("wanderers:rose_quartz is waiting at her fountain at BlockPos{x=-320, y=65, z=51}"), out);
        // Her block x -320 becomes -319.5, the block's centre.
        assertTrue(out.contains("wanderers:companion \"Companion\" at -319.5 65.0 51.5"), out);
    }
}
