package com.lanvetix.wanderers.lib.geckolib.cache.object;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvetix.wanderers.lib.geckolib.GeckoLibConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

import org.jetbrains.annotations.Nullable;

/**
 * One named material on a Blockbench (Wanderers) model: which texture it draws and
 * how it draws.
 *
 * <p>A model that wants more than one look declares them in its {@code materials}
 * table and paints a different material onto each part. The model is authored once;
 * the parts marked with a material are drawn through that material's texture and
 * render type.
 */
public final class GeoMaterial {

	// ───────────────────────────────────────────────────────────────────────
	// Vocabulary
	// ───────────────────────────────────────────────────────────────────────

	/** The `.geo.json` block an author paints to choose a material. */
	public static final String KEY = "wanderers:materials";

	/** The `.geo.json` key giving a material's render type. */
	public static final String RENDER_KEY = "wanderers:render";

	/**
	 * How a material's texture is drawn. Five entries: an opaque look or a washed one,
	 * each with and without culling, plus an emissive one. Blend modes and depth tests
	 * are not exposed.
	 */
	public enum Render {
		/** Opaque and <em>unculled</em>: a clothed face reads from every angle. The default. */
		CUTOUT,
		/** Opaque and culled: enclosed-volume creatures (husks, pods) where backfaces are wrong. */
		CUTOUT_CULL,
		/** Washed and unculled: tails, sails, fins — translucent cloth. */
		TRANSLUCENT,
		/** Washed and culled: enclosed translucent volumes. */
		TRANSLUCENT_CULL,
		/** Emissive: vanilla's {@code eyes} render type. */
		EYES;

		/**
		 * Each case maps to one vanilla factory; the switch is exhaustive, so a new enum entry
		 * will not compile until it is given a render type here.
		 */
		public RenderType of(ResourceLocation texture) {
			return switch (this) {
				case CUTOUT -> RenderType.entityCutoutNoCull(texture);
				case CUTOUT_CULL -> RenderType.entityCutout(texture);
				case TRANSLUCENT -> RenderType.entityTranslucent(texture);
				case TRANSLUCENT_CULL -> RenderType.entityTranslucentCull(texture);
				case EYES -> RenderType.eyes(texture);
			};
		}

		/**
		 * Parse a render-type name, warning rather than throwing on an unknown value
		 * so one typo does not erase a creature: an unrecognized render type falls
		 * back to {@link #CUTOUT}, as does a missing or blank one.
		 */
		public static Render parse(@Nullable String raw, String materialName) {
			// A null or blank name is not a typo, so it returns the default without a warning.
			if (raw == null || raw.isBlank()) {
				return CUTOUT;
			}
			try {
				// Surrounding spaces and any letter case are accepted: " translucent_cull " parses
				// as TRANSLUCENT_CULL. Locale.ROOT keeps the upper-casing independent of the
				// player's locale.
				return Render.valueOf(raw.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				GeckoLibConstants.LOGGER.warn(
						"Material '{}' asks for render type '{}', which does not exist; drawing it as cutout.",
						materialName,
						raw
				);
				// The warning quotes the raw value as written, not the trimmed one.
				return CUTOUT;
			}
		}
	}

	// ───────────────────────────────────────────────────────────────────────
	// Fields
	// ───────────────────────────────────────────────────────────────────────

	private final String name;

	/** The texture, as the author wrote it; may be bare (see {@link #texture}). */
	private final String texture;

	private final Render render;

	private final boolean emissive;

	/** Resolved texture locations, one per draw-time main texture. */
	private final Map<ResourceLocation, ResourceLocation> resolved = new HashMap<>();

	public GeoMaterial(String name, String texture, Render render, boolean emissive) {
		this.name = name;
		this.texture = texture;
		this.render = render;
		this.emissive = emissive;
	}

	public String name() {
		return this.name;
	}

	public Render render() {
		return this.render;
	}

	public boolean emissive() {
		return this.emissive;
	}

	/**
	 * Resolve the material's texture to a {@link ResourceLocation} at draw time.
	 *
	 * <p>A fully-qualified {@code namespace:path} means exactly what it says. A bare
	 * name is read relative to a folder named after the model's main texture (without
	 * its {@code .png}): {@code materials/glow} with a main texture {@code
	 * textures/entity/father.png} resolves to {@code
	 * textures/entity/father/materials/glow.png}. A missing {@code .png} is appended.
	 */
	public ResourceLocation texture(ResourceLocation mainTexture) {
		// Memoized per draw-time main texture, since this runs on every render.
		return this.resolved.computeIfAbsent(mainTexture, main -> {
			// Any colon counts as a namespace, so a path containing one is never read as relative
			// to the main texture.
			if (this.texture.indexOf(':') >= 0) {
				return ResourceLocation.parse(this.texture);
			}
			String path = main.getPath();
			if (path.endsWith(".png")) {
				// Strips four characters, the length of ".png".
				path = path.substring(0, path.length() - 4);
			}
			String asset = this.texture.endsWith(".png") ? this.texture : this.texture + ".png";
			// The folder keeps the main texture's namespace, so a bare material never leaves the
			// model's own namespace.
			return ResourceLocation.fromNamespaceAndPath(main.getNamespace(), path + "/" + asset);
		});
	}

	// ───────────────────────────────────────────────────────────────────────
	// Parsing
	// ───────────────────────────────────────────────────────────────────────

	/**
	 * Read a model's whole material table.
	 *
	 * <p>The table is optional; an absent or empty one yields an empty list. Entries
	 * that are not objects are skipped with a warning.
	 */
	public static List<GeoMaterial> parseAll(@Nullable JsonObject materials) {
		// Returning the shared empty list means callers never receive null.
		if (materials == null || materials.isEmpty()) {
			return List.of();
		}

		List<GeoMaterial> out = new ArrayList<>(materials.size());
		for (Map.Entry<String, JsonElement> entry : materials.entrySet()) {
			String name = entry.getKey();
			if (!entry.getValue().isJsonObject()) {
				GeckoLibConstants.LOGGER.warn("Material '{}' is not an object; ignoring it.", name);
				continue;
			}

			JsonObject def = entry.getValue().getAsJsonObject();
			// A material without a texture key uses its own name: material "glow" with no texture
			// becomes the bare path "glow".
			String texture = GsonHelper.getAsString(def, "texture", name);
			Render render = Render.parse(GsonHelper.getAsString(def, "render", null), name);
			boolean emissive = GsonHelper.getAsBoolean(def, "emissive", false);

			out.add(new GeoMaterial(name, texture, render, emissive));
		}
		// The returned list is unmodifiable, and its order follows the JSON object's entry order,
		// which is the order material slots index into.
		return List.copyOf(out);
	}

	/**
	 * Whether a material name means "draw the render texture": null, blank,
	 * {@code *}, or {@code default}.
	 */
	public static boolean isDefaultName(@Nullable String material) {
		// The comparison is exact: "Default" or " * " with spaces is not a default name, although
		// blank strings are.
		return material == null || material.isBlank() || "*".equals(material) || "default".equals(material);
	}
}
