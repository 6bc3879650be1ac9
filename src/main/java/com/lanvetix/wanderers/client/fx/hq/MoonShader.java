/*
 * Loads a "moon" shader on the mod bus and draws moon quads with it. The loaded ShaderInstance is
 * kept in a static field. Material turns a JSON material into textures and float arrays, with
 * defaults for anything missing, linearised colours, and textures dropped when the resource
 * manager lacks them. type() builds one translucent RenderType per Material and caches it. That
 * RenderType binds the base, normal and star textures and calls apply before drawing to upload the
 * material's uniforms. type() returns null until the shader is loaded and while IrisCompat reports
 * no shader pack in use.
 */
package com.lanvetix.wanderers.client.fx.hq;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.client.fx.LateFx;
import com.lanvetix.wanderers.client.render.IrisCompat;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The HQ moon as a normal world-space RenderType in the entity vertex
 * format, used only while a shader pack is in use.
 */
public final class MoonShader extends RenderType {
    /**
     * Written only by the registration callback and read fresh by type() and apply, so both treat
     * null as "not loaded yet".
     */
    @Nullable
    private static ShaderInstance shader;
    private static final boolean USE_NORMAL_MAP = false;

    @EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent
        static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
            // The vertex format given here must match the NEW_ENTITY format used by the RenderType
            // built in type().
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("wanderers", "moon"),
                            DefaultVertexFormat.NEW_ENTITY),
                    loaded -> shader = loaded);
        }
    }

    /**
     * Everything a moon instance needs, pulled from its material: the
     * textures, the tiling and the tints. A texture that cannot be found is
     * dropped.
     */
    public static final class Material {
        /**
         * parse() discards a Material whose base is null, so type() binds it without a check.
         */
        final ResourceLocation base;
        /** Null when the material's normal flag is off or the texture is missing. */
        final ResourceLocation normal;
        /**
         * A fixed star texture under root, or null if that resource is absent; params[3] records
         * which.
         */
        final ResourceLocation stars;
        /** xy scale, zw offset, for base and normal maps. */
        final float[] baseST;
        final float[] normalST;
        /**
         * Linear rgb from _BaseColor; its alpha is read but apply always sends 1.
         */
        final float[] baseColor;
        /** rgb fresnel tint (linearised), a power. */
        final float[] fresnel;
        final float[] color;
        /** fresnel scale, normal scale, reserved, star-layer flag. */
        final float[] params;
        /**
         * Starts at zero; apply sends it as Centre with w set to 1.
         */
        final float[] centre = new float[3];

        private Material(JsonObject material, String root) {
            JsonObject tex = getObject(material, "textures");
            JsonObject fl = getObject(material, "floats");
            JsonObject co = getObject(material, "colors");
            base = texture(tex, "_BaseTex", root);
            // When the flag is missing, the default of 1.0 passes the 0.5 test and the normal
            // texture is looked up; a stored 0 turns it off.
            ResourceLocation normalTex = getFloat(fl, "_NormalTexToggle", 1.0f) > 0.5f
                    ? texture(tex, "_NormalTex", root)
                    : null;
            normal = normalTex;
            stars = present(ReactionHq.rl(root, "tex/raw/eff_universe_12.png"));
            baseST = getScaleOffset(tex, "_BaseTex");
            normalST = getScaleOffset(tex, "_NormalTex");
            baseColor = toLinear(getColor(co, "_BaseColor", 1.0f));
            // The default of 0 gives black, and 0 raised to 2.2 stays 0, so an absent fresnel
            // colour adds nothing.
            float[] fresnelColor = toLinear(getColor(co, "_FresnelColor", 0.0f));
            fresnel = new float[]{
                    fresnelColor[0], fresnelColor[1], fresnelColor[2],
                    getFloat(fl, "_FresnelPower", 5.0f)};
            color = toLinear(getColor(co, "_Color", 1.0f));
            params = new float[]{
                    getFloat(fl, "_FresnelScale", 1.0f),
                    getFloat(fl, "_NormalScale", 1.0f),
                    0.0f,
                    stars != null ? 1.0f : 0.0f};
        }

        /**
         * Reads a moon material, or null if it cannot be read or has no base
         * texture — the moon then keeps its baked texture.
         */
        @Nullable
        public static Material parse(JsonObject material, String root) {
            // Gson throws RuntimeExceptions for bad input, for example a non-numeric string in
            // getAsFloat, a wrong-typed member cast, or a one-element scale array. All of these
            // end up here instead of failing the caller.
            try {
                Material parsed = new Material(material, root);
                return parsed.base != null ? parsed : null;
            } catch (RuntimeException e) {
                Wanderers.LOGGER.warn(
                        "HQ Kit: a moon material could not be read ({}); its baked texture stays",
                        e.toString());
                return null;
            }
        }
    }

    /**
     * Material does not override equals, so entries are keyed by identity: two Materials parsed
     * from the same JSON get separate RenderTypes. Keys are weak, so an entry can be cleared once
     * its Material is unreachable elsewhere.
     */
    private static final Map<Material, RenderType> TYPES = new
            WeakHashMap<>();

    @Nullable
    public static RenderType type(Material material) {
        // Checked on every call, and a null result is not cached, so the RenderType becomes
        // available as soon as both conditions hold.
        if (shader == null || !IrisCompat.isShaderPackInUse()) {
            return null;
        }
        // Texture slots are added in order base, normal, stars, and the shader's samplers depend
        // on that order. The buffer is 1536 bytes, with no crumbling and no sort on upload.
        return TYPES.computeIfAbsent(material, mat -> create("wanderers_fx_moon",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                        .setTextureState(RenderStateShard.MultiTextureStateShard.builder()
                                .add(mat.base, false, false)
                                // The colour map stands in for a missing normal or star texture.
                                .add(mat.normal != null ? mat.normal : mat.base, false, false)
                                .add(mat.stars != null ? mat.stars : mat.base, false, false)
                                .build())
                        .setTexturingState(new RenderStateShard.TexturingStateShard(
                                "wanderers_moon_uniforms", CommonRamp.weakly(mat, MoonShader::apply), () -> {}))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_DEPTH_WRITE)
                        .createCompositeState(false)));
    }

    private static void apply(Material material) {
        // Reads the static field into a local so a single call uses the same instance for the null
        // check and every upload.
        ShaderInstance shader = MoonShader.shader;
        if (shader == null) {
            return;
        }
        // safeGetUniform gives a no-op uniform when the shader has no uniform by that name, so a
        // missing name is ignored and does not throw.
        shader.safeGetUniform("BaseST").set(
                material.baseST[0], material.baseST[1], material.baseST[2], material.baseST[3]);
        shader.safeGetUniform("NormalST").set(
                material.normalST[0], material.normalST[1],
                material.normalST[2], material.normalST[3]);
        shader.safeGetUniform("BaseColor").set(
                material.baseColor[0], material.baseColor[1], material.baseColor[2], 1.0f);
        shader.safeGetUniform("Fresnel").set(
                material.fresnel[0], material.fresnel[1], material.fresnel[2], material.fresnel[3]);
        shader.safeGetUniform("Tint").set(
                material.color[0], material.color[1], material.color[2], 1.0f);
        shader.safeGetUniform("Params").set(
                material.params[0], material.params[1], material.params[2], material.params[3]);
        shader.safeGetUniform("Centre").set(
                material.centre[0], material.centre[1], material.centre[2], 1.0f);
        shader.safeGetUniform("EyeToWorld").set(LateFx.eyeToWorld());
    }

    private static JsonObject getObject(JsonObject object, String key) {
        // A missing or non-object section becomes an empty object, so every later lookup falls
        // back to its default instead of hitting null.
        return object.has(key) && object.get(key).isJsonObject()
                ? object.getAsJsonObject(key) : new JsonObject();
    }

    private static float getFloat(JsonObject fl, String key, float defaultValue) {
        JsonElement element = fl.get(key);
        // A primitive that is not a number, such as "abc" or true, throws NumberFormatException,
        // which parse catches.
        return element != null && element.isJsonPrimitive()
                ? element.getAsFloat() : defaultValue;
    }

    private static float[] getColor(JsonObject co, String key, float defaultValue) {
        float[] values = {defaultValue, defaultValue, defaultValue, 1.0f};
        if (co.has(key) && co.get(key).isJsonArray()) {
            JsonArray array = co.getAsJsonArray(key);
            // Copies at most four entries: [0.5, 0.5, 0.5] keeps alpha at 1, and entries past the
            // fourth are ignored.
            for (int i = 0; i < Math.min(4, array.size()); i++) {
                values[i] = array.get(i).getAsFloat();
            }
        }
        return values;
    }

    /**
     * Converts the rgb channels from sRGB to linear light with a 2.2 gamma,
     * in place.
     */
    private static float[] toLinear(float[] colour) {
        for (int i = 0; i < 3; i++) {
            // Negatives clamp to 0 first; for example 0.5 becomes 0.5^2.2 ≈ 0.218. Alpha at index
            // 3 is left as it is.
            colour[i] = (float) Math.pow(Math.max(0.0f, colour[i]), 2.2);
        }
        return colour;
    }

    private static float[] getScaleOffset(JsonObject tex, String slot) {
        // Defaults are scale 1,1 and offset 0,0. A scale or offset array with fewer than two
        // entries throws, which parse catches.
        float[] values = {1.0f, 1.0f, 0.0f, 0.0f};
        if (tex.has(slot) && tex.get(slot).isJsonObject()) {
            JsonObject slotObject = tex.getAsJsonObject(slot);
            if (slotObject.has("scale")) {
                JsonArray array = slotObject.getAsJsonArray("scale");
                values[0] = array.get(0).getAsFloat();
                values[1] = array.get(1).getAsFloat();
            }
            if (slotObject.has("offset")) {
                JsonArray array = slotObject.getAsJsonArray("offset");
                values[2] = array.get(0).getAsFloat();
                values[3] = array.get(1).getAsFloat();
            }
        }
        return values;
    }

    @Nullable
    private static ResourceLocation texture(JsonObject tex, String slot, String root) {
        if (!tex.has(slot) || !tex.get(slot).isJsonObject()) {
            return null;
        }
        JsonElement name = tex.getAsJsonObject(slot).get("name");
        if (name == null || !name.isJsonPrimitive() || name.getAsString().isEmpty()) {
            return null;
        }
        // For example "Moon Base" becomes "moon_base", giving tex/raw/moon_base.png under root.
        // Every character outside a-z, 0-9, '_', '.' and '-' turns into '_'.
        String safe = name.getAsString().toLowerCase(
                Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        return present(ReactionHq.rl(root, "tex/raw/" + safe + ".png"));
    }

    @Nullable
    private static ResourceLocation present(ResourceLocation location) {
        // getResource returns an Optional, so absence yields null rather than an exception.
        return Minecraft.getInstance().getResourceManager().getResource(location).isPresent()
                ? location : null;
    }

    /**
     * Never called; extending RenderType gives access to create and to inherited shard constants
     * such as TRANSLUCENT_TRANSPARENCY.
     */
    private MoonShader(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                       boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }
}
