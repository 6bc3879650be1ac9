// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel, written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import org.jetbrains.annotations.Nullable;

/** A level on the server: ticks time, weather and entities; holds saved data; sends particles. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    /** Listeners for entity status bytes sent to clients (the client mirror hooks in here). */
    public static final List<BiConsumer<Entity, Byte>> ENTITY_EVENT_LISTENERS = new ArrayList<>();

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager(this);
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, @Nullable ChunkGenerator generator, LevelData data) {
        super(dimension, type, generator, data, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(levelDir(server.getRunDir(), dimension).resolve("data"));
    }

    /** The level's folder: the run folder for the overworld, dimensions/{ns}/{path} for the others. */
    public static Path levelDir(Path run, ResourceKey<Level> dim) {
        if (dim == OVERWORLD) return run;
        // The Nether and the End also land under dimensions/minecraft here; Minecraft keeps those
        // two in DIM-1 and DIM1 and uses dimensions/{ns}/{path} only for other dimensions.
        return run.resolve("dimensions").resolve(dim.location().getNamespace()).resolve(dim.location().getPath());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureManager structureManager() { return structureManager; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public BlockPos getSharedSpawnPos() { return levelData.spawnPos; }
    /**
     * Always true here; Minecraft asks its entity manager whether that chunk's entities are
     * loaded.
     */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    /** The nearest start of a structure in the tag within radius chunks (see StructureSet.findNearest). */
    @Nullable public BlockPos findNearestMapStructure(TagKey<Structure> tag, BlockPos from, int radius, boolean skipKnown) {
        // skipKnown is ignored here; Minecraft passes it on to the generator's search.
        var hit = net.minecraft.world.level.levelgen.structure.StructureSet.findNearest(this, h -> h.is(tag), from, radius);
        return hit == null ? null : hit.getFirst();
    }
    /** No village structures or meeting points exist in the stand-in's flat world. */
    public boolean isVillage(BlockPos pos) { return false; }

    // ---- scheduled block ticks ----
    private record ScheduledTick(BlockPos pos, Block block, long due) {}
    private final List<ScheduledTick> blockTicks = new ArrayList<>();

    /** The block at pos gets its tick() after delay ticks, if it is still that block. */
    public void scheduleTick(BlockPos pos, Block block, int delay) { blockTicks.add(new ScheduledTick(pos.immutable(), block, getGameTime() + delay)); }
    private void runBlockTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        blockTicks.removeIf(t -> t.due() <= getGameTime() && due.add(t));
        for (ScheduledTick t : due) {
            BlockState s = getBlockState(t.pos());
            if (s.is(t.block())) t.block().tickScheduled(s, this, t.pos(), random);
        }
    }

    // ---- time and weather ----
    public void setDayTime(long time) { levelData.dayTime = time; }
    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        levelData.clearWeatherTime = clearTime;
        levelData.rainTime = rainTime;
        levelData.thunderTime = rainTime;
        levelData.raining = raining;
        levelData.thundering = thundering;
    }

    /** One tick: LevelTickEvent.Pre, clocks, weather countdown, every entity, LevelTickEvent.Post. */
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        if (dimension == OVERWORLD || server.overworld() == null) {
            // Only the overworld advances the shared clocks and weather (other dimensions read them).
            levelData.gameTime++;
            if (getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DAYLIGHT)) levelData.dayTime++;
            tickWeather();
        }
        loadChunksAroundPlayers();
        runBlockTicks();
        tickEntities();
        updateTracking();
        // Needs every player asleep, where Minecraft needs only the share set by the
        // playersSleepingPercentage rule.
        if (!players().isEmpty() && players().stream().allMatch(p -> p.isSleeping() && p.isSleepingLongEnough())) skipNight();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }
    /** Everyone slept: morning comes, the weather clears, sleepers wake and their beds are freed. */
    private void skipNight() {
        long t = levelData.dayTime + 24000L;
        levelData.dayTime = t - t % 24000L;
        // Clears rain whatever the weather-cycle rule says and keeps thunderTime; Minecraft clears
        // only with that rule on and zeroes the thunder timer too.
        if (levelData.raining) { levelData.raining = false; levelData.thundering = false; levelData.rainTime = 0; }
        for (ServerPlayer p : players()) {
            p.getSleepingPos().ifPresent(bed -> {
                BlockState s = getBlockState(bed);
                if (s.hasProperty(net.minecraft.world.level.block.BedBlock.OCCUPIED)) setBlock(bed, s.setValue(net.minecraft.world.level.block.BedBlock.OCCUPIED, false), Block.UPDATE_ALL);
            });
            p.stopSleepInBed(false, true);
        }
    }
    /** The players each entity is seen by: those in this level within its type's tracking range (at most 10 chunks, the view distance). */
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();

    /** Pairs each entity with the players that come into its tracking range, and unpairs them as they leave it or it goes. */
    private void updateTracking() {
        for (Entity e : getAllEntities()) seenBy.putIfAbsent(e, new HashSet<>());
        for (var it = seenBy.entrySet().iterator(); it.hasNext(); ) {
            var pair = it.next();
            Entity e = pair.getKey();
            boolean gone = e.isRemoved() || e.level() != this;
            double range = Math.min(e.getType().clientTrackingRange(), 10) * 16.0;
            for (ServerPlayer p : players()) if (!gone && p != e && p.distanceToSqr(e) <= range * range && pair.getValue().add(p)) e.startSeenByPlayer(p);
            for (ServerPlayer p : List.copyOf(pair.getValue()))
                if ((gone || p.level() != this || p.distanceToSqr(e) > range * range) && pair.getValue().remove(p)) e.stopSeenByPlayer(p);
            if (gone) it.remove();
        }
    }

    /** Chunks within this many chunks of a player are kept loaded (made and generated if new). */
    public static final int PLAYER_CHUNK_RADIUS = 3;

    private void loadChunksAroundPlayers() {
        for (ServerPlayer p : players()) {
            int cx = p.getBlockX() >> 4, cz = p.getBlockZ() >> 4;
            for (int dx = -PLAYER_CHUNK_RADIUS; dx <= PLAYER_CHUNK_RADIUS; dx++)
                for (int dz = -PLAYER_CHUNK_RADIUS; dz <= PLAYER_CHUNK_RADIUS; dz++) if (!hasChunk(cx + dx, cz + dz)) getChunk(cx + dx, cz + dz);
        }
    }
    private void tickWeather() {
        // Only counts down and flips rain; Minecraft also runs thunder on its own timer, draws new
        // random durations when one ends, and stops all of this when the weather-cycle rule is
        // off.
        if (levelData.clearWeatherTime > 0) {
            if (--levelData.clearWeatherTime == 0) { levelData.raining = false; levelData.thundering = false; }
        } else if (levelData.rainTime > 0 && --levelData.rainTime == 0) {
            levelData.raining = !levelData.raining;
            levelData.thundering = false;
        }
    }

    // ---- entities ----
    @Override @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() { return (List<ServerPlayer>) (List<?>) super.players(); }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (filter.test(p)) out.add(p);
        return out;
    }
    @Override @Nullable public ServerPlayer getPlayerByUUID(UUID uuid) { return (ServerPlayer) super.getPlayerByUUID(uuid); }
    @Override public void broadcastEntityEvent(Entity entity, byte event) {
        for (BiConsumer<Entity, Byte> l : ENTITY_EVENT_LISTENERS) l.accept(entity, event);
    }
    /** True when no entity stands in the state's collision shape at pos. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext ctx) {
        for (AABB b : state.getCollisionShape(this, pos, ctx).toAabbs()) {
            AABB w = b.move(pos.getX(), pos.getY(), pos.getZ());
            // Any entity that is not dead blocks here, items included; Minecraft counts only
            // entities that block building, so items and experience orbs don't.
            for (Entity e : getEntities((Entity) null, w)) if (e != ctx.getEntity() && e.isAlive()) return false;
        }
        return true;
    }

    // ---- game events ----
    private final List<GameEventListener> gameEventListeners = new ArrayList<>();

    public void addGameEventListener(GameEventListener l) { if (!gameEventListeners.contains(l)) gameEventListeners.add(l); }
    public void removeGameEventListener(GameEventListener l) { gameEventListeners.remove(l); }
    /** Each listener whose source is within its radius of pos hears the event (nearest first) until one consumes it. */
    @Override public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context ctx) {
        List<Map.Entry<GameEventListener, Double>> near = new ArrayList<>();
        for (GameEventListener l : new ArrayList<>(gameEventListeners)) {
            l.getListenerSource().getPosition(this).ifPresent(at -> {
                double d = at.distanceToSqr(pos);
                if (d <= (double) l.getListenerRadius() * l.getListenerRadius()) near.add(Map.entry(l, d));
            });
        }
        near.sort(Map.Entry.comparingByValue());
        for (var e : near) if (e.getKey().handleGameEvent(this, event, ctx, pos)) break;
    }

    // ---- particles: printed one line per call ----
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        record(particleLog, "[particle] " + particleName(type) + " x" + count + " at " + fmt(x) + " " + fmt(y) + " " + fmt(z));
        // Counts every player in the level; Minecraft counts only those near enough to be sent the
        // packet.
        return players().size();
    }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        record(particleLog, "[particle] " + particleName(type) + " x" + count + " at " + fmt(x) + " " + fmt(y) + " " + fmt(z));
        // Always true; Minecraft's returns false when the player is beyond 32 blocks, or 512 with
        // longDistance.
        return true;
    }

    // ---- biomes ----
    /** The nearest position (on a grid of the given steps, within radius) whose biome passes the test. */
    @Nullable public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> test, BlockPos from, int radius, int hStep, int vStep) {
        hStep = Math.max(1, hStep); vStep = Math.max(1, vStep);
        for (int r = 0; r <= radius; r += hStep) {
            for (int dx = -r; dx <= r; dx += hStep) {
                boolean edge = Math.abs(dx) == r;
                for (int dz = -r; dz <= r; dz += edge || r == 0 ? hStep : 2 * r) {
                    for (int y = getMinBuildHeight(); y < getMaxBuildHeight(); y += vStep) {
                        BlockPos p = new BlockPos(from.getX() + dx, y, from.getZ() + dz);
                        Holder<Biome> b = getBiome(p);
                        if (test.test(b)) return Pair.of(p, b);
                    }
                }
            }
        }
        return null;
    }

    /** Saves level.snbt (clocks, weather, spawn, rules), chunks.snbt (changed chunks), entities.snbt and the SavedData files. */
    public void save() {
        Path dir = levelDir(server.getRunDir(), dimension);
        CompoundTag level = levelData.save();
        if (hasAttachments()) level.put("Attachments", serializeAttachments());
        ListTag chunks = new ListTag();
        chunks.addAll(chunksToSave());
        CompoundTag chunkFile = new CompoundTag();
        chunkFile.put("Chunks", chunks);
        ListTag entities = new ListTag();
        for (Entity e : getAllEntities()) {
            if (e instanceof Player || e.isPassenger()) continue;
            CompoundTag t = new CompoundTag();
            if (e.save(t)) entities.add(t);
        }
        CompoundTag entityFile = new CompoundTag();
        entityFile.put("Entities", entities);
        write(dir.resolve("level.snbt"), level);
        write(dir.resolve("chunks.snbt"), chunkFile);
        write(dir.resolve("entities.snbt"), entityFile);
        dataStorage.save();
    }
    /** Reads what save() wrote (call once the registries are filled); entities join with loadedFromDisk = true. */
    public void load() {
        Path dir = levelDir(server.getRunDir(), dimension);
        CompoundTag level = read(dir.resolve("level.snbt"));
        if (level != null) {
            levelData.load(level);
            if (level.contains("Attachments")) deserializeAttachments(level.getCompound("Attachments"));
        }
        CompoundTag chunkFile = read(dir.resolve("chunks.snbt"));
        if (chunkFile != null) {
            ListTag list = chunkFile.getList("Chunks", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag c = list.getCompound(i);
                savedChunks.put(net.minecraft.world.level.ChunkPos.asLong(c.getInt("X"), c.getInt("Z")), c);
            }
        }
        CompoundTag entityFile = read(dir.resolve("entities.snbt"));
        if (entityFile != null) {
            ListTag list = entityFile.getList("Entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                net.minecraft.world.entity.EntityType.loadEntityRecursive(list.getCompound(i), this, x -> addEntity(x, true) ? x : null);
            }
        }
    }

    static void write(Path file, CompoundTag tag) {
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, tag.toString());
        } catch (java.io.IOException e) {
            System.err.println("[world] could not write " + file + ": " + e);
        }
    }
    @Nullable static CompoundTag read(Path file) {
        if (!java.nio.file.Files.isRegularFile(file)) return null;
        try {
            return net.minecraft.nbt.TagParser.parseTag(java.nio.file.Files.readString(file));
        } catch (Exception e) {
            System.err.println("[world] could not read " + file + ": " + e);
            return null;
        }
    }

    @Override public String toString() { return "ServerLevel[" + dimension.location() + "]"; }
}
