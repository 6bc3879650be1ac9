// Stand-in for Minecraft's net.minecraft.client.Minecraft, written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.network.PayloadLoopback;

/** The client: its player, level, open screen and the managers around them. No window; GUI is 427x240. */
public class Minecraft implements Executor {
    /**
     * Fixed at false here, while real Minecraft sets it from the operating system it runs on.
     */
    public static final boolean ON_OSX = false;
    /**
     * The GUI size is fixed; real Minecraft derives its scaled width and height from the window
     * size and the GUI scale option.
     */
    public static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final ChatComponent chat = new ChatComponent();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final File gameDirectory;
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Window window = new Window();
    private final LanguageManager languageManager = new LanguageManager();
    private final ModelManager modelManager = new ModelManager();
    private ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of());
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    /**
     * A fixed 854 by 480 target; real Minecraft's main target follows the window size.
     */
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, false);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private DeltaTracker timer = DeltaTracker.ONE;
    private boolean paused;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    /** True once a client was made (without making one). */
    public static boolean hasInstance() { return instance != null; }

    /** The running client (made on first use, in the working folder, if the console has not made one). */
    public static Minecraft getInstance() {
        // Makes a client in the working folder when none exists, whereas real Minecraft returns
        // null until its constructor has run.
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    // --- start ---

    /** Client commands (RegisterClientCommandsEvent fills it); tried before server commands. */
    public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /** Client reload listeners from RegisterClientReloadListenersEvent. */
    public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    /** Entity renderer providers from EntityRenderersEvent.RegisterRenderers. */
    public final Map<EntityType<?>, EntityRendererProvider<?>> rendererProviders = new LinkedHashMap<>();

    /** Client setup (after loadResourcePacks): posts FMLClientSetupEvent and the client registration events, keeps what they collect, then loads resources. */
    public void registerClient() {
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        RegisterMenuScreensEvent menus = new RegisterMenuScreensEvent();
        RegisterParticleProvidersEvent particles = new RegisterParticleProvidersEvent(particleEngine);
        RegisterShadersEvent shaders = new RegisterShadersEvent(resourceManager);
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        RegisterDimensionSpecialEffectsEvent effects = new RegisterDimensionSpecialEffectsEvent(ClientLevel.EFFECTS);
        ModLoader.clientSetup(renderers, keys, menus, particles, shaders, reload, effects);
        rendererProviders.putAll(renderers.getRenderers());
        entityRenderDispatcher.registerAll(rendererProviders);
        ModLoader.post(new EntityRenderersEvent.AddLayers(entityRenderDispatcher.getRenderers(), entityRenderDispatcher.getSkinMap()));
        reloadListeners.addAll(reload.getListeners());
        System.out.println("[client] setup: " + keys.getRegistered().size() + " key mappings, " + rendererProviders.size()
                + " entity renderers, " + shaders.getShaders().size() + " shaders, " + reloadListeners.size() + " reload listeners, "
                + ClientLevel.EFFECTS.size() + " dimension effects");
        reloadResourcePacks();
    }

    /** Posts RegisterClientCommandsEvent into the client dispatcher. */
    public void registerClientCommands() {
        ModLoader.post(new RegisterClientCommandsEvent(clientCommands));
    }

    /** Runs a command as the client would: a client command when one matches (run as the local player), else it goes to the server. */
    public void sendCommand(String command) {
        if (command.startsWith("/")) command = command.substring(1);
        ServerPlayer sp = singleplayerServer == null ? null : singleplayerServer.getPlayerList().getPlayer(localId);
        if (sp != null && clientCommands.hasCommand(command)) {
            CommandSourceStack clientSource = sp.createCommandSourceStack();
            try {
                clientCommands.execute(command, clientSource);
            } catch (CommandSyntaxException e) {
                System.out.println("[client] " + e.getMessage());
            }
            runTasks();
            return;
        }
        if (connection != null) connection.sendCommand(command);
        runTasks();
    }

    // --- single player: the client side of the console's integrated server ---

    private UUID localId;

    /**
     * Joins the integrated server as its player: a ClientLevel mirroring the player's level, a LocalPlayer with the
     * server player's profile and id, a connection whose commands, chat and container actions reach the server,
     * menus the server opens shown as screens, and the payload loopback's client side.
     */
    public void startLocal(IntegratedServer server, ServerPlayer serverPlayer) {
        this.singleplayerServer = server;
        this.localId = serverPlayer.getUUID();
        options.serverRenderDistance = net.minecraft.server.level.ServerLevel.PLAYER_CHUNK_RADIUS; // the chunks the server keeps around the player
        ClientPacketListener conn = new ClientPacketListener();
        // Commands and chat sent through this connection go straight to the integrated server on
        // the calling thread (commands followed by the server's queued tasks, chat rebroadcast as
        // a system message with a name prefix) instead of travelling as serverbound packets as in
        // real Minecraft.
        conn.connect(cmd -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(localId);
            if (sp != null) server.getCommands().performPrefixedCommand(sp.createCommandSourceStack(), cmd);
            server.runAllTasks();
        }, msg -> server.getPlayerList().broadcastSystemMessage(
                Component.literal("<" + serverPlayer.getGameProfile().getName() + "> " + msg), false));
        conn.containerClosed = id -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(localId);
            if (sp != null && sp.containerMenu != null && sp.containerMenu.containerId == id) sp.closeContainer();
        };
        conn.containerClick = (id, slot, button, type) -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(localId);
            if (sp != null && sp.containerMenu != null && sp.containerMenu.containerId == id) sp.containerMenu.clicked(slot, button, type, sp);
        };
        conn.addPlayer(new PlayerInfo(serverPlayer.getGameProfile()));
        // Book, menu and cooldown changes reach the client through these static ServerPlayer hooks
        // within the same call, where real Minecraft sends clientbound packets.
        ServerPlayer.bookListener = (sp, stack) -> {
            if (sp.getUUID().equals(localId)) setScreen(BookViewScreen.forItem(stack));
        };
        ServerPlayer.menuListener = (sp, menu, title, extra) -> {
            if (sp.getUUID().equals(localId)) MenuScreens.openFromServer(menu.getType(), menu.containerId, title, extra);
        };
        ServerPlayer.cooldownListener = (sp, item, ticks) -> {
            if (sp.getUUID().equals(localId) && player != null) player.getCooldowns().addCooldown(item, ticks);
        };
        // Entity events the server broadcasts reach the client's copy.
        ServerLevel.ENTITY_EVENT_LISTENERS.add((entity, event) -> {
            ClientLevel here = this.level;
            if (here == null || here.getSource() != entity.level()) return;
            Entity copy = here.getEntity(entity.getId());
            if (copy != null) copy.handleEntityEvent(event);
        });
        ClientLevel clientLevel = new ClientLevel(serverPlayer.level());
        LocalPlayer local = new LocalPlayer(clientLevel, serverPlayer.getGameProfile(), conn);
        local.setId(serverPlayer.getId());
        local.copyFrom(serverPlayer);
        PayloadLoopback.setClientPlayer(() -> this.player);
        PayloadLoopback.setServerPlayer(() -> server.getPlayerList().getPlayer(localId));
        joinWorld(local, clientLevel, conn);
        clientLevel.syncFromServer(local);
    }

    /** After a server tick: follow the player into another level if needed, mirror entities, tick the client, record a frame. */
    public void tickAfterServer() {
        if (singleplayerServer == null || player == null) return;
        ServerPlayer sp = singleplayerServer.getPlayerList().getPlayer(localId);
        if (sp != null && sp.level() != level.getSource()) {
            ClientLevel next = new ClientLevel(sp.level());
            level.removeEntity(player);
            level = next;
            player.setLevel(next);
            next.addFreshEntity(player);
            particleEngine.setLevel(next);
            System.out.println("[client] now in " + next.dimension().location());
        }
        if (sp != null && sp.getId() != player.getId()) {
            level.removeEntity(player);
            player.setId(sp.getId());
            level.addFreshEntity(player);
        }
        level.syncFromServer(player);
        tick();
        renderFrame();
    }

    // --- screens ---

    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        // The screen is taken as given: no ScreenEvent.Opening is posted, and null does not turn
        // into a title or death screen as it does in real Minecraft.
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
            System.out.println("[screen] open " + screenName(next) + " \"" + Font.plain(next.getTitle()) + "\"");
        } else if (old != null) {
            System.out.println("[screen] closed " + screenName(old));
        }
        paused = next != null && next.isPauseScreen() && singleplayerServer != null;
    }

    /** The screen's class name for the console (nested classes keep their outer name). */
    public static String screenName(Screen screen) {
        String n = screen.getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }

    /** Draws the open screen into a fresh recording GuiGraphics (mouse parked outside the screen). */
    public GuiGraphics renderScreen(int mouseX, int mouseY) {
        GuiGraphics g = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        if (screen != null) screen.render(g, mouseX, mouseY, timer.getGameTimeDeltaPartialTick(false));
        return g;
    }

    /** The client joins a world: sets player, level and connection, then posts ClientPlayerNetworkEvent.LoggingIn. */
    public void joinWorld(LocalPlayer player, ClientLevel level, ClientPacketListener connection) {
        this.player = player;
        this.level = level;
        this.connection = connection;
        if (level.getEntity(player.getId()) == null) level.addFreshEntity(player);
        particleEngine.setLevel(level);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player, connection));
        runTasks();
    }

    /** The client leaves the world: posts ClientPlayerNetworkEvent.LoggingOut, closes the screen and drops player and level. */
    public void leaveWorld() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player, connection));
        setScreen(null);
        soundManager.stop();
        player = null;
        level = null;
        connection = null;
    }

    /** One client tick: ClientTickEvent.Pre, movement input, the screen, the level's entities, music and sounds, payloads, ClientTickEvent.Post; keys are let go after. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        runTasks();
        if (player != null) {
            player.input.tick(false, 0.3F);
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, player.input));
        }
        if (screen != null) screen.tick();
        if (level != null && !paused) {
            level.tickEntities();
            particleEngine.tick();
        }
        SelectMusicEvent music = NeoForge.EVENT_BUS.post(new SelectMusicEvent(null));
        // Music is only printed, never played; real Minecraft hands the selected music to its
        // music manager.
        if (music.getMusic() != null && !music.isCanceled()) System.out.println("[music] " + music.getMusic().getEvent());
        soundManager.tick();
        PayloadLoopback.drainClient();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        runTasks();
        // Held keys are let go after every tick here; in real Minecraft a key stays down until its
        // release comes from the keyboard.
        KeyMapping.releaseAll();
    }

    /** The HUD drawn in the last frame (the console's `hud` verb prints it). */
    public GuiGraphics lastHud = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
    private int frames;

    /** One recorded frame: view events, the level's stages, the HUD with its layers, then the open screen. */
    public void renderFrame() {
        DeltaTracker dt = timer;
        float pt = dt.getGameTimeDeltaPartialTick(false);
        Font.WORLD_TEXT.clear();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(dt));
        Camera camera = gameRenderer.getMainCamera();
        if (level != null && player != null) {
            setupCamera(camera, pt);
            var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(gameRenderer, camera, pt,
                    camera.getYRot(), camera.getXRot(), 0.0F));
            camera.setRotation(angles.getYaw(), angles.getPitch());
            float fovModifier = NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(player, 1.0F)).getNewFovModifier();
            double fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(gameRenderer, camera, pt, options.fov().get() * fovModifier)).getFOV();
            // The fog colour starts from fixed values, where real Minecraft computes it from the
            // sky, biome and weather.
            NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, pt, gameRenderer, 0.7F, 0.8F, 1.0F));
            float far = options.getEffectiveRenderDistance() * 16.0F;
            NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(gameRenderer, camera, pt, far, far * 0.75F));
            // The aspect ratio is fixed at 854 by 480, not taken from the window as in real
            // Minecraft.
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov), 854.0F / 480.0F, 0.05F, far * 4.0F);
            Quaternionf view = new Quaternionf().rotateZ((float) Math.toRadians(angles.getRoll()))
                    .rotateX((float) Math.toRadians(angles.getPitch())).rotateY((float) Math.toRadians(angles.getYaw() + 180.0F));
            Matrix4f modelView = new Matrix4f().rotation(view);
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ORDER) {
                if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
                    levelRenderer.renderSky(modelView, projection, pt, camera, false, () -> {});
                } else if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                    Vec3 cam = camera.getPosition();
                    levelRenderer.renderClouds(new PoseStack(), modelView, projection, pt, cam.x, cam.y, cam.z);
                    levelRenderer.renderEntities(level, camera, new PoseStack(), renderBuffers.bufferSource(), pt);
                } else if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                    particleEngine.render(camera, pt);
                }
                PoseStack pose = new PoseStack();
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, modelView, projection, dt, camera));
            }
            if (options.getCameraType().isFirstPerson()) {
                for (InteractionHand hand : InteractionHand.values()) {
                    NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, new PoseStack(), renderBuffers.bufferSource(), 0xF000F0, pt,
                            player.getItemInHand(hand)));
                }
            }
        }
        GuiGraphics hud = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        // The GUI pass runs with the HUD hidden too (F1): only the HUD's own layers and chat step aside,
        // the camera overlays and the GUI events still come (fades drawn on RenderGuiEvent stay visible).
        if (level != null && player != null) {
            if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(hud, dt)).isCanceled()) {
                for (ResourceLocation layer : HUD_LAYERS) {
                    if (options.hideGui && !layer.equals(VanillaGuiLayers.CAMERA_OVERLAYS)) continue;
                    if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(hud, dt, layer)).isCanceled()) continue;
                    NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(hud, dt, layer));
                }
                if (!options.hideGui) chat.render(hud, frames, -1, -1, false);
                NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud, dt));
            }
        }
        lastHud = hud;
        if (screen != null) screen.render(new GuiGraphics(GUI_WIDTH, GUI_HEIGHT), -1, -1, pt);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(dt));
        frames++;
        runTasks();
    }

    /**
     * Only two HUD layers get layer events here, while real Minecraft walks every vanilla and
     * registered layer.
     */
    private static final ResourceLocation[] HUD_LAYERS = {VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.PLAYER_HEALTH};

    /** Puts the camera at the player's eyes with the player's rotation. */
    private void setupCamera(Camera camera, float partialTick) {
        // The camera always sits at the eyes, even when detached; real Minecraft moves it back
        // from the player in third person.
        camera.setup(player, player.getEyePosition(partialTick), player.getYRot(), player.getXRot(), !options.getCameraType().isFirstPerson());
    }

    // --- tasks ---

    public void tell(Runnable task) { tasks.add(task); }

    /**
     * Always queued until runTasks, whereas real Minecraft runs a task at once when execute is
     * called on its own thread.
     */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks (the console calls this each client tick and after each input). */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    // --- state and managers ---

    public boolean isPaused() { return paused; }

    public DeltaTracker getTimer() { return timer; }

    public void setTimer(DeltaTracker timer) { this.timer = timer; }

    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public void setSingleplayerServer(IntegratedServer server) { this.singleplayerServer = server; }

    /**
     * Always null here; real Minecraft gives the entry of the remote server it is connected to.
     */
    public ServerData getCurrentServer() { return null; }

    public SoundManager getSoundManager() { return soundManager; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public Window getWindow() { return window; }

    public ModelManager getModelManager() { return modelManager; }

    /** The client's resources (assets); the console sets them from the mod's and the packs' assets. */
    public ResourceManager getResourceManager() { return resourceManager; }

    public void setResourceManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    /**
     * Builds the client's resources: the given folders (the mod's own resources first), then every pack the
     * pack finders offer (AddPackFindersEvent for CLIENT_RESOURCES), later ones winning.
     */
    public void loadResourcePacks(List<Path> baseRoots) {
        List<RepositorySource> sources = new ArrayList<>();
        ModLoader.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, sources::add));
        List<PackResources> packs = new ArrayList<>();
        for (Path root : baseRoots) packs.add(new PathPackResources(root.toString(), root));
        for (RepositorySource source : sources) {
            source.loadPacks(pack -> {
                // Every pack a finder offers is opened and added; real Minecraft adds only the
                // packs selected in its pack repository.
                packs.add(pack.open());
                System.out.println("[client] resource pack " + pack.getId());
            });
        }
        resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs);
    }

    /** Runs every client reload listener against the resource manager. */
    public CompletableFuture<Void> reloadResourcePacks() {
        languageManager.reload(resourceManager);
        soundManager.reload(resourceManager);
        // Each listener reloads right away on this thread and the returned future is already
        // complete, unlike real Minecraft, which reloads asynchronously in prepare and apply
        // stages behind a loading overlay.
        for (PreparableReloadListener l : reloadListeners) l.reload(resourceManager);
        modelManager.bake();
        System.out.println("[client] resources reloaded (" + reloadListeners.size() + " listeners)");
        return CompletableFuture.completedFuture(null);
    }
}
