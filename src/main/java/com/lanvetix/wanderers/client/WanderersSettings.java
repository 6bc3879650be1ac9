package com.lanvetix.wanderers.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.client.fx.hq.ElementIcons;
import com.lanvetix.wanderers.client.fx.hq.ReactionHq;
import com.lanvetix.wanderers.network.OwnerPrefsPayload;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-only settings persisted to {@code config/wanderers-settings.json}.
 */
@OnlyIn(Dist.CLIENT)
public final class WanderersSettings {

    /**
     * Lives in the game's config directory, so it is shared by every world and server this client
     * joins.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("wanderers-settings.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The field initialisers are the defaults. Gson builds Data through its no-arg constructor, so
     * keys missing from the file keep these values.
     */
    private static final class Data {
        boolean showSplash = true;
        boolean refreshCatalogueOnStartup = true;
        boolean speechBubbles = true;
        boolean cinematicUltimates = true;
        /** Voice frequency, 0–100. */
        int voiceFrequency = 100;
        /** Whether all companion voices are muted. */
        boolean voicesMuted = false;
        boolean moonSongHeard = false;
        /** Hint about the Companion Hub has been shown. */
        boolean toldAboutHub = false;
        /** Hint about the companion GUI has been shown. */
        boolean toldAboutCompanionGui = false;
        /** Chat Heads integration. */
        boolean chatHeads = true;
        /** Whether companions retreat with their leader. */
        boolean retreatWithLeader = true;
        /**
         * Stored as given and possibly out of range from a hand-edited file; readers go through
         * catchUpDistance(), which clamps to 12–48.
         */
        int catchUpDistance = 20;
        boolean elementIcons = true;
    }

    /**
     * Cache filled by the first load(). Every later call and setter works on this same instance.
     */
    private static Data data;

    private WanderersSettings() {}

    public static boolean showSplash() {
        return load().showSplash;
    }

    public static void setShowSplash(boolean value) {
        load().showSplash = value;
        save();
    }

    /** Refresh the companion catalogue at client startup. */
    public static boolean refreshCatalogueOnStartup() {
        return load().refreshCatalogueOnStartup;
    }

    public static void setRefreshCatalogueOnStartup(boolean value) {
        load().refreshCatalogueOnStartup = value;
        save();
    }

    public static boolean elementIcons() {
        return load().elementIcons;
    }

    public static void setElementIcons(boolean value) {
        load().elementIcons = value;
        save();
        // Resend the reaction mask, and drop cached icons when turned off.
        ReactionHq.sendMask(true);
        if (!value) {
            ElementIcons.clear();
        }
    }

    /** Companion speech bubbles. */
    public static boolean speechBubbles() {
        return load().speechBubbles;
    }

    public static void setSpeechBubbles(boolean value) {
        load().speechBubbles = value;
        save();
    }

    /** Voice frequency, clamped to 0–100. */
    public static int voiceFrequency() {
        // Clamped on read as well as on write because the file value bypasses the setter. For
        // example, 250 in the file reads as 100 and -5 reads as 0.
        return Math.max(0, Math.min(100, load().voiceFrequency));
    }

    /** Whether all companion voices are muted. */
    public static boolean voicesMuted() {
        return load().voicesMuted;
    }

    public static void setVoicesMuted(boolean value) {
        load().voicesMuted = value;
        save();
    }

    public static void setVoiceFrequency(int value) {
        // The live setter clamps first, so the value written to disk is already within 0–100.
        setVoiceFrequencyLive(value);
        save();
    }

    /** Sets the voice frequency without writing to disk. */
    public static void setVoiceFrequencyLive(int value) {
        load().voiceFrequency = Math.max(0, Math.min(100, value));
    }

    /** Writes the settings to disk and sends the fight preferences. */
    public static void flush() {
        save();
        sendFightPrefs();
    }

    /** The Companion Hub hint has been shown. */
    public static boolean toldAboutHub() {
        return load().toldAboutHub;
    }

    public static void setToldAboutHub(boolean value) {
        load().toldAboutHub = value;
        save();
    }

    public static boolean toldAboutCompanionGui() {
        return load().toldAboutCompanionGui;
    }

    public static void setToldAboutCompanionGui(boolean value) {
        load().toldAboutCompanionGui = value;
        save();
    }

    public static boolean moonSongHeard() {
        return load().moonSongHeard;
    }

    public static void setMoonSongHeard(boolean value) {
        load().moonSongHeard = value;
        save();
    }

    /** Owner preference for the Chat Heads integration. */
    public static boolean chatHeads() {
        return load().chatHeads;
    }

    public static void setChatHeads(boolean value) {
        load().chatHeads = value;
        save();
    }

    /** Whether companions retreat with their leader. On by default. */
    public static boolean retreatWithLeader() {
        return load().retreatWithLeader;
    }

    public static void setRetreatWithLeader(boolean value) {
        load().retreatWithLeader = value;
        save();
        // The server keeps its own copy of this preference, so a change is pushed as soon as it is
        // saved.
        sendFightPrefs();
    }

    /** Catch-up distance, clamped to 12–48. */
    public static int catchUpDistance() {
        return Math.max(12, Math.min(48, load().catchUpDistance));
    }

    /**
     * Neither saved nor sent to the server; flush() does both.
     */
    public static void setCatchUpDistanceLive(int value) {
        load().catchUpDistance = Math.max(12, Math.min(48, value));
    }

    /** Sends the retreat and catch-up preferences to the server when connected. */
    public static void sendFightPrefs() {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // No connection means nothing is sent. The server only learns the values on a later
        // flush() or retreat toggle made while connected.
        if (conn == null) {
            return;
        }
        // A failed send is swallowed so that changing a setting never throws into the caller.
        try {
            PacketDistributor.sendToServer(
                    new OwnerPrefsPayload(retreatWithLeader(), catchUpDistance()),
                    new CustomPacketPayload[0]);
        } catch (RuntimeException ignored) {
            // The payload could not be sent; nothing else to do.
        }
    }

    public static boolean cinematicUltimates() {
        return load().cinematicUltimates;
    }

    public static void setCinematicUltimates(boolean value) {
        load().cinematicUltimates = value;
        save();
    }

    /** Chat Heads integration is active: the owner toggle is on and the mod is loaded. */
    public static boolean chatHeadsActive() {
        // Both must hold; turning the toggle on without that mod loaded still reports false.
        return load().chatHeads
                && ModList.get().isLoaded("chat_heads");
    }

    /**
     * Reads the file at most once per run. A read failure leaves data null, so defaults are used
     * and the broken file is overwritten on the next save.
     */
    private static synchronized Data load() {
        if (data != null) {
            return data;
        }
        if (Files.isRegularFile(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                data = GSON.fromJson(reader, Data.class);
            } catch (Exception e) {
                Wanderers.LOGGER.warn("[Wanderers] Could not read {} ({}); using default settings.",
                        FILE, e.toString());
            }
        }
        // Covers a missing file, a failed read, and an empty file, for which Gson returns null.
        if (data == null) {
            data = new Data();
        }
        return data;
    }

    /**
     * Rewrites the whole file from the cached Data. It shares the class lock with load(), and
     * calling load() inside is fine because the lock is reentrant.
     */
    private static synchronized void save() {
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                // load() never returns null, so a save before any read writes the defaults plus
                // the change.
                GSON.toJson(load(), writer);
            }
        } catch (Exception e) {
            Wanderers.LOGGER.warn("[Wanderers] Could not save settings to {} ({}).", FILE, e.toString());
        }
    }
}
