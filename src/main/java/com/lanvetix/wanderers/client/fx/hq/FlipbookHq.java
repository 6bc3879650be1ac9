package com.lanvetix.wanderers.client.fx.hq;

import com.lanvetix.wanderers.Wanderers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A flipbook's frames, loaded when a move needs them and released once the
 * book has gone unused for {@link #IDLE_MS}. Loads run on the background
 * executor, a few started per tick.
 */
@OnlyIn(Dist.CLIENT)
final class FlipbookHq {

    /** how long a book may go unused before its frames are released */
    private static final long IDLE_MS = 30_000L;
    /** frame loads started per tick */
    private static final int STARTS_PER_FRAME = 10;

    /**
     * when is the book's delay plus the frame index, so frame i of a book with delay 2 sorts at
     * 2+i.
     */
    private record Pending(ResourceLocation frame, float when) {}

    /** frames still to load, ordered by when they are first shown */
    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();
    /** books with frames loaded - the idle release walks this alone */
    private static final List<FlipbookHq> LOADED = new ArrayList<>();
    /** frames whose load has completed */
    private static final Set<ResourceLocation> READY = new HashSet<>();
    /** bumped by reset, so loads started before it are released when they complete */
    private static int generation;

    final ResourceLocation[] frames;
    private final int resolution;
    private final float delay;

    private boolean loaded;
    private long lastUsed;

    FlipbookHq(ResourceLocation[] frames, int resolution, float delay) {
        this.frames = frames;
        this.resolution = resolution;
        this.delay = delay;
    }

    /**
     * Marks the books as used and queues the frames of those not yet loaded.
     */
    static void prepare(List<FlipbookHq> books) {
        long now = Util.getMillis();
        List<Pending> added = new ArrayList<>();
        for (FlipbookHq b : books) {
            b.lastUsed = now;
            if (b.loaded) continue;
            // Set when queued, not when the load completes, so a book already in the queue is
            // never queued twice.
            b.loaded = true;
            LOADED.add(b);
            for (int i = 0; i < b.frames.length; i++) {
                added.add(new Pending(b.frames[i], b.delay + i));
            }
        }
        if (added.isEmpty()) return;
        // Only this batch is sorted. It is appended after what is already queued, so earlier
        // batches still load first.
        added.sort(Comparator.comparingDouble(Pending::when));
        QUEUE.addAll(added);
        Wanderers.LOGGER.debug("[Wanderers] flipbooks loading: {} MB in video memory",
                megabytes());
    }

    /** The given frame's texture if its load has completed, else null. */
    ResourceLocation ready(int frame) {
        lastUsed = Util.getMillis();
        ResourceLocation rl = frames[frame];
        // Null until the frame's preload completes; callers must handle it.
        return READY.contains(rl) ? rl : null;
    }

    /** Releases every loaded frame and drops all pending loads. */
    static void reset() {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        for (FlipbookHq b : LOADED) {
            for (ResourceLocation rl : b.frames) textures.release(rl);
            b.loaded = false;
        }
        LOADED.clear();
        READY.clear();
        QUEUE.clear();
        generation++;
    }

    /**
     * Starts a few loads; once the queue is empty, releases the books that
     * have sat idle. The load itself runs on the background executor.
     */
    static void tick() {
        // QUEUE only holds frames of books in LOADED, so there is nothing to start either.
        if (LOADED.isEmpty()) return;
        TextureManager textures = Minecraft.getInstance().getTextureManager();

        for (int i = 0; i < STARTS_PER_FRAME && !QUEUE.isEmpty(); i++) {
            ResourceLocation rl = QUEUE.poll().frame;
            int gen = generation;
            // the frame is marked ready when its load completes, or released if reset ran meanwhile
            textures.preload(rl, Util.backgroundExecutor())
                    .thenRun(() -> {
                        if (gen == generation) READY.add(rl);
                        else textures.release(rl);
                    });
        }
        // Idle release waits for the queue to drain, so no book is released while its frames are
        // still queued.
        if (!QUEUE.isEmpty()) return;

        long now = Util.getMillis();
        boolean released = false;
        var it = LOADED.iterator();
        while (it.hasNext()) {
            FlipbookHq b = it.next();
            // lastUsed is refreshed by prepare and by every ready call.
            if (now - b.lastUsed < IDLE_MS) continue;
            for (ResourceLocation rl : b.frames) {
                textures.release(rl);
                READY.remove(rl);
            }
            b.loaded = false;
            it.remove();
            released = true;
        }
        if (released) {
            Wanderers.LOGGER.debug("[Wanderers] flipbooks released: {} MB left",
                    megabytes());
        }
    }

    private static long megabytes() {
        long bytes = 0;
        for (FlipbookHq b : LOADED) {
            // Estimated at 4 bytes per pixel. For example, 32 frames at 512 give 32*512*512*4 =
            // 33,554,432 bytes, or 32 MB. Frames still queued are counted too.
            bytes += (long) b.frames.length * b.resolution * b.resolution * 4L;
        }
        return Math.round(bytes / (1024.0 * 1024.0));
    }
}
