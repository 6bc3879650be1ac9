// Stand-in for the game's console start (HOST.md), written from the mod's calls.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.DataPacks;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PayloadLoopback;

/**
 * The console start (HOST.md "The start"): boots the loader, an integrated server (overworld plus every
 * dimension the mod's data declares), one operator player and the client mirroring it, then runs one
 * line at a time: `/command`, `tick [n]`, player actions, looking verbs, and the client's verbs (Main.clientVerb).
 * Everything the player sees is printed by the game's own classes as it happens; this class prints
 * what each verb did, and any exception (with its stack trace) without stopping.
 *
 * In-process use (tests): {@code Console c = Console.boot(dir); c.run("tick 5"); c.quit();}.
 * Once per JVM: the loader (mod construction, registries, setup events), the client (Minecraft.getInstance(),
 * its setup, creative tabs, client commands) and the data pack registries are made by the first boot, since
 * they are global in the game too. Every boot makes a NEW server and player in its run folder and joins the
 * one client to it; booting while another console runs saves and stops that one first (boot of the same
 * running folder returns it). Mod state kept in statics carries over between boots, as in one game session
 * that leaves a world and opens another.
 *
 * Between two lines the connection is flushed (payloads both ways, queued tasks) without advancing game time,
 * as packets flow between ticks in the game; time moves only with `tick`. An entity click reaches the server
 * whatever the client's listeners did (the mod's server listeners cancel on both sides and act on the server);
 * a block or item click that a client listener cancels is not sent on (the mod's client-only pickers rely on it).
 */
