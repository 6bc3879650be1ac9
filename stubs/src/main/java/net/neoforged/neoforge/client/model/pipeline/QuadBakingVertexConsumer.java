// Stand-in for net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer, written from the mod's calls.
package net.neoforged.neoforge.client.model.pipeline;

public class QuadBakingVertexConsumer {
}
