// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer, written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

/** A player on the server: connection, game mode, respawn point, advancements, menus, moving between levels. */
public class ServerPlayer extends Player {
    /** Told when a menu opens (player, menu, extra data for the client's copy); the client mirror hooks in here. */
    public static MenuListener menuListener = (p, m, title, buf) -> {};

    /** Told when a written book opens (the open-book packet); the client mirror hooks in here. */
    public static java.util.function.BiConsumer<ServerPlayer, net.minecraft.world.item.ItemStack> bookListener = (p, stack) -> {};

    public interface MenuListener { void opened(ServerPlayer player, AbstractContainerMenu menu, net.minecraft.network.chat.Component title, RegistryFriendlyByteBuf extra); }

    /** Told of each item cooldown the server starts for a player (the cooldown packet); the client mirror hooks in here. */
    public static CooldownListener cooldownListener = (p, item, ticks) -> {};

    public interface CooldownListener { void started(ServerPlayer player, net.minecraft.world.item.Item item, int ticks); }

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    @Nullable private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0f, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override protected net.minecraft.world.item.ItemCooldowns createItemCooldowns() {
        return new net.minecraft.world.item.ItemCooldowns() {
            @Override protected void onCooldownStarted(net.minecraft.world.item.Item item, int ticks) { cooldownListener.started(ServerPlayer.this, item, ticks); }
        };
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public MinecraftServer getServer() { return server; }
    public PlayerAdvancements getAdvancements() { return advancements; }

    /** This player as a command source (operator: the single player has cheats on). */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, position(), serverLevel(), 4, getGameProfile().getName());
    }

    // ---- game mode ----
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    // ---- saving: game mode and respawn point on top of Player's data ----
    @Override public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("playerGameType", gameMode.getGameModeForPlayer().getName());
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.getX()); tag.putInt("SpawnY", respawnPosition.getY()); tag.putInt("SpawnZ", respawnPosition.getZ());
            tag.putFloat("SpawnAngle", respawnAngle); tag.putBoolean("SpawnForced", respawnForced);
            tag.putString("SpawnDimension", respawnDimension.location().toString());
        }
    }
    @Override public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        for (GameType t : GameType.values()) if (t.getName().equals(tag.getString("playerGameType"))) gameMode.changeGameModeForPlayer(t);
        if (tag.contains("SpawnX")) {
            respawnPosition = new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
            respawnAngle = tag.getFloat("SpawnAngle"); respawnForced = tag.getBoolean("SpawnForced");
            respawnDimension = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation.parse(tag.getString("SpawnDimension")));
        }
    }

    // ---- respawn point ----
    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) { respawnDimension = Level.OVERWORLD; respawnPosition = null; respawnAngle = 0; respawnForced = false; return; }
        respawnDimension = dimension; respawnPosition = pos.immutable(); respawnAngle = angle; respawnForced = forced;
    }
    @Nullable public BlockPos getRespawnPosition() { return respawnPosition; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public float getRespawnAngle() { return respawnAngle; }

    // ---- beds ----
    /**
     * Tries to sleep in the bed at pos (the console's "sleep"), in its head whichever half pos is: sets the respawn
     * point, checks time, distance, room and monsters, posts CanPlayerSleepEvent. Returns the problem, or null when
     * the player is now asleep.
     */
    @Nullable public BedSleepingProblem startSleepInBed(BlockPos pos) {
        ServerLevel level = serverLevel();
        BlockState bed = level.getBlockState(pos);
        if (bed.getBlock() instanceof BedBlock && bed.getValue(BedBlock.PART) == net.minecraft.world.level.block.state.properties.BedPart.FOOT)
            bed = level.getBlockState(pos = pos.relative(bed.getValue(BedBlock.FACING)));
        BedSleepingProblem problem = null;
        if (!(bed.getBlock() instanceof BedBlock) || !level.dimensionType().hasSkyLight()) problem = BedSleepingProblem.NOT_POSSIBLE_HERE;
        else if (Math.abs(getX() - pos.getX() - 0.5) > 3 || Math.abs(getY() - pos.getY()) > 2 || Math.abs(getZ() - pos.getZ() - 0.5) > 3) problem = BedSleepingProblem.TOO_FAR_AWAY;
        else if (level.getBlockState(pos.above()).isSuffocating(level, pos.above())) problem = BedSleepingProblem.OBSTRUCTED;
        else {
            setRespawnPosition(level.dimension(), pos, getYRot(), false, true);
            if (level.isDay()) problem = BedSleepingProblem.NOT_POSSIBLE_NOW;
            else if (!isCreative() && !level.getEntitiesOfClass(Monster.class, new AABB(pos).inflate(8, 5, 8), m -> m.isAlive()).isEmpty()) problem = BedSleepingProblem.NOT_SAFE;
        }
        CanPlayerSleepEvent event = new CanPlayerSleepEvent(this, pos, problem);
        NeoForge.EVENT_BUS.post(event);
        problem = event.getProblem();
        if (problem != null) {
            if (problem.getMessage() != null) displayClientMessage(problem.getMessage(), true);
            return problem;
        }
        startSleeping(pos);
        if (bed.hasProperty(BedBlock.OCCUPIED)) level.setBlock(pos, bed.setValue(BedBlock.OCCUPIED, true), net.minecraft.world.level.block.Block.UPDATE_ALL);
        return null;
    }

    // ---- moving ----
    /** Moves to a position, changing level first when it is another one (fires PlayerChangedDimensionEvent); ends a fall. */
    public void teleportTo(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        fallDistance = 0.0F; // a teleport ends a fall
        if (to == from && to.getEntity(getId()) == this) {
            moveTo(x, y, z, yRot, xRot);
            return;
        }
        if (to != from && isSleeping()) {
            // A sleeper who changes dimension wakes where he lands: the bed is freed, he is not moved to it.
            getSleepingPos().ifPresent(bed -> {
                BlockState s = from.getBlockState(bed);
                if (s.hasProperty(BedBlock.OCCUPIED)) from.setBlock(bed, s.setValue(BedBlock.OCCUPIED, false), net.minecraft.world.level.block.Block.UPDATE_ALL);
            });
            clearSleepingPos();
            setPose(net.minecraft.world.entity.Pose.STANDING);
        }
        from.removeEntity(this);
        unsetRemoved();
        setLevel(to);
        moveTo(x, y, z, yRot, xRot);
        to.addEntity(this, false);
        if (to != from) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), to.dimension()));
    }
    public Entity changeDimension(DimensionTransition t) {
        teleportTo(t.newLevel(), t.pos().x, t.pos().y, t.pos().z, t.yRot(), t.xRot());
        setDeltaMovement(t.speed());
        t.postDimensionTransition().onTransition(this);
        return this;
    }

    /** A sound only this player hears. */
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        System.out.println("[sound] " + sound.getLocation() + " to " + getGameProfile().getName() + " (" + source.getName() + ", " + volume + ", " + pitch + ")");
    }

    // ---- menus ----
    /** Opens a written book for this player (printed, and handed to bookListener). */
    @Override public void openItemGui(net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand) {
        System.out.println("[book] " + getGameProfile().getName() + " opens " + stack.getHoverName().getString());
        bookListener.accept(this, stack);
    }
    public int nextContainerCounter() { containerCounter = containerCounter % 100 + 1; return containerCounter; }
    @Override public OptionalInt openMenu(@Nullable MenuProvider provider) { return openMenu(provider, buf -> {}); }
    /** Builds the menu on the server, writes the extra data for the client's copy, and tells the listener. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extra) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        extra.accept(buf);
        System.out.println("[menu] " + getGameProfile().getName() + " opened " + provider.getDisplayName().getString());
        menuListener.opened(this, menu, provider.getDisplayName(), buf);
        return OptionalInt.of(id);
    }
    @Override public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
