// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer, written from the mod's calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/** Draws players (humanoid boxes) with the default skin of their arm model. */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> {
    private final ResourceLocation skin;

    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new HumanoidModel<>(), 0.5f);
        this.skin = ResourceLocation.withDefaultNamespace(slim ? "textures/entity/player/slim/alex.png"
                : "textures/entity/player/wide/steve.png");
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return skin;
    }
}
