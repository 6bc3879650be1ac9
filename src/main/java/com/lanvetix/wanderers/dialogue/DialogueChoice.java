package com.lanvetix.wanderers.dialogue;

import com.lanvetix.wanderers.companion.RecruitReq;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * A player choice in a dialogue node.
 *
 * <p>{@code required} is null when nothing has to be handed over; delivery
 * choices carry the requirement and use {@link DialogueAction#DELIVER}.
 *
 * <p>{@code targetEntityId} carries an extra target id for the action; it is 0
 * when the choice has none.
 */
public record DialogueChoice(
        String text,
        String nextNodeId,
        @Nullable RecruitReq required,
        DialogueAction action,
        int targetEntityId
) {

    public DialogueChoice(String text, String nextNodeId, @Nullable RecruitReq required, DialogueAction action) {
        // Choices built through this constructor carry no target, so targetEntityId is 0.
        this(text, nextNodeId, required, action, 0);
    }

    public static DialogueChoice of(String text, String nextNodeId) {
        // A plain navigation choice: no requirement, no action, only moves to nextNodeId.
        return new DialogueChoice(text, nextNodeId, null, DialogueAction.NONE);
    }

    /** An action choice that carries a target id. */
    public static DialogueChoice actTarget(String text, String nextNodeId, DialogueAction action, int targetEntityId) {
        // The target is passed as given; 0 is also the value used for "no target", so callers
        // cannot tell a real id of 0 apart from none.
        return new DialogueChoice(text, nextNodeId, null, action, targetEntityId);
    }

    public static DialogueChoice accept(String text, String nextNodeId) {
        return new DialogueChoice(text, nextNodeId, null, DialogueAction.ACCEPT_TASK);
    }

    public static DialogueChoice deliver(String text, String nextNodeId, Item item) {
        // The requirement is a single item; the DELIVER action is what makes the requirement
        // matter.
        return new DialogueChoice(text, nextNodeId, RecruitReq.of(item), DialogueAction.DELIVER);
    }

    /** Tag form of {@link #deliver}. */
    public static DialogueChoice deliverTag(String text, String nextNodeId, TagKey<Item> tag) {
        return new DialogueChoice(text, nextNodeId, RecruitReq.ofTag(tag), DialogueAction.DELIVER);
    }

    /**
     * No requirement and target 0; use actTarget when the action needs an id.
     */
    public static DialogueChoice act(String text, String nextNodeId, DialogueAction action) {
        return new DialogueChoice(text, nextNodeId, null, action);
    }

    public @Nullable RecruitReq required() {
        return required;
    }
}
