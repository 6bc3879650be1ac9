// Stand-in for net.minecraft.client.resources.metadata.texture.TextureMetadataSection, written from the mod's calls.
package net.minecraft.client.resources.metadata.texture;

public class TextureMetadataSection {
}
