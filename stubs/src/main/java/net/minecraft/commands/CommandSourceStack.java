// Stand-in for Minecraft's CommandSourceStack, written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: entity, position, level, permission level. Feedback goes to the player as chat. */
public class CommandSourceStack {
    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permissionLevel, String textName) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public Entity getEntity() { return entity; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        ServerPlayer p = getPlayer();
        if (p == null) throw CommandSyntaxException.simple("A player is required to run this command here");
        return p;
    }
    public boolean isPlayer() { return getPlayer() != null; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public Vec3 getPosition() { return position; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    /**
     * Always fetches and shows the message and ignores broadcastToAdmins; the game skips sources
     * that don't accept success feedback and may also echo the message to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { sendSystemMessage(message.get()); }
    /** Shown in red, as the game does. */
    public void sendFailure(Component message) { sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED)); }
    /** A player source receives it as chat; other sources print it. */
    public void sendSystemMessage(Component message) {
        if (entity instanceof Player p) p.sendSystemMessage(message);
        else System.out.println("[" + textName + "] " + message.getString());
    }
}
