/*
 * Turns a JSON material description into named four-float shader uniforms and a cached render type
 * that draws with a custom "common_ramp" shader over four texture bindings. The mod event bus
 * hands the loaded shader to a static field. Until that happens, and whenever IrisCompat reports
 * no shader pack in use, type returns null. Material.parse builds the uniform map once, and type
 * builds one RenderType per Material and caches it. At draw time the type's texturing setup calls
 * apply, which uploads every stored uniform plus the current animation time to the one shared
 * shader.
 */
package com.lanvetix.wanderers.client.fx.hq;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.lanvetix.wanderers.Wanderers;
import com.lanvetix.wanderers.client.render.IrisCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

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
 * Subclassing RenderType gives access to its protected create factory and the transparency, cull,
 * depth and write-mask constants used in type.
 */
public final class CommonRamp extends RenderType {

    @EventBusSubscriber(modid = "wanderers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent
        static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("wanderers", "common_ramp"),
                            DefaultVertexFormat.NEW_ENTITY),
                    s -> shader = s);
        }
    }

    /**
     * Null until the registration callback has run, so every reader checks it first.
     */
    private static @Nullable ShaderInstance shader;

    public static boolean ready() {
        return shader != null;
    }

    public static final class Material {

        final ResourceLocation base;
        /**
         * Dissolve, mask and noise fall back to base when their slot is absent or names no
         * existing resource, so all four bindings get a texture; the Present uniform records which
         * were real.
         */
        final ResourceLocation dissolve;
        final ResourceLocation mask;
        final ResourceLocation noise;
        /**
         * True only when _DstBlendMode is exactly 1; when the key is absent the default of 10
         * gives translucent blending.
         */
        final boolean additive;
        /**
         * Maps each uniform name to exactly four floats, and insertion order fixes the upload
         * order in apply.
         */
        final Map<String, float[]> uniforms = new LinkedHashMap<>();

        private Material(JsonObject m, String root) {
            JsonObject tex = obj(m, "textures");
            JsonObject fl = obj(m, "floats");
            JsonObject co = obj(m, "colors");

            this.base = texture(tex, "_BaseTex", root);
            ResourceLocation d = texture(tex, "_DissolveTex", root);
            ResourceLocation k = texture(tex, "_MaskTex", root);
            ResourceLocation n = texture(tex, "_NoiseTex", root);
            this.dissolve = d != null ? d : base;
            this.mask = k != null ? k : base;
            this.noise = n != null ? n : base;

            this.additive = f(fl, "_DstBlendMode", 10f) == 1f;

            slot(tex, fl, "_BaseTex", "Base", 0, 0);
            slot(tex, fl, "_DissolveTex", "Diss", f(fl, "_DissolveTexChannelSwitch", 0), f(fl, "_DissolveTexChannelInvert", 0));
            slot(tex, fl, "_MaskTex", "Mask", f(fl, "_MaskTexChannelSwitch", 0), f(fl, "_MaskTexChannelInvert", 0));
            slot(tex, fl, "_NoiseTex", "Noise", f(fl, "_NoiseTexChannelSwitch", 0), f(fl, "_NoiseTexChannelInvert", 0));

            // Only x and y of each mirror colour are used: Mirror1 packs base then dissolve, and
            // Mirror2 packs mask then two zeros.
            float[] mb = col(co, "_BaseTex_MirrorAdapt", 1f);
            float[] md = col(co, "_DissolveTex_MirrorAdapt", 1f);
            float[] mm = col(co, "_MaskTex_MirrorAdapt", 1f);
            put("Mirror1", mb[0], mb[1], md[0], md[1]);
            put("Mirror2", mm[0], mm[1], 0f, 0f);

            // The lerp scaler prefers _BaseTexLerpScaler, then _LerpAlphaScaler, then 1.
            put("BaseAlpha", f(fl, "_BaseTexAlphaChannelSwitch", 3), f(fl, "_BaseTexAlphaChannelInvert", 0),
                    f(fl, "_BaseTexAlphaBrightness", 1),
                    f(fl, "_BaseTexLerpScaler", f(fl, "_LerpAlphaScaler", 1)));
            put("Grad", f(fl, "_BaseTexGradientOffset", 0), f(fl, "_BaseTexGradientSoftness", 1),
                    f(fl, "_BaseTexColorChannelSwitch", 4), f(fl, "_BaseTexColorChannelInvert", 0));
            // The per-texture key wins when present; otherwise the shorter key is read, with white
            // as the default.
            put("ColDark", col(co, co.has("_BaseTexLerpColorDark") ? "_BaseTexLerpColorDark" : "_LerpColorDark", 1f));
            put("ColLight", col(co, co.has("_BaseTexLerpColorLight") ? "_BaseTexLerpColorLight" : "_LerpColorLight", 1f));

            put("ColMain", col(co, "_MainColor", 1f));
            put("ColBase", col(co, "_BaseColor", 1f));
            put("ColDay", col(co, "_DayColor", 1f));
            put("Bright", f(fl, "_ColorBrightness", 1), f(fl, "_AlphaBrightness", 1), f(fl, "_Alpha", 1), f(fl, "_VertexColorAToggle", 1));

            put("FresA", f(fl, "_FresnelAlphaToggle", 0), f(fl, "_FresnelAlphaRange", 0.25f), f(fl, "_FresnelAlphaEdgeFade", 0.5f), f(fl, "_FresnelAlphaInvert", 0));
            float[] fc = col(co, "_FresnelColor", 0f);
            put("FresCol", fc[0], fc[1], fc[2], f(fl, "_EnableFresnel", 0));
            put("FresColP", f(fl, "_FresnelColorRange", 0.25f), f(fl, "_FresnelColorEdgeFade", 0.5f), f(fl, "_FresnelColorInvert", 0), f(fl, "_FresnelColorBlendMode", 1));

            put("Diss", f(fl, "_DissolveTexToggle", 0), f(fl, "_DissolveVal", 0), f(fl, "_DissolveEdgeFade", 1), f(fl, "_DissolveEdgeColorWidth", 0));
            // Either spelling of the edge-colour key is accepted, and _DissolveEdgeColor is
            // preferred.
            float[] de = col(co, co.has("_DissolveEdgeColor") ? "_DissolveEdgeColor" : "_DissolveEdgeCol", 1f);
            put("DissEdge", de[0], de[1], de[2], f(fl, "_VertColADissolve", 0));

            put("MaskP", f(fl, "_MaskTexToggle", 0), f(fl, "_MaskTexGradientOffset", 0), f(fl, "_MaskTexGradientSoftness", 1), f(fl, "_MaskTexBlendMode", 0));
            put("NoiseP", f(fl, "_NoiseTexToggle", 0), f(fl, "_Noise_Offset", 0), f(fl, "_Noise_Brightness", 1), f(fl, "_NoiseTexToggleOnBaseTex", 0));
            // Mask noise intensity reads _NoiseIntensityOnMask, then _NoiseIntensityOnMaskTex,
            // then 0.
            put("NoiseOn", f(fl, "_NoiseIntensityOnBaseTex", 1), f(fl, "_NoiseIntensityOnDissolve", 0), f(fl, "_NoiseIntensityOnMask", f(fl, "_NoiseIntensityOnMaskTex", 0)), 0);
            // The second slot is stored as 0 because apply replaces it with the animation time on
            // every draw.
            put("Mode", additive ? 1f : 0f, 0f, f(fl, "_VertexColorRGBToggle", 1), 0f);
            // These two values sit at the material root, not under floats. A shorter array makes
            // vcs[2] throw, and parse turns that into a null result.
            float[] vcs = arr(m, "vertex_color_scale", new float[] { 1f, 1f, 1f });
            put("VScale", vcs[0], vcs[1], vcs[2], f(m, "vertex_alpha_scale", 1f));
            put("Present", d != null ? 1f : 0f, k != null ? 1f : 0f, n != null ? 1f : 0f, 0f);

            JsonObject sr = obj(m, "srgb");
            // Base defaults to 1 when its key is absent; dissolve, mask and noise default to 0.
            put("SRGB",
                sr.has("_BaseTex") ? (sr.get("_BaseTex").getAsBoolean() ? 1f : 0f) : 1f,
                sr.has("_DissolveTex") && sr.get("_DissolveTex").getAsBoolean() ? 1f : 0f,
                sr.has("_MaskTex") && sr.get("_MaskTex").getAsBoolean() ? 1f : 0f,
                sr.has("_NoiseTex") && sr.get("_NoiseTex").getAsBoolean() ? 1f : 0f);

            // Colour uniforms: convert RGB from gamma space to linear
            for (String c : new String[] { "ColDark", "ColLight", "ColMain", "ColBase", "ColDay", "FresCol", "DissEdge" }) {
                // Only indices 0 to 2 are converted, so alpha and the toggles stored in the fourth
                // slot of FresCol and DissEdge stay untouched. Example: 0.5 becomes about 0.218,
                // and negatives clamp to 0.
                float[] v = uniforms.get(c);
                for (int i = 0; i < 3; i++) v[i] = (float) Math.pow(Math.max(0f, v[i]), 2.2);
            }
        }

        /**
         * Writes three uniforms per texture slot: name plus "ST", "Move" and "Flags". Speeds and
         * flags come from float keys prefixed with the slot name.
         */
        private void slot(JsonObject tex, JsonObject fl, String slot, String name, float channel, float invert) {
            float sx = 1, sy = 1, ox = 0, oy = 0;
            // Without a slot object the transform stays at scale 1,1 and offset 0,0.
            if (tex.has(slot) && tex.get(slot).isJsonObject()) {
                JsonObject t = tex.getAsJsonObject(slot);
                // A scale or offset array with fewer than two elements throws here, which parse
                // catches.
                float[] s = arr(t, "scale", new float[] { 1, 1 });
                float[] o = arr(t, "offset", new float[] { 0, 0 });
                sx = s[0];
                sy = s[1];
                ox = o[0];
                oy = o[1];
            }
            put(name + "ST", sx, sy, ox, oy);
            put(name + "Move", f(fl, slot + "_Uspeed", 0), f(fl, slot + "_Vspeed", 0), channel, invert);
            // Both clamp flags share one component as bits: ClampU=1 with ClampV=1 gives 3, and
            // ClampV alone gives 2.
            put(name + "Flags", f(fl, slot + "_FlipU", 0), f(fl, slot + "_FlipV", 0), f(fl, slot + "_SwapUV", 0),
                    f(fl, slot + "_ClampU", 0) + 2f * f(fl, slot + "_ClampV", 0));
        }

        /**
         * Copies into a fresh four-slot array, padding with zeros and dropping extras; put("X",
         * 2f) stores {2,0,0,0}.
         */
        private void put(String name, float... v) {
            float[] a = new float[4];
            System.arraycopy(v, 0, a, 0, Math.min(4, v.length));
            uniforms.put(name, a);
        }

        /**
         * Returns null when the base texture does not resolve. It also returns null, after a
         * warning, when a malformed value throws, such as a non-numeric string read as a float.
         */
        public static @Nullable Material parse(JsonObject m, String root) {
            try {
                Material mat = new Material(m, root);
                return mat.base != null ? mat : null;
            } catch (RuntimeException e) {
                Wanderers.LOGGER.warn("HQ Kit: a Common_Ramp material could not be read ({}); its baked texture stays", e.toString());
                return null;
            }
        }
    }

    /**
     * Material does not override equals or hashCode, so keys match by identity. The weak keys let
     * an entry drop once its material is unreachable, which is why the uniform setup holds the
     * material only weakly.
     */
    private static final Map<Material, RenderType> TYPES = new WeakHashMap<>();

    /**
     * One type per material, with its name set only by additive. Both faces are drawn, the depth
     * test is less-or-equal, and only colour is written, so depth is left unchanged.
     */
    public static @Nullable RenderType type(Material m) {
        if (shader == null || !IrisCompat.isShaderPackInUse()) return null;
        return TYPES.computeIfAbsent(m, mat -> create(
                mat.additive ? "wanderers_fx_additive_ramp" : "wanderers_fx_ramp",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, false,
                CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                        .setTextureState(RenderStateShard.MultiTextureStateShard.builder()
                                .add(mat.base, false, false)
                                .add(mat.dissolve, false, false)
                                .add(mat.mask, false, false)
                                .add(mat.noise, false, false).build())
                        .setTexturingState(new RenderStateShard.TexturingStateShard("wanderers_ramp_uniforms",
                                weakly(mat, CommonRamp::apply), () -> {}))
                        .setTransparencyState(mat.additive ? ADDITIVE_TRANSPARENCY : TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false)));
    }

    /** Runs {@code use} on the key while it lives; holds it weakly so a cached type does not keep its key alive. */
    static <M> Runnable weakly(M key, Consumer<M> use) {
        // Once the key has been collected, the returned runnable does nothing.
        WeakReference<M> ref = new WeakReference<>(key);
        return () -> {
            M held = ref.get();
            if (held != null) use.accept(held);
        };
    }

    private static void apply(Material m) {
        // Reads the field once, so every uniform in this call goes to the same shader instance.
        ShaderInstance sh = shader;
        if (sh == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Seconds at 20 ticks per second: game time 200 with partial tick 0.5 gives 10.025; with
        // no level, time is 0.
        float time = mc.level == null ? 0f : (mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(false)) / 20f;
        // Every material uploads its full set before drawing, because the shader instance is
        // shared by all materials.
        for (Map.Entry<String, float[]> e : m.uniforms.entrySet()) {
            float[] v = e.getValue();
            if (e.getKey().equals("Mode")) {
                // The second component of Mode carries the animation time in seconds
                sh.safeGetUniform("Mode").set(v[0], time, v[2], v[3]);
            } else {
                sh.safeGetUniform(e.getKey()).set(v[0], v[1], v[2], v[3]);
            }
        }
    }

    private static JsonObject obj(JsonObject o, String k) {
        // Missing or non-object values yield an empty object, so later lookups fall back to their
        // defaults.
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    /**
     * A missing key, JSON null, array or object gives d. A non-numeric string throws
     * NumberFormatException, which parse catches.
     */
    private static float f(JsonObject fl, String k, float d) {
        JsonElement e = fl.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsFloat() : d;
    }

    /**
     * The array length follows the JSON, not the default, and the default array itself is returned
     * when the key is absent.
     */
    private static float[] arr(JsonObject o, String k, float[] d) {
        if (o.has(k) && o.get(k).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(k);
            float[] v = new float[a.size()];
            for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsFloat();
            return v;
        }
        return d;
    }

    /**
     * Missing components keep d for RGB and 1 for alpha; with d=1, [0.5] gives {0.5, 1, 1, 1}.
     */
    private static float[] col(JsonObject co, String k, float d) {
        float[] v = { d, d, d, 1f };
        if (co.has(k) && co.get(k).isJsonArray()) {
            JsonArray a = co.getAsJsonArray(k);
            for (int i = 0; i < Math.min(4, a.size()); i++) v[i] = a.get(i).getAsFloat();
        }
        return v;
    }

    /**
     * Resolves the slot's name to a PNG under the root and returns it only if the resource manager
     * currently has that resource; otherwise it returns null.
     */
    private static @Nullable ResourceLocation texture(JsonObject tex, String slot, String root) {
        if (!tex.has(slot) || !tex.get(slot).isJsonObject()) return null;
        JsonElement name = tex.getAsJsonObject(slot).get("name");
        if (name == null || !name.isJsonPrimitive() || name.getAsString().isEmpty()) return null;
        ResourceLocation rl = ReactionHq.rl(root, "tex/raw/" + safe(name.getAsString()) + ".png");
        return Minecraft.getInstance().getResourceManager().getResource(rl).isPresent() ? rl : null;
    }

    private static String safe(String name) {
        // Lowercases the name and replaces every character outside a-z, 0-9, underscore, dot and
        // hyphen: "Glow Ring#2" becomes "glow_ring_2".
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    private CommonRamp(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                       boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        // Passes all arguments straight to RenderType.
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }
}
