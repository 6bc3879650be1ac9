/*
 * Supplies the euthymia dimension's client look: a DimensionSpecialEffects registered as
 * wanderers:euthymia through the nested mod-bus listener, a sky drawn by EuthymiaSkyRenderer and a
 * lightmap tinted by a fixed air colour. On the game bus, the fog colour and fog distance are
 * overridden, but only while the client's level is the EuthymiaPlane.KEY dimension.
 */
package com.lanvetix.wanderers.client.render;

import com.lanvetix.wanderers.world.EuthymiaPlane;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT)
public final class EuthymiaSkyEffects extends DimensionSpecialEffects {

    /**
     * The sky renderer's horizon colour is reused as the fog colour, both here and in onFogColour.
     */
    private static final Vec3 CRIMSON = new Vec3(EuthymiaSkyRenderer.HORIZON[0], EuthymiaSkyRenderer.HORIZON[1], EuthymiaSkyRenderer.HORIZON[2]);

    private static final Vector3f AIR_LIGHT = new Vector3f(0.82f, 0.44f, 0.5f);

    public EuthymiaSkyEffects() {
        // A NaN cloud height turns clouds off, and SkyType.NONE leaves the sky entirely to
        // renderSky.
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @Override
    public Vec3 getBrightnessDependentFogColor(Vec3 fogColor, float brightness) {
        return CRIMSON;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, Matrix4f modelViewMatrix, Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        setupFog.run();
        // Time is given in seconds; for example, game time 40 with partial tick 0.5 gives 2.025.
        // Returning true marks the sky as already drawn.
        EuthymiaSkyRenderer.render(modelViewMatrix, (level.getGameTime() + partialTick) / 20.0f, camera.getPosition());
        return true;
    }

    @Override
    public boolean isFoggyAt(int x, int z) {
        return false;
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken, float blockLightRedFlicker, float skyLight, int pixelX, int pixelY, Vector3f colors) {
        // The fully lit corner is left untouched; elsewhere sky light raises every channel
        // before the result is tinted by the air colour.
        if (pixelX == 15 && pixelY == 15) return;
        // For example, pixelY 6 gives 0.4, so a channel at 0.2 rises to 0.4. After multiplying by
        // AIR_LIGHT the result is (0.328, 0.176, 0.2).
        float air = pixelY / 15f;
        colors.set(Math.max(colors.x, air), Math.max(colors.y, air), Math.max(colors.z, air));
        colors.set(Math.min(colors.x, 1f), Math.min(colors.y, 1f), Math.min(colors.z, 1f)).mul(AIR_LIGHT);
    }

    /**
     * This method is not subscribed itself; the nested mod-bus class calls it.
     */
    static void onRegister(RegisterDimensionSpecialEffectsEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath("wanderers", "euthymia"), new EuthymiaSkyEffects());
    }

    /**
     * Registration of special effects fires on the mod bus, while the outer class listens on the
     * default game bus.
     */
    @EventBusSubscriber(modid = "wanderers", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    static final class ModBusEvents {
        @SubscribeEvent
        static void onRegisterEffects(RegisterDimensionSpecialEffectsEvent event) {
            onRegister(event);
        }
    }

    @SubscribeEvent
    static void onFogColour(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !EuthymiaPlane.KEY.equals(mc.level.dimension())) return;
        event.setRed((float) CRIMSON.x);
        event.setGreen((float) CRIMSON.y);
        event.setBlue((float) CRIMSON.z);
    }

    @SubscribeEvent
    static void onFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !EuthymiaPlane.KEY.equals(mc.level.dimension())) return;
        // The fog ends no farther than 230 blocks and starts at 85% of that distance, so it spans
        // 195.5 to 230 at most.
        float far = Math.min(event.getFarPlaneDistance(), 230f);
        event.setNearPlaneDistance(far * 0.85f);
        event.setFarPlaneDistance(far);
        // Cancelling the event is what makes the changed fog distances take effect.
        event.setCanceled(true);
    }
}
