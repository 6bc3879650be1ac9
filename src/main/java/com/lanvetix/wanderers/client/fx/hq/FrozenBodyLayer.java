package com.lanvetix.wanderers.client.fx.hq;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The frozen body - every living entity's model re-drawn over its own pose with the frozen
 * texture, translucent, fading in as the entity nears being fully frozen.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FrozenBodyLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    /** packed light at full block and sky brightness. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    public FrozenBodyLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // only from 20 ticks before the entity is fully frozen
        int ticks = entity.getTicksFrozen();
        int need = entity.getTicksRequiredToFreeze();
        // Drawn only from 20 ticks before the entity is fully frozen, and never while it is
        // invisible.
        if (ticks < need - 20 || entity.isInvisible()) return;
        ReactionHq hq = ReactionHq.get();
        // Without a loaded frozen texture, nothing is drawn.
        if (hq == null || hq.frozenBody == null) return;
        // ramps in over 40 ticks from that point
        float a = Mth.clamp((ticks - (need - 20)) / 40f, 0f, 1f) * hq.frozenBodyAlpha;
        // Near-zero alpha is skipped rather than drawn.
        if (a <= 0.01f) return;
        // untinted white; the fade rides the alpha channel
        int colour = FastColor.ARGB32.color((int) (a * 255f), 255, 255, 255);
        getParentModel().renderToBuffer(pose,
                buffers.getBuffer(RenderType.entityTranslucent(hq.frozenBody)),
                FULL_BRIGHT, OverlayTexture.NO_OVERLAY, colour);
    }

    @SubscribeEvent
    static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // every living entity renderer, then the player skin renderers
        for (EntityType<?> type : event.getEntityTypes()) {
            EntityRenderer<?> r = event.getRenderer(type);
            if (r instanceof LivingEntityRenderer living) {
                // A raw cast, since the renderer's type parameters are unknown here.
                living.addLayer(new FrozenBodyLayer<>((RenderLayerParent) living));
            }
        }
        // Player renderers are reached by skin model, not through getEntityTypes.
        for (PlayerSkin.Model skin : event.getSkins()) {
            EntityRenderer<?> r = event.getSkin(skin);
            if (r instanceof LivingEntityRenderer living) {
                living.addLayer(new FrozenBodyLayer<>((RenderLayerParent) living));
            }
        }
    }
}
