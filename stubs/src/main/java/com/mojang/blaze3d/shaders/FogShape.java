// Stand-in for Mojang's com.mojang.blaze3d.shaders.FogShape, written from the mod's calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE, CYLINDER
}
