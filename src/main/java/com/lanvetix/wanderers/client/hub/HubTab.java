/*
 * Defines the fixed set of hub tabs, each holding a display label and a one-line description that
 * accessors return unchanged. values() gives them in the order listed, so WARNING comes first and
 * SETTINGS last.
 */
package com.lanvetix.wanderers.client.hub;

/**
 * The hub's tabs, each with its label and a short description.
 */
public enum HubTab {
    /**
     * Declared first, so it has ordinal 0 and is values()[0].
     */
    WARNING("Warning", "About this edition: no install manager and no add-ons here"),
    HOME("Home", "Welcome — about Wanderers Across Worlds and its add-ons"),
    COMPANIONS("Companions", "Browse and install companions, grouped by their world"),
    CHRONICLE("Chronicle", "Where everyone is, and what they remember of the journey"),
    CREDITS("Credits", "The creators behind every model, texture and companion"),
    SYNC("Sync", "Update everything at once and share your roster with a sync code"),
    SETTINGS("Settings", "Your preferences for the hub and the companion catalogue");

    /**
     * The short name; description holds the longer one-line text.
     */
    private final String label;
    private final String description;

    HubTab(String label, String description) {
        this.label = label;
        this.description = description;
    }

    public String label() {
        return label;
    }

    public String description() {
        return description;
    }
}
