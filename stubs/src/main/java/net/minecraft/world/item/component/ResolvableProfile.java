// Stand-in for Minecraft's ResolvableProfile, written from the mod's calls.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

/** The player profile a head shows. */
public record ResolvableProfile(GameProfile gameProfile) {
}
