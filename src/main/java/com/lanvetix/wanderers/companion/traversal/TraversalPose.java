/*
 * Defines the companion's traversal and evasion poses, each with a clip name, a loop flag and
 * fallback clip names. Poses travel as a byte id, which is the constant's ordinal, and byId maps
 * an id back to a pose, with any unknown id giving NONE.
 */
package com.lanvetix.wanderers.companion.traversal;

public enum TraversalPose {
    /**
     * NONE has a null clip and no fallbacks, and it is what byId returns for a bad id.
     */
    NONE(null, false),

    POUNCE_START("pounce_start", false, "jumpup", "sprintjumpupR"),
    POUNCE_AIR("pounce_air", true, "fall_loop", "fall", "jumpup"),
    POUNCE_LAND("pounce_land", false, "land", "land_run"),
    POUNCE_LAND_HIGH("pounce_land_high", false, "land_high", "land"),
    POUNCE_LAND_LEDGE("pounce_land_ledge", false, "land", "crouch"),
    HANG("hang_idle", true, "idle"),
    HANG_SHIMMY_LEFT("hang_shimmy_left", true, "hang_idle", "idle"),
    HANG_SHIMMY_RIGHT("hang_shimmy_right", true, "hang_idle", "idle"),
    HANG_CLIMB_UP("hang_climb_up", false, "jumpup", "idle"),
    DROP_TO_HANG("drop_to_hang", false, "crouch", "idle"),
    BALANCE_IDLE("balance_idle", true, "idle"),
    BALANCE_WALK("balance_walk", true, "walk"),
    BALANCE_RUN("balance_run", true, "balance_walk", "sprint", "walk"),
    PERCH_IDLE("perch_idle", true, "crouch", "idle"),
    PERCH_DROP_ATTACK("perch_drop_attack", false, "attack"),
    VAULT("vault", false, "sprintjumpupR", "jumpup"),
    STAND_TO_CEILING("stand_to_ceiling", false, "jumpup"),
    CEILING_IDLE("ceiling_idle", true, "idle"),
    CEILING_WALK("ceiling_walk", true, "walk"),
    CEILING_RUN("ceiling_run", true, "sprint", "walk"),
    CEILING_TO_FALL("ceiling_to_fall", false, "fall_loop", "fall"),
    STAND_TO_WALL("stand_to_wall", false, "jumpup"),
    WALL_CLING("wall_cling_idle", true, "hang_idle", "idle"),
    WALL_MOVE_LEFT("wall_move_left", true, "hang_shimmy_left", "idle"),
    WALL_MOVE_RIGHT("wall_move_right", true, "hang_shimmy_right", "idle"),
    WALL_CLIMB_ONTO_TOP("wall_climb_onto_top", false, "hang_climb_up", "jumpup"),

    /**
     * evade() tests an ordinal range, so every evade pose must stay between EVADE_BACK and
     * DODGE_ATTACK_BACK, and other poses must not be placed inside that span.
     */
    EVADE_BACK("evade_back", false, "dodge"),
    EVADE_FORWARD("evade_forward", false, "dodge"),
    EVADE_LEFT("evade_left", false, "dodge_left", "dodge"),
    EVADE_RIGHT("evade_right", false, "dodge_right", "dodge"),
    EVADE_SHORT_LEFT("evade_short_left", false, "dodge_left", "dodge"),
    EVADE_SHORT_RIGHT("evade_short_right", false, "dodge_right", "dodge"),
    EVADE_OVER("evade_over", false, "jumpup"),
    DODGE_ATTACK_BACK("dodge_attack_back", false, "attack");

    /**
     * Cached once, because values() builds a new array on each call.
     */
    private static final TraversalPose[] VALUES = values();

    private final String clip;
    private final boolean loop;
    private final String[] fallbacks;

    public boolean evade() {
        return ordinal() >= EVADE_BACK.ordinal() && ordinal() <= DODGE_ATTACK_BACK.ordinal();
    }

    TraversalPose(String clip, boolean loop, String... fallbacks) {
        this.clip = clip;
        this.loop = loop;
        this.fallbacks = fallbacks;
    }

    public String clip() {
        return clip;
    }

    public boolean loops() {
        return loop;
    }

    public String[] fallbacks() {
        return fallbacks;
    }

    /**
     * Since the id is the ordinal, inserting or reordering constants changes the ids: EVADE_BACK
     * is 27 now. Past 127 the byte cast would wrap negative and byId would yield NONE.
     */
    public byte id() {
        return (byte) ordinal();
    }

    public static TraversalPose byId(byte id) {
        // An id such as -1 or 35 is outside 0..34 and maps to NONE instead of throwing.
        return id >= 0 && id < VALUES.length ? VALUES[id] : NONE;
    }
}
