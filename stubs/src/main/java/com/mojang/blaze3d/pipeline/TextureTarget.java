// Stand-in for com.mojang.blaze3d.pipeline.TextureTarget, written from the mod's calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
