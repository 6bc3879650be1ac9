// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher, written from the mod's calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
