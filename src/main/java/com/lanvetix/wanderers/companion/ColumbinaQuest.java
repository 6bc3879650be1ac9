package com.lanvetix.wanderers.companion;

import com.lanvetix.wanderers.network.DreamQuestPayload;
import com.lanvetix.wanderers.registry.ModAttachments;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Columbina's dream quest: a per-player stage plus the comma-separated set of
 * dream forms already told, synced to the client on every change and on login.
 */
@EventBusSubscriber(modid = "wanderers")
public final class ColumbinaQuest {
    /**
     * Stages are compared as numbers by set() and hasHandledCorrupted(), so their values must keep
     * rising in quest order.
     */
    public static final int NONE = 0;
    public static final int DREAMED = 1, ASKED = 2, TEARDROP = 3, NAMED = 4,
            RELIC_FELT = 5;

    /** True once the quest has reached {@link #RELIC_FELT}. */
    public static boolean hasHandledCorrupted(Player player) {
        // The check is at-or-past, so any stage later than RELIC_FELT also counts as handled.
        return get(player) >= RELIC_FELT;
    }

    /** Advance to {@link #RELIC_FELT}. Idempotent —
     *  never regresses a later stage. */
    public static void markHandledCorrupted(ServerPlayer player) {
        set(player, RELIC_FELT);
    }

    /** Companion ids her private dream can take a specific form for. */
    private static final Set<String> SPECIFIC = Set.of("furina", "ram", "kokomi");
    /** Fallback key — every other companion, and Columbina herself. */
    public static final String GENERIC_KEY = "generic";

    private ColumbinaQuest() {}

    public static int get(Player player) {
        return player.getData(ModAttachments.COLUMBINA_QUEST.get());
    }

    /** The dream form a companion's id maps to: its own path when that form
     *  exists, {@link #GENERIC_KEY} otherwise. */
    public static String keyFor(String companionId) {
        // Only the path is used, so the namespace never affects the form. A string
        // ResourceLocation cannot parse throws instead of falling back to GENERIC_KEY.
        String path = ResourceLocation.parse(companionId).getPath();
        return SPECIFIC.contains(path) ? path : GENERIC_KEY;
    }

    /** Has this player heard the dream for this form? */
    public static boolean hasTold(Player player, String key) {
        String csv = player.getData(ModAttachments.COLUMBINA_DREAM_TOLD.get());
        // Each entry must match exactly, so a key that is a prefix of a stored one does not count.
        // A key that contains a comma would never be found.
        for (String k : csv.split(",")) if (k.equals(key)) return true;
        return false;
    }

    /** Mark a form told. Idempotent; syncs only on a real change. */
    public static void markTold(ServerPlayer player, String key) {
        // The early return keeps the list free of duplicates and sends no packet when nothing
        // changed.
        if (hasTold(player, key)) return;
        String csv = player.getData(ModAttachments.COLUMBINA_DREAM_TOLD.get());
        player.setData(ModAttachments.COLUMBINA_DREAM_TOLD.get(),
                csv.isEmpty() ? key : csv + "," + key);
        sync(player);
    }

    /** Advance-only: a stage at or behind the player's record is ignored. */
    public static void set(ServerPlayer player, int stage) {
        // An equal or earlier stage returns before the write, so the stage never goes down and no
        // sync is sent.
        if (stage <= get(player)) return;
        player.setData(ModAttachments.COLUMBINA_QUEST.get(), stage);
        sync(player);
    }

    public static void sync(ServerPlayer player) {
        // Nothing is sent while there is no connection, or to a client that lacks the
        // DreamQuestPayload channel. Changes made then reach the client only at the next login
        // sync.
        if (player.connection == null
                || !player.connection.hasChannel(DreamQuestPayload.TYPE)) return;
        PacketDistributor.sendToPlayer(player,
                new DreamQuestPayload(get(player),
                        player.getData(ModAttachments.COLUMBINA_DREAM_TOLD.get())));
    }

    @SubscribeEvent
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // On login the whole state is sent, not just the changes, because changes made while
        // offline were never sent.
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }
}
