// Stand-in for Mojang's com.mojang.authlib.GameProfile, written from the mod's calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account identity: UUID and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    @Override
    public String toString() { return "GameProfile{id=" + id + ", name=" + name + "}"; }
}
