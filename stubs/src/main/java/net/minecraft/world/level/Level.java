// Stand-in for Minecraft's net.minecraft.world.level.Level, written from the mod's calls.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.jetbrains.annotations.Nullable;

/**
 * A dimension: blocks (chunks of states; flat stone below the ground level unless a generator fills them),
 * entities (ticked by tickEntities), time, weather, biomes by position, light from sky and emitting blocks.
 */
public abstract class Level extends AttachmentHolder implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    /** Flat worlds: stone below this height, air from it up. */
    public static final int FLAT_GROUND_Y = 64;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final ResourceKey<Level> dimension;
    protected final DimensionType dimensionType;
    protected final LevelData levelData;
    @Nullable protected final ChunkGenerator generator;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    /** Saved chunk data not yet applied (a chunk takes it when it is first made). */
    protected final Map<Long, net.minecraft.nbt.CompoundTag> savedChunks = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private DamageSources damageSources;

    /** A level with the overworld's shape and flat ground (the client's mirror uses this). */
    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, DimensionType.OVERWORLD, null, new LevelData(), isClientSide);
    }
    protected Level(ResourceKey<Level> dimension, DimensionType type, @Nullable ChunkGenerator generator, LevelData data, boolean isClientSide) {
        this.dimension = dimension; this.dimensionType = type; this.generator = generator; this.levelData = data; this.isClientSide = isClientSide;
    }

    // ---- identity ----
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public DimensionType dimensionType() { return dimensionType; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RegistryAccess registryAccess() { return RegistryAccess.ALL; }
    @Override public RandomSource getRandom() { return random; }
    @Override @Nullable public MinecraftServer getServer() { return null; }
    public LevelData getLevelData() { return levelData; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public GameRules getGameRules() { return levelData.gameRules; }
    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }
    @Override public int getHeight() { return dimensionType.height(); }
    @Override public int getMinBuildHeight() { return dimensionType.minY(); }
    @Nullable public ChunkGenerator getGenerator() { return generator; }

    // ---- time and weather ----
    public long getGameTime() { return levelData.gameTime; }
    /**
     * Minecraft's getDayTime returns the stored clock, and only the sun angle uses a dimension's
     * fixed time; here a fixed time replaces the day time itself, so getMoonPhase reads it too.
     */
    @Override public long getDayTime() { return dimensionType.fixedTime().orElse(levelData.dayTime); }
    /** The sun's place in the day cycle as a fraction: 0 at noon, 0.5 at midnight. */
    public float getTimeOfDay(float partialTick) {
        double d = ((getDayTime() % 24000L) + partialTick) / 24000.0 - 0.25;
        d -= Math.floor(d);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0f;
    }
    /** Light lost from the sky: 0 at noon, up to 11 at night, more in rain and thunder. */
    @Override public int getSkyDarken() {
        double c = Math.cos(getTimeOfDay(1.0f) * Math.PI * 2) * 2.0 + 0.5;
        c = 1.0 - Math.max(0, Math.min(1, c));
        c = 1.0 - (1.0 - c) * (1.0 - getRainLevel(1f) * 5f / 16f) * (1.0 - getThunderLevel(1f) * 5f / 16f);
        return (int) (c * 11.0);
    }
    public boolean isDay() { return dimensionType.fixedTime().isEmpty() && getSkyDarken() < 4; }
    public boolean isNight() { return dimensionType.fixedTime().isEmpty() && !isDay(); }
    /**
     * Rain here is all or nothing and partialTick is ignored, whereas Minecraft fades the rain and
     * thunder levels in and out over ticks.
     */
    public float getRainLevel(float partialTick) { return dimensionType.hasSkyLight() && levelData.raining ? 1f : 0f; }
    public float getThunderLevel(float partialTick) { return getRainLevel(partialTick) > 0 && levelData.thundering ? 1f : 0f; }
    public boolean isRaining() { return getRainLevel(1f) > 0.2f; }
    public boolean isThundering() { return dimensionType.hasSkyLight() && getThunderLevel(1f) > 0.9f; }
    public boolean isRainingAt(BlockPos pos) { return isRaining() && canSeeSky(pos) && getBiome(pos).value().hasPrecipitation() && !getBiome(pos).value().coldEnoughToSnow(pos); }
    /**
     * Minecraft's DifficultyInstance also grows with day time, the chunk's inhabited time and the
     * moon's brightness; this stub only scales the stored difficulty by 0.75.
     */
    @Override public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(levelData.difficulty * 0.75f); }

    // ---- chunks and blocks ----
    public boolean hasChunk(int cx, int cz) { return chunks.containsKey(ChunkPos.asLong(cx, cz)); }
    /**
     * Chunks are built on first request and kept for the level's life, never unloaded as in
     * Minecraft; without a generator each is stone below FLAT_GROUND_Y and air above.
     */
    @Override public LevelChunk getChunk(int cx, int cz) {
        long key = ChunkPos.asLong(cx, cz);
        LevelChunk c = chunks.get(key);
        if (c != null) return c;
        if (generator == null) {
            c = new LevelChunk(this, new ChunkPos(cx, cz), y -> y < FLAT_GROUND_Y ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
            chunks.put(key, c);
        } else {
            c = new LevelChunk(this, new ChunkPos(cx, cz), y -> Blocks.AIR.defaultBlockState());
            chunks.put(key, c);
            generator.generate(this, c);
        }
        if (!isClientSide) net.minecraft.world.level.levelgen.structure.StructureSet.placeStarts(this, c);
        c.setUnsaved(false);
        net.minecraft.nbt.CompoundTag saved = savedChunks.remove(key);
        if (saved != null) net.minecraft.world.level.chunk.storage.ChunkSerializer.read(saved, c);
        if (!isClientSide) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, c, saved == null));
        return c;
    }
    @Override public LevelChunk getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /**
     * Any position inside the build height counts as loaded, and hasChunkAt is always true,
     * because getChunk makes chunks on demand; Minecraft checks whether the chunk is actually
     * loaded.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos.getY()); }
    @Override public boolean hasChunkAt(BlockPos pos) { return true; }
    public Collection<LevelChunk> loadedChunks() { return chunks.values(); }
    /** Changed chunks (and saved ones not touched this run), as chunk tags. */
    protected List<net.minecraft.nbt.CompoundTag> chunksToSave() {
        List<net.minecraft.nbt.CompoundTag> out = new ArrayList<>(savedChunks.values());
        for (LevelChunk c : chunks.values()) if (c.isUnsaved()) out.add(net.minecraft.world.level.chunk.storage.ChunkSerializer.write(c));
        return out;
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunk(pos).getBlockState(pos);
    }
    /**
     * The flags are ignored, so no neighbour updates or client notifications run, where Minecraft
     * performs them according to these flags.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockState old = getChunk(pos).setBlockState(pos, state, false);
        return old != null && old != state;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    @Override public boolean removeBlock(BlockPos pos, boolean moving) {
        // Minecraft puts the fluid's own block in place (water for a waterlogged block) and
        // honours moving; here a block holding fluid is left unchanged and moving is ignored.
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : getBlockState(pos), Block.UPDATE_ALL);
    }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1; }
    @Override public boolean canSeeSky(BlockPos pos) {
        if (!dimensionType.hasSkyLight()) return false;
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }
    /** Sky light (15 where the sky is seen) less skyDarken, or the light of emitting blocks falling off by distance. */
    @Override public int getRawBrightness(BlockPos pos, int skyDarken) {
        int sky = canSeeSky(pos) ? 15 : 0;
        int block = 0;
        for (int cx = (pos.getX() >> 4) - 1; cx <= (pos.getX() >> 4) + 1; cx++) {
            for (int cz = (pos.getZ() >> 4) - 1; cz <= (pos.getZ() >> 4) + 1; cz++) {
                if (!hasChunk(cx, cz)) continue;
                for (BlockPos e : getChunk(cx, cz).emitters()) {
                    int l = getBlockState(e).getLightEmission() - e.distManhattan(pos);
                    if (l > block) block = l;
                }
            }
        }
        return Math.max(Math.max(0, sky - skyDarken), block);
    }
    @Override public Holder<Biome> getBiome(BlockPos pos) {
        if (generator != null) return generator.getBiomeSource().getBiome(pos.getX(), pos.getY(), pos.getZ());
        return Biomes.overworldAt(pos.getX(), pos.getZ());
    }
    /**
     * Only block collision shapes are tested; Minecraft's noCollision also tests colliding
     * entities and the world border.
     */
    @Override public boolean noCollision(@Nullable Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.minX), y0 = (int) Math.floor(box.minY) - 1, z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.floor(box.maxX), y1 = (int) Math.floor(box.maxY), z1 = (int) Math.floor(box.maxZ);
        var ctx = entity == null ? net.minecraft.world.phys.shapes.CollisionContext.empty() : net.minecraft.world.phys.shapes.CollisionContext.of(entity);
        for (BlockPos p : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1)) {
            BlockState s = getBlockState(p);
            if (s.isAir()) continue;
            VoxelShape shape = s.getCollisionShape(this, p, ctx);
            for (AABB b : shape.toAabbs()) if (b.move(p.getX(), p.getY(), p.getZ()).intersects(box)) return false;
        }
        return true;
    }

    // ---- entities ----
    /** Adds a new entity (fires EntityJoinLevelEvent; a cancelled event keeps it out). */
    public boolean addFreshEntity(Entity entity) { return addEntity(entity, false); }
    public boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity.isRemoved() && entity.getRemovalReason() != null && !entity.getRemovalReason().shouldSave() && !loadedFromDisk) return false;
        Entity same = entitiesByUuid.get(entity.getUUID());
        if (same != null && same != entity && same.isRemoved()) removeEntity(same);
        else if (same != null) return false;
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        track(entity);
        entity.onAddedToLevel();
        if (this instanceof net.minecraft.server.level.ServerLevel) entity.updateDynamicGameEventListener((l, lv) -> l.add(lv));
        return true;
    }
    private void track(Entity e) { entitiesById.put(e.getId(), e); entitiesByUuid.put(e.getUUID(), e); }
    /** Takes an entity out (it keeps its removal reason; fires EntityLeaveLevelEvent). */
    public void removeEntity(Entity entity) {
        entitiesById.remove(entity.getId());
        entitiesByUuid.remove(entity.getUUID());
        if (this instanceof net.minecraft.server.level.ServerLevel) entity.updateDynamicGameEventListener((l, lv) -> l.remove(lv));
        entity.onRemovedFromLevel();
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = entitiesById.get(id);
        if (e != null) { e.remove(reason); removeEntity(e); }
    }
    @Nullable public Entity getEntity(int id) { return live(entitiesById.get(id)); }
    @Nullable public Entity getEntity(UUID uuid) { return live(entitiesByUuid.get(uuid)); }
    @Nullable private static Entity live(@Nullable Entity e) { return e == null || e.isRemoved() ? null : e; }
    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entitiesById.values()); }
    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }
    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            T t = test.tryCast(e);
            if (t != null && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }
    /** Every entity in the level that passes the type test and the filter. */
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            T t = test.tryCast(e);
            if (t != null && !e.isRemoved() && filter.test(t)) out.add(t);
        }
        return out;
    }
    @Override public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(cls), box, filter);
    }
    @Override public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entitiesById.values()) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }
    @Nullable public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }
    @Nullable public Player getNearestPlayer(Entity from, double maxDist) { return getNearestPlayer(from.getX(), from.getY(), from.getZ(), maxDist, false); }
    /** Nearest non-spectator within maxDist (negative: any distance); excludeCreative also skips creative players. */
    @Nullable public Player getNearestPlayer(double x, double y, double z, double maxDist, boolean excludeCreative) {
        return getNearestPlayer(x, y, z, maxDist, e -> e instanceof Player p && !p.isSpectator() && !(excludeCreative && p.isCreative()));
    }
    @Nullable public Player getNearestPlayer(double x, double y, double z, double maxDist, @Nullable Predicate<Entity> filter) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDist < 0 || d < maxDist * maxDist) && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }

    /** One tick of every entity in the level when the tick starts (newcomers wait a tick); removed ones are taken out afterwards. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (e.isRemoved() || e.isPassenger()) continue;
            e.setOldPosAndRot();
            e.tickCount++;
            if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
            tickPassengers(e);
        }
        for (Entity e : new ArrayList<>(entitiesById.values())) if (e.isRemoved()) removeEntity(e);
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity p : vehicle.getPassengers()) {
            if (p.isRemoved() || p.getVehicle() != vehicle) continue;
            p.setOldPosAndRot();
            p.tickCount++;
            p.rideTick();
            tickPassengers(p);
        }
    }

    /** Entity status bytes: the client's copy handles them (the console mirror forwards them). */
    public void broadcastEntityEvent(Entity entity, byte event) {
        // Minecraft's server level sends the event to watching clients; in this stub only a client
        // level acts, calling handleEntityEvent at once.
        if (isClientSide) entity.handleEntityEvent(event);
    }
    public void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, net.minecraft.world.phys.Vec3.atCenterOf(pos), GameEvent.Context.of(entity));
    }
    public void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, net.minecraft.world.phys.Vec3 pos) { gameEvent(event, pos, GameEvent.Context.of(entity)); }
    /** Server levels hand the event to each listener in range (see ServerLevel). */
    public void gameEvent(Holder<GameEvent> event, net.minecraft.world.phys.Vec3 pos, GameEvent.Context ctx) {}

    // ---- sounds and particles: recorded and printed, one line each ----
    public final List<String> soundLog = new ArrayList<>(), particleLog = new ArrayList<>();

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
    /**
     * Nothing is played, only logged and printed, and except is ignored, whereas Minecraft sends
     * the sound to nearby players other than except.
     */
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        record(soundLog, "[sound] " + sound.getLocation() + " at " + fmt(x) + " " + fmt(y) + " " + fmt(z) + " (" + source.getName() + ", " + volume + ", " + pitch + ")");
    }
    public void playSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        if (isClientSide) playSound(null, x, y, z, sound, source, volume, pitch);
    }
    /**
     * Minecraft shows particles only on the client, and a server level ignores addParticle; here
     * either side logs it, and the velocity is dropped.
     */
    public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {
        record(particleLog, "[particle] " + particleName(p) + " at " + fmt(x) + " " + fmt(y) + " " + fmt(z));
    }

    protected void record(List<String> log, String line) {
        String l = (isClientSide ? "[client] " : "") + line;
        log.add(l);
        if (log.size() > 2000) log.subList(0, 1000).clear();
        System.out.println(l);
    }
    protected static String fmt(double v) { return String.format(Locale.ROOT, "%.1f", v); }
    protected static String particleName(ParticleOptions p) {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getKey(p.getType());
        return id != null ? id.toString() : String.valueOf(p.getType());
    }
}
