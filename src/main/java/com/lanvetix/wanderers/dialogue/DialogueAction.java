package com.lanvetix.wanderers.dialogue;

/**
 * Action a dialogue option can fire when the player selects it.
 * {@link #byOrdinal(int)} maps out-of-range ordinals to {@link #NONE}.
 */
public enum DialogueAction {
    /**
     * Ordinals follow declaration order, so inserting or reordering constants changes what an
     * existing ordinal decodes to.
     */
    NONE,

    // Root-state actions.
    ACCEPT_TASK,
    DELIVER,
    RECRUIT,
    DISMISS,

    // Social chat.
    PRAISE,
    JOKE,
    STORY,

    // Pack-member commands.
    CMD_FOLLOW,   // come with me
    CMD_STAY,     // wait here
    CMD_RELAX,    // go rest
    ATTACK_CYCLE,

    BEGIN_INTERACT,
    END_INTERACT,

    GIVE_GIFT,

    // Peacemaker.
    PEACEMAKER_TRUST,
    PEACEMAKER_PRAISE,
    PEACEMAKER_REASSURE,
    PEACEMAKER_PICK,

    // Settlement.
    SETTLE_ASK_PEACEMAKER,
    SETTLE_SELF,

    // Pack authority.
    SET_HOME,
    SET_BED_SELF,
    CLEAR_BED,
    TOGGLE_CLAIRVOYANCE,
    USE_AUTHORITY,
    CYCLE_FORM_POLICY,

    // Pact.
    PACT_OFFER_SELF,
    PACT_SUGGEST,

    // Interactions.
    HEAD_PAT,
    HOLD_HANDS,

    // Advice and rescue.
    ADVISE_HIDE,
    ADVISE_STAY,
    RESCUE,
    DREAM_DISCUSSED,

    // Persuasion.
    PERSUADE_APPEAL,
    PERSUADE_DECEIVE,
    PERSUADE_INTIMIDATE,

    SEND_TO_OWNER,

    // Mercenary services.
    MERC;

    /**
     * Turns a stored or transmitted ordinal back into an action. Any negative ordinal, or one at
     * or past the constant count, yields NONE rather than throwing.
     */
    public static DialogueAction byOrdinal(int ordinal) {
        DialogueAction[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
    }
}
