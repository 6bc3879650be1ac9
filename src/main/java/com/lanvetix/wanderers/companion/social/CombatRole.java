package com.lanvetix.wanderers.companion.social;

/**
 * What a companion is for in a fight.
 */
public enum CombatRole {
    HEALER("Healer"), BRUISER("Bruiser"), CASTER("Caster"), SUPPORT("Support"),
    TANK("Tank"), DUELIST("Duelist"), PALADIN("Paladin"), ASSASSIN("Assassin"), SUMMONER("Summoner");

    /** The role's name, as a player would hear it. */
    public final String displayName;

    /**
     * displayName is fixed per constant and read as is; name() stays the upper-case constant name.
     */
    CombatRole(String displayName) {
        this.displayName = displayName;
    }
}
