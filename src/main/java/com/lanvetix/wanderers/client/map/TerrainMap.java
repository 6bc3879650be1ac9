package com.lanvetix.wanderers.client.map;

import com.lanvetix.wanderers.Wanderers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A growing picture of the terrain around the player: the world, seen from
 * above, one 16x16 tile of colours per chunk.
 *
 * <h2>Local, never shared</h2>
 *
 * <p>The picture is built from the chunks this client has loaded and is kept
 * on this device, one directory per world.</p>
 *
 * <h2>How it is gathered</h2>
 *
 * <p>Every few ticks the scan looks at rings of chunks around the player,
 * from the inside outward, at most a few chunks a pass, taking any that are
 * already loaded and leaving the rest. Nearby chunks are looked at again
 * after a while so changes show up. {@code colourAt} reads 0 for anything
 * never seen.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class TerrainMap {

    private TerrainMap() {}


    // --- Scan budget -----------------------------------------------------

    /** Chunks that may be sampled in one pass. */
    private static final int SAMPLES_PER_PASS = 8;

    /** Ticks between passes. */
    private static final int PASS_INTERVAL = 10;

    /** How far out from the player's chunk to look, in chunk rings. */
    private static final int SAMPLE_RADIUS = 6;

    /**
     * Rings up to this distance have their already sampled chunks looked at
     * again after {@link #REFRESH_INTERVAL}; farther ones are sampled once.
     */
    private static final int REFRESH_RADIUS = 3;

    /** Ticks after which a nearby chunk is sampled again. */
    private static final int REFRESH_INTERVAL = 100;

    /** Header of a map file. */
    private static final int MAGIC = 1464680784;


    // --- State -----------------------------------------------------------

    /** dimension id -> chunk key -> the chunk's {@code 16x16} pixels. */
    private static final Map<String, Map<Long, int[]>> TILES = new HashMap<>();

    /**
     * dimension id -> chunk key -> the {@link #clock} stamp of its last look.
     */
    private static final Map<String, Map<Long, Integer>> STAMPS = new HashMap<>();

    /** Ticks seen by {@link #tick(Minecraft)}. */
    private static int clock;

    /**
     * Incremented each time the picture changes, so a re-inspection that found
     * nothing new causes no re-upload. */
    private static int version;

    /** The world key the in-memory maps are for. */
    private static String loadedWorld;

    /** Counts ticks between passes. */
    private static int tickCounter;


    // --- Image access ----------------------------------------------------

    /**
     * Bumped on every change, so callers can repaint only when the map moved.
     *
     * @return the version the map is on
     */
    public static int version() {
        return version;
    }

    /**
     * The surface colour at a block, read from its chunk's sampled pixels.
     *
     * @return the colour, or 0 if the chunk has never been sampled
     */
    public static int colourAt(String dimension, int blockX, int blockZ) {
        Map<Long, int[]> tiles = TILES.get(dimension);
        if (tiles == null) {
            return 0;
        }
        // The shift by 4 rounds negative coordinates down, and the mask of 15 gives 0 to 15 even
        // for negative blocks, so block -1 lands in chunk -1 at column 15.
        int[] tile = tiles.get(ChunkPos.asLong(blockX >> 4, blockZ >> 4));
        return tile == null ? 0 : tile[(blockZ & 15) * 16 + (blockX & 15)];
    }


    // --- Per-tick scan ---------------------------------------------------

    /**
     * Run once per game tick. Does nothing outside a world, and between
     * passes ({@link #PASS_INTERVAL}).
     *
     * @param mc the client
     */
    public static void tick(Minecraft mc) {
        // The clock keeps counting outside a world, so refresh stamps still age while no level is
        // loaded.
        clock++;

        if (mc.level == null || mc.player == null) {
            return;
        }
        // With an interval of 10, a pass runs on every tenth tick spent in a world.
        if (++tickCounter < PASS_INTERVAL) {
            return;
        }
        tickCounter = 0;

        ClientLevel level = mc.level;
        String dimension = level.dimension().location().toString();
        Map<Long, int[]> tiles = TILES.computeIfAbsent(dimension, k -> new HashMap<>());
        Map<Long, Integer> stamps = STAMPS.computeIfAbsent(dimension, k -> new HashMap<>());

        // Ring by ring outward from the player's own chunk, until the pass
        // budget is spent.
        ChunkPos here = new ChunkPos(mc.player.blockPosition());
        int taken = 0;
        for (int ring = 0; ring <= SAMPLE_RADIUS && taken < SAMPLES_PER_PASS; ring++) {
            for (int dx = -ring; dx <= ring && taken < SAMPLES_PER_PASS; dx++) {
                for (int dz = -ring; dz <= ring && taken < SAMPLES_PER_PASS; dz++) {
                    // Keeps only cells on the ring's square outline, where the Chebyshev distance
                    // equals the ring, so each chunk is visited once per pass.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue; // inside the ring, looked at already
                    }
                    int cx = here.x + dx;
                    int cz = here.z + dz;
                    long key = ChunkPos.asLong(cx, cz);

                    // Chunks that need no look do not spend the budget; only chunks actually
                    // sampled count towards the 8.
                    if (!needsLook(tiles, stamps, key, ring)) continue;

                    // Never force a load.
                    if (!isLoaded(level, cx, cz)) continue;

                    // If it sampled the same, leave the version alone.
                    int[] fresh = sample(level, cx, cz);
                    // Arrays.equals is false when there is no tile yet, so a first sample always
                    // bumps the version.
                    if (!Arrays.equals(fresh, tiles.get(key))) {
                        tiles.put(key, fresh);
                        version++;
                    }
                    // The stamp is renewed even when nothing changed, so an unchanged chunk waits
                    // another 100 ticks.
                    stamps.put(key, clock);
                    taken++;

                }

            }

        }

    }

    /**
     * Whether to sample a chunk now: always if it was never sampled, otherwise
     * only within {@link #REFRESH_RADIUS} and after {@link #REFRESH_INTERVAL}.
     */
    private static boolean needsLook(Map<Long, int[]> tiles, Map<Long, Integer> stamps, long key, int ring) {
        if (!tiles.containsKey(key)) {
            return true;
        }
        if (ring > REFRESH_RADIUS) {
            return false;
        }
        Integer last = stamps.get(key);
        // A tile loaded from disk has no stamp, so it is looked at again on the first pass that
        // reaches it.
        return last == null || clock - last >= REFRESH_INTERVAL;
    }

    /**
     * Whether the client has the chunk, without loading it.
     *
     * @return true if the chunk is present
     */
    private static boolean isLoaded(ClientLevel level, int cx, int cz) {
        return level.getChunkSource().getChunk(cx, cz, false) != null;
    }

    /**
     * Record a chunk's surface colours, shaded by the height of the northern
     * neighbour.
     *
     * @return the surface, as {@code 16x16} colours; 0 where there is none
     */
    private static int[] sample(ClientLevel level, int cx, int cz) {
        int[] pixels = new int[256];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // Shifting by 4 turns a chunk coordinate into its first block, for example chunk
                // -1 starts at block -16.
                int wx = (cx << 4) + lx;
                int wz = (cz << 4) + lz;
                // The topmost block of the column.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);
                // The heightmap gives the first free height above the column, so the surface block
                // sits one below it.
                pos.set(wx, y - 1, wz);
                BlockState state = level.getBlockState(pos);
                MapColor colour = state.getMapColor(level, pos);
                if (colour == MapColor.NONE) {
                    // Columns with no map colour keep 0, the same value colourAt gives for chunks
                    // never seen.
                    continue;
                }
                // Slope shading: higher than the block to the north is
                // brighter, lower is darker.
                int north = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz - 1);
                // Ids 2, 1 and 0 pick bright, normal and dark shading.
                int shade = y > north ? 2 : (y < north ? 0 : 1);
                pixels[lz * 16 + lx] = colour.calculateRGBColor(MapColor.Brightness.byId(shade));
            }
        }
        return pixels;
    }


    // --- Disk ------------------------------------------------------------

    /**
     * Load a world's saved map, saving and dropping the previous world's
     * first. Does nothing if that world is already loaded.
     *
     * @param worldKey the world's key
     */
    public static void openWorld(String worldKey) {
        // Reopening the same world leaves the tiles in memory as they are, without writing or
        // reading them.
        if (worldKey.equals(loadedWorld)) {
            return;
        }
        // `closeWorld` clears TILES, so the previous world has to go first.
        closeWorld();
        loadedWorld = worldKey;

        Path dir = worldDir(worldKey);
        if (!Files.isDirectory(dir)) {
            return;
        }

        // Every file in the directory is tried; files without the header are skipped by
        // readDimension.
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                readDimension(file);
            }
        } catch (IOException e) {
            Wanderers.LOGGER.warn("[Wanderers] Could not read the map atlas: {}", e.toString());
        }
        // The version is bumped so that a canvas showing the previous world paints again.
        version++;
    }

    /**
     * Save the in-memory maps of the loaded world and drop them. Safe to call
     * with nothing open.
     */
    public static void closeWorld() {
        // The tiles are written before the maps are cleared, so the in-memory picture reaches disk
        // first.
        if (loadedWorld != null) {
            try {
                Path dir = worldDir(loadedWorld);
                Files.createDirectories(dir);
                for (var e : TILES.entrySet()) {
                    // Each dimension gets its own file, named from its sanitized id; two ids that
                    // sanitize alike overwrite each other.
                    writeDimension(dir.resolve(fileNameOf(e.getKey())), e.getKey(), e.getValue());
                }
            } catch (IOException e) {
                Wanderers.LOGGER.warn("[Wanderers] Could not write the map atlas: {}", e.toString());
            }
        }
        TILES.clear();
        STAMPS.clear();
        loadedWorld = null;
        version++;
    }

    /**
     * Read one dimension's tiles from a map file; a file with another header
     * is skipped.
     */
    private static void readDimension(Path file) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC) {
                return; // not a map file
            }
            String dimension = in.readUTF();
            // The count is not checked; a file that ends early fails with an IOException and keeps
            // only the tiles read up to that point.
            int count = in.readInt();
            // Tiles are merged into the dimension's map, and a later file with the same dimension
            // overwrites matching keys.
            Map<Long, int[]> tiles = TILES.computeIfAbsent(dimension, k -> new HashMap<>());
            for (int i = 0; i < count; i++) {
                long key = in.readLong();
                int[] pixels = new int[256];
                for (int p = 0; p < 256; p++) {
                    pixels[p] = in.readInt();
                }
                tiles.put(key, pixels);
            }
        } catch (IOException e) {
            // A half-written or corrupt file is lost, not the session.
            Wanderers.LOGGER.warn("[Wanderers] Skipping a damaged map file {}: {}", file.getFileName(), e.toString());
        }
    }

    private static void writeDimension(Path file, String dimension, Map<Long, int[]> tiles) throws IOException {
        // An empty dimension writes nothing, so an older file for it stays on disk.
        if (tiles.isEmpty()) {
            return;
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            out.writeInt(MAGIC);
            // writeUTF fails for a string over 65535 encoded bytes, which aborts the save of the
            // remaining dimensions.
            out.writeUTF(dimension);
            out.writeInt(tiles.size());
            for (var e : tiles.entrySet()) {
                out.writeLong(e.getKey());
                for (int pixel : e.getValue()) {
                    out.writeInt(pixel);
                }
            }
        }
    }

    /**
     * {@code <game dir>/wanderers/maps/<world>/}.
     */
    private static Path worldDir(String worldKey) {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("wanderers").resolve("maps").resolve(sanitize(worldKey));
    }

    private static String fileNameOf(String dimension) {
        return sanitize(dimension) + ".wmap";
    }


    /** Replaces every character but letters, digits, '.', '_' and '-' with '_', for use in file names. */
    private static String sanitize(String raw) {
        // The same sanitizing applies to world keys and dimension ids, for example
        // "minecraft:overworld" becomes "minecraft_overworld".
        return raw.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

}
