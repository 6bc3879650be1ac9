package com.lanvetix.wanderers;

import com.lanvetix.wanderers.companion.CompanionEntity;
import com.lanvetix.wanderers.companion.combat.ReactionEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Dev-mode hook slots. Each slot defaults to a no-op implementation and can be replaced at
 * runtime; without a replacement every hook does nothing.
 */
public final class DevHooks {
    private DevHooks() {}

    /** Client-side dev hooks. */
    public interface Client {
        /**
         * The defaults describe the idle state: nothing scripted and no camera path running.
         */
        default boolean scripted() { return false; }
        default void note(String msg) {}
        default void target(String label, int x, int y, int w, int h) {}
        default boolean cameraActive() { return false; }
        /**
         * The default of -1 goes with cameraActive() returning false.
         */
        default float cameraPathTime() { return -1f; }
    }

    /** Server-side dev hooks. */
    public interface Server {
        default void noteDowned(CompanionEntity c,
                DamageSource source, float amount) {}
        default void noteReaction(ReactionEvents.Context r) {}
        default void noteIq(CompanionEntity c, String text) {}
        default void noteGrace(CompanionEntity moon,
                LivingEntity ally) {}
        default void noteInterference(CompanionEntity moon,
                String name) {}
        default void noteVigil(CompanionEntity moon,
                CompanionEntity fallen, float fraction) {}
        default void noteContract(CompanionEntity c) {}
        default void noteBody(CompanionEntity c) {}
        default void noteRaised(CompanionEntity c,
                LivingEntity by) {}
        default void watchDuel(CompanionEntity a,
                CompanionEntity b, long now) {}
    }

    // No-op defaults; the slots below can be replaced at runtime.
    /** True only when the wanderers.dev system property is set. */
    public static boolean tracing() { return TRACING; }
    /**
     * Read once when the class loads. Setting the property later has no effect on tracing().
     */
    private static final boolean TRACING = Boolean.getBoolean("wanderers.dev");

    /**
     * Replace with an instance that overrides only the hooks it needs. Every other method keeps
     * its no-op default.
     */
    public static Client client = new Client() {};
    public static Server server = new Server() {};
}
