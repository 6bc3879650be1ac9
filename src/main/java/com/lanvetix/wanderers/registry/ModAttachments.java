package com.lanvetix.wanderers.registry;

import com.mojang.serialization.Codec;
import com.lanvetix.wanderers.companion.combat.ChillData;
import com.lanvetix.wanderers.companion.combat.ElementAura;
import com.lanvetix.wanderers.companion.combat.MarkData;
import com.lanvetix.wanderers.companion.combat.ReactionState;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Types built without serialize, such as chill, aura, reaction state, mark, siege owner and the
 * moon blessing time, are lost when the holder unloads or the world reloads. Only types that are
 * serialized and also marked copyOnDeath carry over to the respawned player. MOON_SHAPED is saved
 * but resets to false on death.
 */
public final class ModAttachments {

    /**
     * Ids are namespaced, e.g. "wanderers:chill". This register must be added to the mod event
     * bus, or the suppliers below throw on get().
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "wanderers");

    /** Chill status; not serialized. */
    public static final Supplier<AttachmentType<ChillData>> CHILL =
            ATTACHMENT_TYPES.register("chill", () ->
                    AttachmentType.builder(() -> ChillData.EMPTY).build());

    /** Element aura; not serialized. */
    public static final Supplier<AttachmentType<ElementAura>> ELEMENT_AURA =
            ATTACHMENT_TYPES.register("element_aura", () ->
                    AttachmentType.builder(() -> ElementAura.NONE).build());

    /** Reaction system state; a fresh instance per holder, not serialized. */
    public static final Supplier<AttachmentType<ReactionState>> REACTION_STATE =
            ATTACHMENT_TYPES.register("reaction_state", () ->
                    AttachmentType.builder(ReactionState::new).build());

    /** Mark status; not serialized. */
    public static final Supplier<AttachmentType<MarkData>> MARK =
            ATTACHMENT_TYPES.register("mark", () ->
                    AttachmentType.builder(() -> MarkData.NONE).build());

    /** Moon-shaped flag; saved, but not kept through death. */
    public static final Supplier<AttachmentType<Boolean>> MOON_SHAPED =
            ATTACHMENT_TYPES.register("moon_shaped", () ->
                    AttachmentType.builder(() -> Boolean.FALSE)
                            .serialize(Codec.BOOL)
                            .build());

    /** Whether Euthymia has been seen. Persists through death. */
    public static final Supplier<AttachmentType<Boolean>> EUTHYMIA_SEEN =
            ATTACHMENT_TYPES.register("euthymia_seen", () ->
                    AttachmentType.builder(() -> false)
                            .serialize(Codec.BOOL)
                            .copyOnDeath()
                            .build());

    /** Progress through the Columbina quest. Persists through death. */
    public static final Supplier<AttachmentType<Integer>> COLUMBINA_QUEST =
            ATTACHMENT_TYPES.register("columbina_quest", () ->
                    AttachmentType.builder(() -> 0)
                            .serialize(Codec.INT)
                            .copyOnDeath()
                            .build());

    /** The last dream told; empty when none. Persists through death. */
    public static final Supplier<AttachmentType<String>> COLUMBINA_DREAM_TOLD =
            ATTACHMENT_TYPES.register("columbina_dream_told", () ->
                    AttachmentType.builder(() -> "")
                            .serialize(Codec.STRING)
                            .copyOnDeath()
                            .build());

    /** Siege owner id; -1 when none. */
    public static final Supplier<AttachmentType<Integer>> SIEGE_OWNER =
            ATTACHMENT_TYPES.register("siege_owner", () ->
                    AttachmentType.builder(() -> -1).build());

    /** Game time until which the moon blessing holds (0 = not blessed). */
    public static final Supplier<AttachmentType<Long>> MOON_BLESSING_UNTIL =
            ATTACHMENT_TYPES.register("moon_blessing_until", () ->
                    AttachmentType.builder(() -> 0L).build());

    /**
     * Holds only static registrations and is never instantiated. REACTION_STATE builds a new
     * object per holder. The other defaults hand the same value to every holder.
     */
    private ModAttachments() {}
}
