package com.lanvetix.wanderers.client.render;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ZombieRenderer;

/**
 * The vanilla zombie renderer wearing a purple energy aura.
 */
public class CorruptedBossRenderer extends ZombieRenderer {

    public CorruptedBossRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Drawn after the base zombie layers, over the model.
        this.addLayer(new CorruptAuraLayer(this));
    }
}
