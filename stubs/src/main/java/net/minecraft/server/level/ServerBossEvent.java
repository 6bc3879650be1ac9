// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent, written from the mod's calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar the server shows to a set of players (recorded only). */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { super(name, color, overlay); }

    /** Shows the bar to the player (printed once when it appears). */
    public void addPlayer(ServerPlayer p) {
        if (players.add(p) && visible) System.out.println("[bossbar] " + name.getString() + " shown to " + p.getGameProfile().getName() + " (" + Math.round(progress * 100) + "%)");
    }
    public void removePlayer(ServerPlayer p) {
        if (players.remove(p) && visible) System.out.println("[bossbar] " + name.getString() + " hidden from " + p.getGameProfile().getName());
    }
    public void removeAllPlayers() { for (ServerPlayer p : List.copyOf(players)) removePlayer(p); }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
    /** Turning visible shows the bar to the players it has (turning hidden hides it from them). */
    public void setVisible(boolean visible) {
        List<ServerPlayer> had = List.copyOf(players);
        removeAllPlayers();
        this.visible = visible;
        had.forEach(this::addPlayer);
    }
}
