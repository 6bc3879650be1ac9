// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener, written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import net.minecraft.world.inventory.ClickType;

/** The client's side of the connection: sends commands and chat to the server, lists the players online. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private Consumer<String> commandSink = c -> System.out.println("[client] no server for /" + c);
    private Consumer<String> chatSink = c -> System.out.println("[client] no server for chat " + c);

    /** Where commands and chat go (the console hands them to the integrated server). */
    public void connect(Consumer<String> commandSink, Consumer<String> chatSink) {
        this.commandSink = commandSink;
        this.chatSink = chatSink;
    }

    /** Sends a command (without the leading slash) to the server. */
    public void sendCommand(String command) { commandSink.accept(command.startsWith("/") ? command.substring(1) : command); }

    public void sendChat(String message) { chatSink.accept(message); }

    /** Tells the server the open container was closed (the console wires this to the server player). */
    public IntConsumer containerClosed = id -> {};

    /** Tells the server about a click in the open container (the console wires this to the server player's menu). */
    public ContainerClick containerClick = (id, slot, button, type) -> {};

    public interface ContainerClick {
        void click(int containerId, int slotId, int button, ClickType type);
    }

    public void addPlayer(PlayerInfo info) { players.put(info.getProfile().getId(), info); }

    public void removePlayer(UUID id) { players.remove(id); }

    public Collection<PlayerInfo> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
}
