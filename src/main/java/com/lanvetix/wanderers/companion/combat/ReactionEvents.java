package com.lanvetix.wanderers.companion.combat;

import com.lanvetix.wanderers.DevHooks;
import com.lanvetix.wanderers.companion.CompanionEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The public reaction event. Every reaction is handed, as one thin Context, to the built-in
 * consumers and then to any listener registered through {@link #listen}.
 */
public final class ReactionEvents {
    private ReactionEvents() {}

    /**
     * A reaction's moment.
     *
     * @param aura       the element already on the victim
     * @param trigger    the element that set off the reaction
     * @param source     who struck; null when there is no attacker
     * @param pos        where the reaction happened
     * @param moon       the Moon companion tied to the reaction, or null
     */
    public record Context(ElementSystem.Reaction type, Element aura, Element trigger,
            @Nullable LivingEntity source, LivingEntity victim,
            Vec3 pos, @Nullable CompanionEntity moon) {
        /** True when a Moon companion is tied to this reaction. */
        public boolean lunar() {
            return moon != null;
        }
    }

    /**
     * Iteration reads a snapshot, so a listener added during fire() is first called on the next
     * reaction.
     */
    private static final List<Consumer<Context>> LISTENERS = new CopyOnWriteArrayList<>();

    /** Subscribes a listener to every fired reaction. */
    public static void listen(Consumer<Context> listener) {
        // There is no de-duplication or removal. Adding the same listener twice makes it run
        // twice.
        LISTENERS.add(listener);
    }

    /** Hands the reaction to the built-in consumers, then to every registered listener. */
    static void fire(Context ctx) {
        // Built-ins run first, in this fixed order. An exception from any of them stops everything
        // after it, including listeners.
        DevHooks.server.noteReaction(ctx);
        EternalTides.onReaction(ctx);
        ReactionFx.onReaction(ctx);
        BattleIqEvents.onReaction(ctx);
        // Listeners run in the order they were registered.
        for (Consumer<Context> l : LISTENERS) {
            l.accept(ctx);
        }
    }
}