public final class Console {
    static {
        // Log lines go to standard output with the rest, so a piped run reads in order.
        setDefault("org.slf4j.simpleLogger.logFile", "System.out");
        setDefault("org.slf4j.simpleLogger.showThreadName", "false");
        setDefault("org.slf4j.simpleLogger.showShortLogName", "true");
        // The event bus logs through log4j-api, which has no backend here: its simple logger, also to standard output.
        setDefault("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        setDefault("org.apache.logging.log4j.simplelog.logFile", "system.out");
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }

    public static final String PLAYER_NAME = "Dev";
    public static final UUID PLAYER_ID = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
    /** `use` holds an item with a longer use duration than this only when told how long (`use <ticks>`). */
    private static final int AUTO_HOLD_MAX = 100;

    private static Console current;
    private static boolean gameLoaded;
    private static ResourceManager serverData;

    private final Path runDir;
    private final IntegratedServer server;
    private final Minecraft mc;
    private final int eventListenersBefore;
    private boolean running = true;
    private final Set<String> seenErrors = new HashSet<>();

    // ---- boot ----

    private Console(Path runDir, IntegratedServer server, Minecraft mc, int eventListenersBefore) {
        this.runDir = runDir;
        this.server = server;
        this.mc = mc;
        this.eventListenersBefore = eventListenersBefore;
    }

    /** Boots the game with its world in runDir (made if missing, loaded if saved before). See the class comment for reuse. */
    public static synchronized Console boot(Path runDir) {
        Path dir = runDir.toAbsolutePath().normalize();
        if (current != null && current.running) {
            if (current.runDir.equals(dir)) return current;
            current.quit();
        }
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot make the run folder " + dir, e);
        }
        // The loader's folders (FMLPaths: game dir, config) follow the run folder.
        System.setProperty("wanderers.run", dir.toString());
        long start = System.currentTimeMillis();
        boolean first = !gameLoaded;
        Minecraft mc;
        if (first) {
            System.out.println("[boot] loader: construct, registries, attributes, spawn placements, payloads, common setup");
            mc = new Minecraft(dir.toFile());
            ModLoader.startCommon();
        } else {
            mc = Minecraft.getInstance();
        }
        IntegratedServer server = new IntegratedServer(dir);
        if (first) {
            serverData = DataPacks.serverData();
            DataPacks.load(server, serverData);
            System.out.println("[boot] client: resources, client setup and registration events");
            mc.loadResourcePacks(ModLoader.resourceRoots());
            mc.registerClient();
            var tabs = ModLoader.buildCreativeTabs(BuiltInRegistries.CREATIVE_MODE_TAB.registryKeySet());
            int stacks = tabs.values().stream().mapToInt(List::size).sum();
            System.out.println("[boot] creative tabs: " + tabs.size() + " tabs, " + stacks + " stacks added by the mod");
            mc.registerClientCommands();
            gameLoaded = true;
        } else {
            server.reloadableRegistries().loadLootTables(serverData);
        }
        // Server start: vanilla commands, the mod's commands, then the levels and what was saved.
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        VanillaCommands.register(dispatcher);
        ModLoader.registerCommands(dispatcher);
        server.createLevel(Level.OVERWORLD, DimensionType.OVERWORLD, null);
        Registry<LevelStem> stems = Registry.of(Registries.LEVEL_STEM);
        for (ResourceKey<LevelStem> k : stems.registryKeySet()) {
            if (k.location().equals(Level.OVERWORLD.location())) continue;
            LevelStem stem = stems.get(k);
            server.createLevel(ResourceKey.create(Registries.DIMENSION, k.location()), stem.type().value(), stem.generator());
        }
        server.loadEverything();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(PLAYER_ID, PLAYER_NAME));
        // The client is connected before the login event, so payloads sent at login reach it (handled on its first tick).
        PayloadLoopback.setServerPlayer(() -> server.getPlayerList().getPlayer(PLAYER_ID));
        server.getPlayerList().placeNewPlayer(player);
        int listenersBefore = ServerLevel.ENTITY_EVENT_LISTENERS.size();
        mc.startLocal(server, player);
        Console console = new Console(dir, server, mc, listenersBefore);
        current = console;
        console.flush();
        List<String> dims = new ArrayList<>();
        for (ServerLevel l : server.getAllLevels()) dims.add(l.dimension().location().toString());
        System.out.println("[boot] server: " + dims.size() + " levels " + dims);
        System.out.println("[boot] ready in " + (System.currentTimeMillis() - start) + " ms: " + console.describePlayer());
        return console;
    }

    public static Console current() { return current; }

    public IntegratedServer server() { return server; }

    public Minecraft minecraft() { return mc; }

    /** The player on the server (the same object stays after respawns and dimension changes in the stand-in). */
    public ServerPlayer player() {
        ServerPlayer p = server.getPlayerList().getPlayer(PLAYER_ID);
        if (p == null) throw new Bad("the player is not on the server");
        return p;
    }

    public LocalPlayer localPlayer() { return mc.player; }

    public ClientLevel clientLevel() { return mc.level; }

    public Path runDir() { return runDir; }

    public boolean isRunning() { return running; }

    /** Saves the world (players, levels, saved data), stops the server and leaves the client's world. */
    public synchronized void quit() {
        if (!running) return;
        running = false;
        try {
            safely("delivering payloads", this::flush); // what is on its way still arrives
            safely("leaving the world", () -> { if (mc.player != null) mc.leaveWorld(); });
            safely("delivering payloads", PayloadLoopback::drainServer); // sent while leaving, reaches the running server
            PayloadLoopback.setServerPlayer(() -> null); // disconnected: the server's payloads to the player are dropped
            try {
                server.stopServer();
            } catch (Throwable t) {
                System.out.println("[console] stopping the server failed: " + t + "; saving anyway");
                t.printStackTrace(System.out);
                server.saveEverything();
            }
        } finally {
            mc.setSingleplayerServer(null);
            mc.setConnection(null);
            PayloadLoopback.setServerPlayer(() -> null);
            try { // empty the queues, so nothing reaches the next boot's world
                PayloadLoopback.drainServer();
                PayloadLoopback.drainClient();
            } catch (RuntimeException e) {
                System.out.println("[console] a payload after leaving failed: " + e);
            }
            // startLocal hooked the client's copy into entity events of this server; unhook it.
            List<?> l = ServerLevel.ENTITY_EVENT_LISTENERS;
            if (l.size() > eventListenersBefore) l.subList(eventListenersBefore, l.size()).clear();
            if (current == this) current = null;
        }
        System.out.println("[console] world saved in " + runDir + "; stopped");
    }

    private static void safely(String what, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            System.out.println("[console] " + what + " failed: " + t);
            t.printStackTrace(System.out);
        }
    }

    // ---- the console ----

    public static void main(String[] args) throws IOException {
        System.setErr(System.out); // one stream, so a piped run reads in order and nothing is lost
        Path dir = Path.of(args.length > 0 ? args[0] : System.getProperty("wanderers.run", "run"));
        System.out.println("=== Wanderers on the stand-in game: console start (world in " + dir + ") ===");
        System.out.println("type `help` for the verbs; `quit` saves and leaves");
        Console console;
        try {
            console = boot(dir);
        } catch (Throwable t) {
            System.out.println("[boot] failed: " + t);
            t.printStackTrace(System.out);
            System.out.flush();
            System.exit(1);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (console.isRunning() && (line = in.readLine()) != null) console.run(line);
        if (console.isRunning()) {
            System.out.println("> quit (end of input)");
            console.quit();
        }
        System.out.println("[console] bye");
        System.out.flush();
        System.exit(0);
    }

    /** Runs one console line. Errors are printed as one line (bad input) or with the stack trace (the game's or the mod's). */
    public void run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        System.out.println("> " + line);
        if (!running) {
            System.out.println("[console] the console has quit");
            return;
        }
        try {
            dispatch(line);
        } catch (Bad e) {
            System.out.println("[console] " + e.getMessage());
        } catch (Throwable t) {
            System.out.println("[console] " + line + " failed: " + t);
            t.printStackTrace(System.out);
        }
        if (running) {
            try {
                flush();
                noteDeath();
            } catch (Throwable t) {
                System.out.println("[console] handling payloads failed: " + t);
                t.printStackTrace(System.out);
            }
        }
    }

    /** Runs the line as run() does and returns what it printed (still printed too), for tests to read. */
    public String capture(String line) {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream copy = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            @Override public void write(int b) { out.write(b); copy.write(b); }
            @Override public void write(byte[] b, int off, int len) { out.write(b, off, len); copy.write(b, off, len); }
            @Override public void flush() { out.flush(); }
        }, true, StandardCharsets.UTF_8));
        try {
            run(line);
        } finally {
            System.out.flush();
            System.setOut(out);
        }
        return copy.toString(StandardCharsets.UTF_8);
    }

    private void dispatch(String line) {
        String[] w = line.split("\\s+");
        String verb = w[0];
        String[] a = Arrays.copyOfRange(w, 1, w.length);
        switch (verb) {
            case "quit", "exit" -> quit();
            case "help" -> help();
            case "tick" -> tick(a.length > 0 ? posInt(a[0], "tick count") : 1);
            case "hand" -> hand(a);
            case "use" -> use(a.length > 0 ? posInt(a[0], "hold ticks") : -1);
            case "release" -> release();
            case "useon" -> useOn(blockPos(a, 0, "useon <x> <y> <z>"));
            case "interact" -> interact(entity(rest(a, "interact <entity>")));
            case "attack" -> attack(entity(rest(a, "attack <entity>")));
            case "sleep" -> sleep(blockPos(a, 0, "sleep <x> <y> <z>"));
            case "sneak" -> sneak(a);
            case "tp" -> tp(a);
            case "look" -> look(a);
            case "entities" -> entities();
            case "nbt" -> nbt(entity(rest(a, "nbt <entity>")));
            case "status" -> System.out.println("[status] " + describePlayer());
            case "frame" -> frame();
            case "respawn" -> respawn();
            default -> {
                if (verb.equals("clickat") && (a.length != 2 || Double.isNaN(number(a[0]) + number(a[1]))))
                    throw new Bad("usage: clickat <x> <y>");
                if (!Main.clientVerb(mc, line)) throw new Bad("unknown verb `" + verb + "` (type `help`)");
            }
        }
    }

    /** Draws one frame and prints what it drew, per render type. */
    private void frame() {
        net.minecraft.client.renderer.RenderType.endRecordedFrame();
        mc.renderFrame();
        var drawn = net.minecraft.client.renderer.RenderType.endRecordedFrame();
        System.out.println("[frame] " + drawn.size() + " render types");
        drawn.forEach((type, vertices) -> System.out.println("  " + type + ": " + vertices + " vertices"));
        var cam = mc.gameRenderer.getMainCamera(); // where the frame was seen from (camera paths move it)
        System.out.printf("[frame] camera at %.1f %.1f %.1f, yaw %.1f pitch %.1f%s%n", cam.getPosition().x, cam.getPosition().y,
                cam.getPosition().z, cam.getYRot(), cam.getXRot(), cam.isDetached() ? ", detached" : "");
    }

    private static void help() {
        System.out.println("""
                [help] verbs:
                  /<command>                 client commands first, then the server's (as the player)
                  tick [n]                   n server ticks, each with a client tick and a recorded frame
                  hand <item> [count]        put the item in the main hand (e.g. wanderers:astrolabe, bread)
                  use [ticks]                use the held item; items with a use time are held (for <ticks>), then released
                  release                    let go of an item being used
                  useon <x> <y> <z>          right-click the block (~ for relative)
                  interact <entity>          right-click an entity (numeric id, or type/name: nearest match)
                  attack <entity>            hit an entity
                  sleep <x> <y> <z>          use a bed there (one is placed when the spot is air)
                  sneak on|off, look <yaw> <pitch>, tp <x> <y> <z> [dimension]
                  entities, nbt <entity>, status, respawn (after death)
                  key <mapping>, screen [all], hud, click <text>, clickat <x> <y>, scroll <n> [x y], type <text>, esc, clipboard <text>
                  frame                      draw one frame and print the vertices it drew per render type
                  quit                       save and leave""");
    }

    // ---- time ----

    /** n server ticks, each followed by a client tick and one recorded frame (the server waits while a pause screen is open). */
    public void tick(int n) {
        pauseNoted = false;
        ServerPlayer before = server.getPlayerList().getPlayer(PLAYER_ID);
        String healthBefore = before == null ? "-" : health(before);
        for (int i = 0; i < n && running; i++) step();
        ServerPlayer after = server.getPlayerList().getPlayer(PLAYER_ID);
        String healthAfter = after == null ? "-" : health(after);
        System.out.println("[tick] " + n + " done: game time " + server.overworld().getGameTime() + ", day time " + server.overworld().getDayTime()
                + (healthAfter.equals(healthBefore) ? "" : "; " + PLAYER_NAME + "'s health " + healthBefore + " -> " + healthAfter));
    }

    private boolean deathNoted, pauseNoted;

    /** One server tick, then a client tick and a frame; while a pause screen is open only the client ticks. */
    private void step() {
        noteDeath();
        try {
            if (mc.isPaused()) {
                if (!pauseNoted) System.out.println("[tick] paused by the open screen: the server waits, the client ticks");
                pauseNoted = true;
                mc.tick();
                mc.renderFrame();
            } else {
                server.tickServer();
                mc.tickAfterServer();
            }
        } catch (Throwable t) {
            reportTickError(t);
        }
    }

    /** Says once when the player has died (the game would show its death screen). */
    private void noteDeath() {
        ServerPlayer p = server.getPlayerList().getPlayer(PLAYER_ID);
        boolean dead = p != null && p.isDeadOrDying();
        if (dead && !deathNoted) System.out.println("[console] " + PLAYER_NAME + " died (`respawn` comes back)");
        deathNoted = dead;
    }

    /** A crash inside a tick is printed in full the first time, as one line when it repeats. */
    private void reportTickError(Throwable t) {
        StackTraceElement[] st = t.getStackTrace();
        String key = t.getClass().getName() + ":" + t.getMessage() + "@" + (st.length > 0 ? st[0] : "");
        if (seenErrors.add(key)) {
            System.out.println("[tick] crashed in tick: " + t);
            t.printStackTrace(System.out);
        } else {
            System.out.println("[tick] crashed again: " + t);
        }
    }

    /** Delivers queued payloads and tasks both ways (no game time passes), then the client copy follows the server. */
    public void flush() {
        for (int round = 0; round < 20; round++) {
            server.runAllTasks();
            int n = PayloadLoopback.drainServer();
            server.runAllTasks();
            n += PayloadLoopback.drainClient();
            mc.runTasks();
            if (n == 0) break;
        }
        syncClient();
    }

    private void syncClient() {
        if (mc.level == null || mc.player == null) return;
        ServerPlayer sp = server.getPlayerList().getPlayer(PLAYER_ID);
        if (sp != null && mc.level.getSource() == sp.level()) mc.level.syncFromServer(mc.player);
    }

    // ---- player actions ----

    /** The death screen's Respawn: the server brings the player back at the respawn point. */
    private void respawn() {
        ServerPlayer sp = player();
        if (!sp.isDeadOrDying() && !sp.isRemoved()) throw new Bad("the player is alive");
        mc.setScreen(null);
        server.getPlayerList().respawn(sp, false);
        syncClient();
        System.out.println("[respawn] " + describePlayer());
    }

    private void hand(String[] a) {
        if (a.length < 1) throw new Bad("usage: hand <item> [count]");
        Item item = item(a[0]);
        int count = a.length > 1 ? posInt(a[1], "count") : 1;
        stopUsing();
        ServerPlayer sp = player();
        ItemStack stack = item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item, count);
        sp.setItemInHand(InteractionHand.MAIN_HAND, stack);
        syncClient();
        System.out.println("[hand] " + PLAYER_NAME + " holds " + describe(sp.getMainHandItem()));
    }

    /** Right-click with the held item (main hand, then the off hand when the main hand did nothing): client side, then server side. */
    private void use(int holdTicks) {
        stopUsing();
        ServerPlayer sp = player();
        LocalPlayer lp = mc.player;
        InteractionResult last = InteractionResult.PASS;
        InteractionHand used = null;
        for (InteractionHand hand : InteractionHand.values()) {
            if (sp.getItemInHand(hand).isEmpty()) continue;
            String what = describe(sp.getItemInHand(hand));
            InteractionResult client = lp == null ? InteractionResult.PASS : side("client", () -> useItem(lp, mc.level, hand), InteractionResult.FAIL);
            if (client == null) { // cancelled on the client: not sent
                System.out.println("[use] taken by a client listener (cancelled there, not sent to the server)");
                return;
            }
            InteractionResult serverResult = side("server", () -> useItem(sp, sp.level(), hand), InteractionResult.FAIL);
            last = serverResult == null ? InteractionResult.PASS : serverResult;
            System.out.println("[use] " + what + " (" + hand.name().toLowerCase(Locale.ROOT) + "): client " + client + ", server " + last);
            if (client.consumesAction() || last.consumesAction()) {
                used = hand;
                break;
            }
        }
        if (used == null && last == InteractionResult.PASS && sp.getMainHandItem().isEmpty() && sp.getOffhandItem().isEmpty())
            throw new Bad("nothing in hand to use (hand <item>)");
        flush();
        if (!usingAny()) return;
        LivingEntity user = sp.isUsingItem() ? sp : mc.player;
        int duration = user.getUseItem().getUseDuration(user);
        String sides = sp.isUsingItem() ? (mc.player != null && mc.player.isUsingItem() ? "" : " (server side only)") : " (client side only)";
        int hold = holdTicks >= 0 ? holdTicks : duration <= AUTO_HOLD_MAX ? duration : 0;
        if (hold == 0) {
            System.out.println("[use] holding " + describe(user.getUseItem()) + sides + ", use time " + duration + " ticks: `tick n` keeps it held, `release` lets go");
            return;
        }
        System.out.println("[use] holding " + describe(user.getUseItem()) + sides + " for " + hold + " ticks");
        pauseNoted = false;
        for (int i = 0; i < hold && usingAny() && running; i++) step();
        if (usingAny()) release();
        else System.out.println("[use] the use ended by itself");
    }

    private boolean usingAny() {
        ServerPlayer sp = server.getPlayerList().getPlayer(PLAYER_ID);
        return sp != null && sp.isUsingItem() || mc.player != null && mc.player.isUsingItem();
    }

    /** The game's right-click with an item: RightClickItem (null when cancelled), cooldown, Item.use. */
    private static InteractionResult useItem(Player player, Level level, InteractionHand hand) {
        var ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (ev.isCanceled()) return level.isClientSide() ? null : ev.getCancellationResult();
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> r = stack.use(level, player, hand);
        if (r.getObject() != stack) player.setItemInHand(hand, r.getObject());
        if (r.getResult().consumesAction() && !player.isUsingItem()) player.swing(hand);
        return r.getResult();
    }

    /** Lets go of the item being used (both sides): Item.releaseUsing with the ticks left, then the use stops. */
    private void release() {
        ServerPlayer sp = player();
        if (!sp.isUsingItem() && (mc.player == null || !mc.player.isUsingItem())) throw new Bad("not using an item");
        stopUsing();
    }

    private void stopUsing() {
        if (mc.player != null && mc.player.isUsingItem()) {
            LocalPlayer lp = mc.player;
            String what = describe(lp.getUseItem());
            Integer left = side("client", () -> releaseUsing(lp), 0);
            System.out.println("[use] client released " + what + " (" + left + " ticks left)");
        }
        ServerPlayer sp = server.getPlayerList().getPlayer(PLAYER_ID);
        if (sp != null && sp.isUsingItem()) {
            String what = describe(sp.getUseItem());
            Integer left = side("server", () -> releaseUsing(sp), 0);
            System.out.println("[use] server released " + what + " (" + left + " ticks left)");
        }
    }

    private static int releaseUsing(LivingEntity e) {
        int left = useRemaining(e);
        ItemStack s = e.getUseItem();
        try {
            s.releaseUsing(e.level(), e, left);
        } finally {
            e.stopUsingItem();
        }
        return left;
    }

    private static Field useRemainingField;

    /** The ticks left of the current use (LivingEntity keeps them in a protected field; no getter in the stand-in yet). */
    private static int useRemaining(LivingEntity e) {
        try {
            if (useRemainingField == null) {
                useRemainingField = LivingEntity.class.getDeclaredField("useItemRemaining");
                useRemainingField.setAccessible(true);
            }
            return useRemainingField.getInt(e);
        } catch (ReflectiveOperationException ex) {
            return 0;
        }
    }

    /** Right-click on a block with the main hand (then the off hand), client side first. */
    private void useOn(BlockPos pos) {
        ServerPlayer sp = player();
        LocalPlayer lp = mc.player;
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult client = lp == null ? InteractionResult.PASS : side("client", () -> useItemOn(lp, mc.level, hand, pos), InteractionResult.FAIL);
            if (client == null) {
                System.out.println("[useon] taken by a client listener (cancelled there, not sent to the server)");
                return;
            }
            InteractionResult sr = side("server", () -> useItemOn(sp, sp.level(), hand, pos), InteractionResult.FAIL);
            System.out.println("[useon] " + blockName(sp.level().getBlockState(pos)) + " at " + pos.toShortString() + " with "
                    + describe(sp.getItemInHand(hand)) + ": client " + client + ", server " + sr);
            if (client.consumesAction() || sr != null && sr.consumesAction()) return;
            if (sp.getOffhandItem().isEmpty()) return;
        }
    }

    /** The game's right-click on a block: RightClickBlock (null when cancelled on the client), the block's use, then the item's useOn. */
    private static InteractionResult useItemOn(Player player, Level level, InteractionHand hand, BlockPos pos) {
        var ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos));
        if (ev.isCanceled()) return level.isClientSide() ? null : ev.getCancellationResult();
        // The hit is always the centre of the block's top face, where the game uses the point that
        // the player's look ray meets.
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5), Direction.UP, pos, false);
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(pos);
        boolean skipBlock = player.isShiftKeyDown() && !(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty());
        if (!skipBlock) {
            ItemInteractionResult ir = state.useItemOn(stack, level, player, hand, hit);
            if (ir.result().consumesAction()) return ir.result();
            if (ir == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r = state.useWithoutItem(level, player, hit);
                if (r.consumesAction()) return r;
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResult r = stack.useOn(new UseOnContext(level, player, hand, stack, hit));
        if (r.consumesAction()) player.swing(hand);
        return r;
    }

    /** Right-click on an entity: EntityInteract, the entity's interact (mobInteract), then the item's interactLivingEntity. */
    /**
     * Per hand, as the game's client does: the click goes to the server (which posts EntityInteract again and
     * runs its own side) whatever the client's listeners did; the off hand is tried when the main hand's
     * client result did not consume the click.
     */
    private void interact(Entity target) {
        ServerPlayer sp = player();
        LocalPlayer lp = mc.player;
        for (InteractionHand hand : InteractionHand.values()) {
            Entity copy = mc.level == null ? null : mc.level.getEntity(target.getId());
            Outcome client = lp == null || copy == null ? new Outcome(InteractionResult.PASS, false)
                    : side("client", () -> interactOn(lp, copy, hand), new Outcome(InteractionResult.FAIL, false));
            Outcome sr = side("server", () -> interactOn(sp, target, hand), new Outcome(InteractionResult.FAIL, false));
            System.out.println("[interact] " + describe(target) + " (" + hand.name().toLowerCase(Locale.ROOT) + "): client " + client + ", server " + sr);
            if (client.result().consumesAction()) return;
        }
    }

    /** What one side made of a click; cancelled means a listener took it (its cancellation result). */
    record Outcome(InteractionResult result, boolean cancelled) {
        @Override public String toString() { return result + (cancelled ? " (taken by a listener)" : ""); }
    }

    private static Outcome interactOn(Player player, Entity target, InteractionHand hand) {
        var ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        if (ev.isCanceled()) return new Outcome(ev.getCancellationResult(), true);
        if (player.isSpectator()) return new Outcome(InteractionResult.PASS, false);
        ItemStack stack = player.getItemInHand(hand);
        InteractionResult r = target.interact(player, hand);
        if (r.consumesAction()) {
            player.swing(hand);
            return new Outcome(r, false);
        }
        if (!stack.isEmpty() && target instanceof LivingEntity living) {
            InteractionResult r2 = stack.interactLivingEntity(player, living, hand);
            if (r2.consumesAction()) {
                if (stack.isEmpty() && !player.isCreative()) player.setItemInHand(hand, ItemStack.EMPTY);
                player.swing(hand);
                return new Outcome(r2, false);
            }
        }
        return new Outcome(InteractionResult.PASS, false);
    }

    private void attack(Entity target) {
        ServerPlayer sp = player();
        if (target == sp) throw new Bad("the player cannot attack itself");
        // Only the server's player attacks; the client's player just swings, whereas the game's
        // client also runs Player.attack on its own copy.
        if (mc.player != null) mc.player.swing(InteractionHand.MAIN_HAND);
        String before = health(target);
        side("server", () -> {
            sp.attack(target);
            sp.swing(InteractionHand.MAIN_HAND);
            return InteractionResult.SUCCESS;
        }, InteractionResult.FAIL);
        System.out.println("[attack] " + describe(target) + ": health " + before + " -> " + health(target) + (target.isRemoved() ? " (removed)" : ""));
    }

    /** Uses the bed at pos (one is placed when the spot is air): RightClickBlock on both sides, then the server's sleep checks. */
    private void sleep(BlockPos pos) {
        ServerPlayer sp = player();
        ServerLevel level = sp.serverLevel();
        if (level.getBlockState(pos).isAir()) {
            // Both halves, as placing a bed does: the foot here, the head one block toward FACING (north).
            level.setBlockAndUpdate(pos, Blocks.RED_BED.defaultBlockState());
            BlockPos head = pos.relative(net.minecraft.core.Direction.NORTH);
            if (level.getBlockState(head).isAir())
                level.setBlockAndUpdate(head, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD));
            System.out.println("[sleep] placed a red_bed at " + pos.toShortString());
            syncClient();
        }
        LocalPlayer lp = mc.player;
        if (lp != null && NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(lp, InteractionHand.MAIN_HAND, pos)).isCanceled()) {
            System.out.println("[sleep] taken by a client listener (cancelled there, not sent to the server)");
            return;
        }
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(sp, InteractionHand.MAIN_HAND, pos)).isCanceled()) {
            System.out.println("[sleep] cancelled on the server");
            return;
        }
        if (!(level.getBlockState(pos).getBlock() instanceof BedBlock)) throw new Bad("no bed at " + pos.toShortString() + " (" + blockName(level.getBlockState(pos)) + ")");
        var problem = sp.startSleepInBed(pos);
        if (problem != null) System.out.println("[sleep] cannot sleep: " + problem);
        else System.out.println("[sleep] " + PLAYER_NAME + " sleeps in the bed at " + sp.getSleepingPos().orElse(pos).toShortString());
    }

    private void sneak(String[] a) {
        if (a.length != 1 || !a[0].equals("on") && !a[0].equals("off")) throw new Bad("usage: sneak on|off");
        boolean on = a[0].equals("on");
        player().setShiftKeyDown(on);
        if (mc.player != null) mc.player.setShiftKeyDown(on);
        System.out.println("[sneak] " + (on ? "on" : "off"));
    }

    private void tp(String[] a) {
        if (a.length < 3) throw new Bad("usage: tp <x> <y> <z> [dimension]");
        ServerPlayer sp = player();
        ServerLevel to = sp.serverLevel();
        if (a.length > 3) to = level(a[3]);
        double x = coord(a[0], sp.getX()), y = coord(a[1], sp.getY()), z = coord(a[2], sp.getZ());
        sp.teleportTo(to, x, y, z, sp.getYRot(), sp.getXRot());
        syncClient();
        System.out.println("[tp] " + describePlayer() + (mc.level != null && mc.level.getSource() != to ? " (the client follows on the next tick)" : ""));
    }

    private void look(String[] a) {
        if (a.length != 2) throw new Bad("usage: look <yaw> <pitch>");
        ServerPlayer sp = player();
        float yaw = (float) number(a[0]), pitch = (float) number(a[1]);
        if (pitch < -90 || pitch > 90) throw new Bad("pitch must be within -90..90");
        sp.setYRot(yaw);
        sp.setXRot(pitch);
        sp.setYHeadRot(yaw);
        sp.setYBodyRot(yaw);
        syncClient();
        System.out.printf(Locale.ROOT, "[look] yaw %.1f pitch %.1f%n", yaw, pitch);
    }

    // ---- looking ----

    private void entities() {
        ServerPlayer sp = player();
        int n = 0;
        for (ServerLevel l : server.getAllLevels()) {
            List<Entity> list = new ArrayList<>();
            l.getAllEntities().forEach(list::add);
            if (list.isEmpty()) continue;
            list.sort(Comparator.comparingInt(Entity::getId));
            System.out.println("[entities] " + l.dimension().location() + (l == sp.level() ? " (here)" : "") + ":");
            for (Entity e : list) {
                System.out.printf(Locale.ROOT, "  #%d %s \"%s\" at %.1f %.1f %.1f health %s%s%n", e.getId(), EntityType.getKey(e.getType()),
                        e.getName().getString(), e.getX(), e.getY(), e.getZ(), health(e), e.isRemoved() ? " (removed)" : "");
                n++;
            }
        }
        System.out.println("[entities] " + n + " in all");
    }

    private void nbt(Entity e) {
        CompoundTag tag = new CompoundTag();
        e.saveWithoutId(tag);
        System.out.println("[nbt] #" + e.getId() + " " + EntityType.getKey(e.getType()) + ": " + tag);
    }

    private String describePlayer() {
        ServerPlayer sp = server.getPlayerList().getPlayer(PLAYER_ID);
        if (sp == null) return "no player";
        return String.format(Locale.ROOT, "%s #%d at %.1f %.1f %.1f in %s, health %s, holding %s, %s", PLAYER_NAME, sp.getId(),
                sp.getX(), sp.getY(), sp.getZ(), sp.level().dimension().location(), health(sp), describe(sp.getMainHandItem()),
                sp.gameMode.getGameModeForPlayer().getName());
    }

    // ---- arguments ----

    /** A numeric entity id (any level), else the nearest entity in the player's level whose type id or name holds the text. */
    private Entity entity(String ref) {
        ServerPlayer sp = player();
        if (ref.matches("-?\\d+")) {
            int id = Integer.parseInt(ref);
            Entity e = sp.level().getEntity(id);
            if (e == null) for (ServerLevel l : server.getAllLevels()) if ((e = l.getEntity(id)) != null) break;
            if (e == null) throw new Bad("no entity #" + id + " (see `entities`)");
            return e;
        }
        String want = ref.toLowerCase(Locale.ROOT);
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : sp.level().getAllEntities()) {
            if (e.isRemoved()) continue;
            ResourceLocation key = EntityType.getKey(e.getType());
            String type = key == null ? "" : key.toString();
            boolean match = type.equals(want) || key != null && key.getPath().equals(want)
                    || e.getName().getString().toLowerCase(Locale.ROOT).contains(want);
            if (!match) continue;
            double d = e == sp ? Double.MAX_VALUE / 2 : e.distanceToSqr(sp); // the player only when nothing else matches
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        if (best == null) throw new Bad("no entity matches `" + ref + "` here (see `entities`)");
        return best;
    }

    private ServerLevel level(String name) {
        for (ServerLevel l : server.getAllLevels()) {
            ResourceLocation id = l.dimension().location();
            if (id.toString().equals(name) || id.getPath().equals(name)) return l;
        }
        List<String> names = new ArrayList<>();
        for (ServerLevel l : server.getAllLevels()) names.add(l.dimension().location().toString());
        throw new Bad("no dimension `" + name + "`; there are " + names);
    }

    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id.contains(":") ? id : "minecraft:" + id);
        Item item = rl == null ? null : BuiltInRegistries.ITEM.get(rl);
        if (item == null || item == Items.AIR && !rl.getPath().equals("air")) throw new Bad("unknown item `" + id + "`");
        return item;
    }

    private BlockPos blockPos(String[] a, int from, String usage) {
        if (a.length < from + 3) throw new Bad("usage: " + usage);
        ServerPlayer sp = player();
        return BlockPos.containing(coord(a[from], sp.getX()), coord(a[from + 1], sp.getY()), coord(a[from + 2], sp.getZ()));
    }

    /** A coordinate: a number, `~` (the player's) or `~n` (relative). */
    static double coord(String s, double here) {
        if (s.startsWith("~")) return here + (s.length() == 1 ? 0 : number(s.substring(1)));
        return number(s);
    }

    static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Bad("not a number: `" + s + "`");
        }
    }

    private static int posInt(String s, String what) {
        try {
            int n = Integer.parseInt(s);
            if (n < 0) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException e) {
            throw new Bad(what + " must be a whole number >= 0, not `" + s + "`");
        }
    }

    private static String rest(String[] a, String usage) {
        if (a.length == 0) throw new Bad("usage: " + usage);
        return String.join(" ", a);
    }

    // ---- printing ----

    static String describe(ItemStack s) {
        if (s == null || s.isEmpty()) return "nothing";
        return s.getCount() + " x " + BuiltInRegistries.ITEM.getKey(s.getItem());
    }

    static String describe(Entity e) {
        return "#" + e.getId() + " " + EntityType.getKey(e.getType()) + " \"" + e.getName().getString() + "\"";
    }

    static String health(Entity e) {
        if (!(e instanceof LivingEntity l)) return "-";
        return String.format(Locale.ROOT, "%.1f/%.1f", l.getHealth(), l.getMaxHealth());
    }

    private static String blockName(BlockState s) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(s.getBlock());
        return id == null ? String.valueOf(s.getBlock()) : id.toString();
    }

    /** Runs one side of an action; a crash there is printed and that side counts as failed, so the other side still runs. */
    private static <T> T side(String name, java.util.function.Supplier<T> action, T failed) {
        try {
            return action.get();
        } catch (Bad b) {
            throw b;
        } catch (Throwable t) {
            System.out.println("[console] " + name + " side failed: " + t);
            t.printStackTrace(System.out);
            return failed;
        }
    }

    /** Bad input: printed as one line, never with a stack trace. */
    static final class Bad extends RuntimeException {
        Bad(String message) { super(message, null, false, false); }
    }

    // ---- the few vanilla commands the jobs use to set up a scene ----

    /** /summon, /give, /time, /kill, /effect, /gamemode: plain, with vanilla's argument shapes (selectors @s @p @a @e[type=..,name=..,limit=..]). */
    static final class VanillaCommands {
        private VanillaCommands() {}

        /** The rest of the line as one argument (the stand-in brigadier has no greedy string). */
        private static final ArgumentType<String> REST = r -> {
            String s = r.getRemaining();
            r.setCursor(r.getString().length());
            return s;
        };

        interface Body { int run(CommandSourceStack src, String args) throws CommandSyntaxException; }

        static void register(CommandDispatcher<CommandSourceStack> d) {
            add(d, "summon", VanillaCommands::summon, false);
            add(d, "give", VanillaCommands::give, false);
            add(d, "time", VanillaCommands::time, false);
            add(d, "kill", VanillaCommands::kill, true);
            add(d, "effect", VanillaCommands::effect, false);
            add(d, "gamemode", VanillaCommands::gamemode, false);
        }

        private static void add(CommandDispatcher<CommandSourceStack> d, String name, Body body, boolean bare) {
            var node = Commands.literal(name).requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.argument("args", REST).executes(c -> call(body, c.getSource(), c.getArgument("args", String.class))));
            if (bare) node.executes(c -> call(body, c.getSource(), ""));
            d.register(node);
        }

        private static int call(Body body, CommandSourceStack src, String args) throws CommandSyntaxException {
            try {
                return body.run(src, args.strip());
            } catch (Bad b) {
                src.sendFailure(Component.literal(b.getMessage()));
                return 0;
            }
        }

        // /summon <entity> [<x> <y> <z>] [<nbt>]
        private static int summon(CommandSourceStack src, String args) throws CommandSyntaxException {
            int brace = args.indexOf('{');
            String nbt = brace >= 0 ? args.substring(brace) : "";
            String[] w = (brace >= 0 ? args.substring(0, brace) : args).strip().split("\\s+");
            if (w[0].isEmpty()) throw new Bad("usage: /summon <entity> [<x> <y> <z>] [<nbt>]");
            ResourceLocation id = ResourceLocation.tryParse(w[0].contains(":") ? w[0] : "minecraft:" + w[0]);
            EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
            if (type == null) throw new Bad("Unknown entity: " + w[0]);
            if (!type.canSummon()) throw new Bad("Unable to summon " + id);
            Vec3 at = src.getPosition();
            if (w.length >= 4) at = new Vec3(coord(w[1], at.x), coord(w[2], at.y), coord(w[3], at.z));
            else if (w.length > 1) throw new Bad("Incomplete position: give x y z");
            CompoundTag tag = nbt.isEmpty() ? new CompoundTag() : TagParser.parseTag(nbt);
            tag.putString("id", id.toString());
            ServerLevel level = src.getLevel();
            Vec3 pos = at;
            Entity e = EntityType.loadEntityRecursive(tag, level, x -> {
                x.moveTo(pos.x, pos.y, pos.z, x.getYRot(), x.getXRot());
                return x;
            });
            if (e == null) throw new Bad("Unable to summon " + id);
            if (nbt.isEmpty() && e instanceof Mob mob) {
                var ev = NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, pos.x, pos.y, pos.z, MobSpawnType.COMMAND));
                if (!ev.isSpawnCancelled()) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(pos)), MobSpawnType.COMMAND, null);
            }
            if (!level.addFreshEntity(e)) throw new Bad("Unable to summon " + id + " (the level refused it)");
            src.sendSuccess(() -> Component.literal("Summoned new " + e.getName().getString() + " (#" + e.getId() + ")"), true);
            return 1;
        }

        // /give <targets> <item> [count]
        private static int give(CommandSourceStack src, String args) {
            String[] w = args.split("\\s+");
            if (w.length < 2) throw new Bad("usage: /give <targets> <item> [count]");
            // Item components in brackets are cut off and ignored, unlike vanilla /give, which
            // applies them.
            String itemId = w[1].contains("[") ? w[1].substring(0, w[1].indexOf('[')) : w[1];
            Item item = item(itemId);
            int count = w.length > 2 ? posInt(w[2], "count") : 1;
            int n = 0;
            for (Entity e : targets(src, w[0])) {
                if (!(e instanceof Player p)) continue;
                // One stack holds the full count, unlike vanilla, which splits the count into
                // stacks of the item's maximum size.
                ItemStack stack = new ItemStack(item, count);
                if (!p.getInventory().add(stack) && !stack.isEmpty()) p.drop(stack, false);
                n++;
            }
            if (n == 0) throw new Bad("No player was found");
            int players = n;
            src.sendSuccess(() -> Component.literal("Gave " + count + " [" + BuiltInRegistries.ITEM.getKey(item) + "] to " + players + " player(s)"), true);
            return n;
        }

        // /time set <day|noon|night|midnight|n> | add <n> | query <daytime|gametime|day>
        private static int time(CommandSourceStack src, String args) {
            String[] w = args.split("\\s+");
            ServerLevel o = src.getServer().overworld();
            if (w.length == 2 && w[0].equals("query")) {
                long v = switch (w[1]) {
                    case "daytime" -> o.getDayTime() % 24000L;
                    case "gametime" -> o.getGameTime();
                    case "day" -> o.getDayTime() / 24000L;
                    default -> throw new Bad("usage: /time query daytime|gametime|day");
                };
                src.sendSuccess(() -> Component.literal("The time is " + v), false);
                return (int) v;
            }
            if (w.length != 2 || !w[0].equals("set") && !w[0].equals("add")) throw new Bad("usage: /time set|add <time>");
            long t = switch (w[1]) {
                case "day" -> 1000;
                case "noon" -> 6000;
                case "night" -> 13000;
                case "midnight" -> 18000;
                default -> ticks(w[1]);
            };
            long now = w[0].equals("add") ? o.getDayTime() + t : t;
            for (ServerLevel l : src.getServer().getAllLevels()) l.setDayTime(now); // the levels share the overworld's clock
            src.sendSuccess(() -> Component.literal("Set the time to " + now), true);
            return (int) (now % 24000L);
        }

        private static long ticks(String s) {
            double f = 1;
            if (s.endsWith("d")) f = 24000;
            else if (s.endsWith("s")) f = 20;
            if (s.endsWith("d") || s.endsWith("s") || s.endsWith("t")) s = s.substring(0, s.length() - 1);
            double v = number(s) * f;
            if (v < 0) throw new Bad("The time must not be negative");
            return Math.round(v);
        }

        // /kill [targets]
        private static int kill(CommandSourceStack src, String args) {
            List<Entity> list = targets(src, args.isEmpty() ? "@s" : args);
            if (list.isEmpty()) throw new Bad("No entity was found");
            for (Entity e : list) e.kill();
            src.sendSuccess(() -> Component.literal(list.size() == 1 ? "Killed " + list.get(0).getName().getString() : "Killed " + list.size() + " entities"), true);
            return list.size();
        }

        // /effect give <targets> <effect> [seconds|infinite] [amplifier] [hideParticles] | clear [targets] [effect]
        private static int effect(CommandSourceStack src, String args) {
            String[] w = args.split("\\s+");
            MobEffects.MOVEMENT_SPEED.value(); // the vanilla effects are registered when MobEffects loads
            if (w[0].equals("clear")) {
                List<Entity> list = targets(src, w.length > 1 ? w[1] : "@s");
                Holder<MobEffect> only = w.length > 2 ? effectHolder(w[2]) : null;
                int n = 0;
                for (Entity e : list) {
                    if (!(e instanceof LivingEntity l)) continue;
                    List<Holder<MobEffect>> gone = new ArrayList<>();
                    if (only != null) gone.add(only);
                    else for (Holder<MobEffect> h : BuiltInRegistries.MOB_EFFECT.holders().map(r -> (Holder<MobEffect>) r).toList()) if (l.hasEffect(h)) gone.add(h);
                    for (Holder<MobEffect> h : gone) if (l.removeEffect(h)) n++;
                }
                int cleared = n;
                src.sendSuccess(() -> Component.literal("Removed effects from " + cleared + " target(s)"), true);
                return n;
            }
            if (!w[0].equals("give") || w.length < 3) throw new Bad("usage: /effect give <targets> <effect> [seconds] [amplifier] | /effect clear [targets] [effect]");
            Holder<MobEffect> effect = effectHolder(w[2]);
            // Without a duration every effect lasts 30 seconds in this stub; vanilla gives
            // instantaneous effects a single tick.
            int seconds = w.length > 3 ? (w[3].equals("infinite") ? -1 : posInt(w[3], "seconds")) : 30;
            int amp = w.length > 4 ? posInt(w[4], "amplifier") : 0;
            boolean hide = w.length > 5 && w[5].equals("true");
            int n = 0;
            for (Entity e : targets(src, w[1])) {
                if (e instanceof LivingEntity l && l.addEffect(new MobEffectInstance(effect, seconds < 0 ? -1 : seconds * 20, amp, false, !hide))) n++;
            }
            if (n == 0) throw new Bad("Unable to apply this effect (target is either immune to effects, or has something stronger)");
            int given = n;
            src.sendSuccess(() -> Component.literal("Applied effect " + w[2] + " to " + given + " target(s)"), true);
            return n;
        }

        private static Holder<MobEffect> effectHolder(String id) {
            ResourceLocation rl = ResourceLocation.tryParse(id.contains(":") ? id : "minecraft:" + id);
            return BuiltInRegistries.MOB_EFFECT.getHolder(rl).orElseThrow(() -> new Bad("Unknown effect: " + id));
        }

        // /gamemode <mode> [target]
        private static int gamemode(CommandSourceStack src, String args) {
            String[] w = args.split("\\s+");
            GameType mode = null;
            for (GameType t : GameType.values()) if (t.getName().equals(w[0])) mode = t;
            if (mode == null) throw new Bad("Unknown game mode: " + w[0]);
            int n = 0;
            for (Entity e : targets(src, w.length > 1 ? w[1] : "@s")) {
                if (!(e instanceof ServerPlayer p)) continue;
                p.gameMode.changeGameModeForPlayer(mode);
                p.getAbilities().instabuild = mode == GameType.CREATIVE;
                // Flying is left untouched here, unlike vanilla, which turns it on for spectators
                // and off for survival and adventure.
                p.getAbilities().invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
                p.getAbilities().mayfly = p.getAbilities().invulnerable;
                n++;
            }
            GameType m = mode;
            src.sendSuccess(() -> Component.literal("Set game mode to " + m.getName()), true);
            return n;
        }

        /** @s, @p, @a, @e[type=..,name=..,limit=..] (nearest first), a player name, or a numeric entity id. */
        static List<Entity> targets(CommandSourceStack src, String sel) {
            ServerLevel level = src.getLevel();
            Vec3 from = src.getPosition();
            List<Entity> out = new ArrayList<>();
            if (sel.equals("@s")) {
                if (src.getEntity() == null) throw new Bad("@s needs an entity source");
                out.add(src.getEntity());
                return out;
            }
            if (sel.equals("@p") || sel.equals("@a")) {
                List<ServerPlayer> ps = new ArrayList<>(src.getServer().getPlayerList().getPlayers());
                ps.sort(Comparator.comparingDouble(p -> p.position().distanceToSqr(from)));
                if (sel.equals("@p") && ps.size() > 1) ps = ps.subList(0, 1);
                out.addAll(ps);
                return out;
            }
            if (sel.startsWith("@e")) {
                String type = null, name = null;
                int limit = Integer.MAX_VALUE;
                if (sel.length() > 2) {
                    if (!sel.startsWith("@e[") || !sel.endsWith("]")) throw new Bad("Bad selector " + sel);
                    for (String kv : sel.substring(3, sel.length() - 1).split(",")) {
                        String[] p = kv.split("=", 2);
                        if (p.length != 2) throw new Bad("Bad selector option " + kv);
                        switch (p[0].strip()) {
                            case "type" -> type = p[1].strip().contains(":") ? p[1].strip() : "minecraft:" + p[1].strip();
                            case "name" -> name = p[1].strip().replace("\"", "");
                            case "limit" -> limit = posInt(p[1].strip(), "limit");
                            // The sort option is accepted but ignored: @e is always sorted nearest
                            // first in this stub, while vanilla's @e defaults to arbitrary order
                            // and honours sort.
                            case "sort" -> {}
                            default -> throw new Bad("Unknown selector option " + p[0]);
                        }
                    }
                }
                // Only the source's level is searched, unlike vanilla @e, which looks through
                // every dimension unless a distance or volume limits it.
                for (Entity e : level.getAllEntities()) {
                    if (e.isRemoved()) continue;
                    if (type != null && !String.valueOf(EntityType.getKey(e.getType())).equals(type)) continue;
                    if (name != null && !e.getName().getString().equals(name)) continue;
                    out.add(e);
                }
                out.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(from)));
                return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
            }
            // A numeric entity id is accepted as a target in this stub; vanilla selectors take a
            // name or UUID instead.
            if (sel.matches("-?\\d+")) {
                Entity e = level.getEntity(Integer.parseInt(sel));
                if (e != null) out.add(e);
                return out;
            }
            for (ServerPlayer p : src.getServer().getPlayerList().getPlayers()) if (p.getGameProfile().getName().equals(sel)) out.add(p);
            return out;
        }
    }
}
