// Stand-in for Minecraft's net.minecraft.server.MinecraftServer, written from the mod's calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The integrated server: its levels by dimension key, the player list, a tick counter and a task queue
 * that runs on the server thread (the thread that calls tickServer).
 */
public class MinecraftServer {
    private final Path runDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ReloadableServerRegistries.Holder reloadable = new ReloadableServerRegistries.Holder();
    private final WorldData worldData;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(Path runDir) {
        this.runDir = runDir;
        this.worldData = new WorldData(runDir.getFileName() == null ? "world" : runDir.getFileName().toString());
        net.neoforged.neoforge.network.PayloadLoopback.setRegistryAccess(this::registryAccess);
    }

    public Path getRunDir() { return runDir; }

    // ---- levels ----
    /** Makes a level for a dimension (flat ground when generator is null) and adds it. */
    public ServerLevel createLevel(ResourceKey<Level> key, DimensionType type, @Nullable ChunkGenerator generator) {
        if (generator == null && key != Level.OVERWORLD) generator = flatFromData(key);
        // Other dimensions share the overworld's clocks, weather, spawn and rules.
        LevelData data = key != Level.OVERWORLD && overworld() != null ? overworld().getLevelData() : new LevelData();
        ServerLevel level = new ServerLevel(this, key, type, generator, data);
        levels.put(key, level);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }
    /** A data dimension declared with a "minecraft:flat" generator: its layers, read from data/{ns}/dimension/{path}.json. */
    @Nullable private static ChunkGenerator flatFromData(ResourceKey<Level> key) {
        var id = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(key.location().getNamespace(), "dimension/" + key.location().getPath() + ".json");
        return net.neoforged.fml.DataPacks.serverData().getResource(id).map(res -> {
            try (var r = res.openAsReader()) {
                var gen = com.google.gson.JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("generator");
                if (gen == null || !"minecraft:flat".equals(gen.get("type").getAsString())) return null;
                return (ChunkGenerator) FlatLevelSource.CODEC.codec().parse(com.mojang.serialization.JsonOps.INSTANCE, (com.google.gson.JsonElement) gen).result().orElse(null);
            } catch (Exception e) {
                System.err.println("[world] could not read " + id + ": " + e);
                return null;
            }
        }).orElse(null);
    }
    @Nullable public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    // ---- players and state ----
    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public int getTickCount() { return tickCount; }
    public boolean isDedicatedServer() { return false; }
    public boolean isSingleplayer() { return true; }
    public boolean isPublished() { return false; }
    public boolean isPvpAllowed() { return true; }
    public boolean isHardcore() { return overworld() != null && overworld().getLevelData().isHardcore(); }
    public boolean isRunning() { return running; }
    public RegistryAccess registryAccess() { return RegistryAccess.ALL; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadable; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public WorldData getWorldData() { return worldData; }
    public GameProfileCache getProfileCache() { return profileCache; }
    /** The server's command dispatcher (RegisterCommandsEvent fills it). */
    public Commands getCommands() { return commands; }
    /** The console as a command source: at the world spawn, full permissions. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel o = overworld();
        return new CommandSourceStack(null, o == null ? net.minecraft.world.phys.Vec3.ZERO : net.minecraft.world.phys.Vec3.atBottomCenterOf(o.getSharedSpawnPos()), o, 4, "Server");
    }

    // ---- the server thread and its task queue ----
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    /** Runs now on the server thread, or queues for the next tick from elsewhere. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run(); else tasks.add(task);
    }
    public void tell(TickTask task) { tasks.add(task); }
    public void runAllTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** One server tick: queued tasks, ServerTickEvent.Pre, every level's tick, ServerTickEvent.Post. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        tickCount++;
        runAllTasks();
        net.neoforged.neoforge.network.PayloadLoopback.drainServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick(() -> true);
        playerList.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        runAllTasks();
    }

    /** Writes the players and every level (clocks, changed chunks, entities, saved data) to the run folder. */
    public void saveEverything() {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) level.save();
        System.out.println("[world] saved to " + runDir);
    }
    /** Quitting: ServerStoppingEvent, players leave, everything is saved, levels unload, ServerStoppedEvent. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        runAllTasks();
        saveEverything();
        for (var p : List.copyOf(playerList.getPlayers())) playerList.remove(p);
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
    /** Reads back what saveEverything wrote, for every level made so far (before players join). */
    public void loadEverything() {
        for (ServerLevel level : levels.values()) level.load();
    }
}
