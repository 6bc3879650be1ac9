package com.lanvetix.wanderers.client.cinema;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvetix.wanderers.Wanderers;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * A camera path: keys in time (ticks) with a lens position and a point it looks at. Keys are in
 * the subject's frame (origin under her feet, +x right, +y up, +z forward along her yaw) unless
 * the path is a world path. Loaded from {@code assets/<ns>/cinema/<path>.json} or built in code.
 */
@OnlyIn(Dist.CLIENT)
public final class CameraPath {

    /** How a segment eases into the key that ends it. */
    public enum Ease { LINEAR, SMOOTH }

    /**
     * One key. fov <= 0 keeps the game's FOV; a cut key jumps to its pose instead of gliding in.
     */
    public record Key(float t, Vec3 pos, Vec3 look, float fov, float roll, Ease ease, boolean cut) {}

    /** Named points on the subject that a path may look at instead of its keys' look points. */
    public static final Map<String, BiFunction<Entity, Float, Vec3>> TRACK_POINTS = new HashMap<>();

    private static final Map<ResourceLocation, CameraPath> CACHE = new HashMap<>();

    private final ResourceLocation id;
    private final float tension;
    private final List<Key> keys;
    private final List<Key> focus;
    @Nullable private final String track;
    private final boolean world;
    private final boolean cutOut;

    /**
     * @param tension how round the glide between keys is: 0 straight, 1 a Catmull-Rom curve
     * @param focus   look points keyed apart from the lens, or empty to use each key's look
     * @param track   a {@link #TRACK_POINTS} name the lens looks at, or null
     * @param world   keys are world positions rather than the subject's frame
     * @param cutOut  the path lets go at its last frame instead of blending back to the player
     */
    public CameraPath(ResourceLocation id, float tension, List<Key> keys, List<Key> focus,
                      @Nullable String track, boolean world, boolean cutOut) {
        this.id = id;
        this.tension = tension;
        this.keys = List.copyOf(keys);
        this.focus = List.copyOf(focus);
        this.track = track;
        this.world = world;
        this.cutOut = cutOut;
    }

    public ResourceLocation id() { return id; }
    public List<Key> keys() { return keys; }
    public boolean cutOut() { return cutOut; }

    /** The time of the last key, in ticks. */
    public float duration() {
        return keys.isEmpty() ? 0f : keys.get(keys.size() - 1).t();
    }

    boolean world() { return world; }
    @Nullable String track() { return track; }

    /** The lens position at {@code t}, in the path's frame. */
    Vec3 pos(float t) {
        return sample(keys, t, true);
    }

    /** The look point at {@code t}, in the path's frame. */
    Vec3 look(float t) {
        return focus.isEmpty() ? sample(keys, t, false) : sample(focus, t, true);
    }

    /** The key in force at {@code t}: the one the current segment glides to. */
    Key keyAt(float t) {
        for (Key k : keys) if (k.t() >= t) return k;
        return keys.get(keys.size() - 1);
    }

    private Vec3 sample(List<Key> ks, float t, boolean lens) {
        if (ks.size() == 1 || t <= ks.get(0).t()) return point(ks.get(0), lens);
        int last = ks.size() - 1;
        if (t >= ks.get(last).t()) return point(ks.get(last), lens);
        int i = 0;
        while (ks.get(i + 1).t() < t) i++;
        Key a = ks.get(i), b = ks.get(i + 1);
        // A cut holds the previous pose and jumps when its time comes.
        if (b.cut()) return point(a, lens);
        float f = (t - a.t()) / Math.max(1e-4f, b.t() - a.t());
        if (b.ease() == Ease.SMOOTH) f = f * f * (3 - 2 * f);
        Vec3 p0 = point(i > 0 ? ks.get(i - 1) : a, lens), p1 = point(a, lens);
        Vec3 p2 = point(b, lens), p3 = point(i + 2 <= last ? ks.get(i + 2) : b, lens);
        // Cardinal spline: the tangents are the neighbours' chords scaled by the tension.
        Vec3 m1 = p2.subtract(p0).scale(0.5 * tension), m2 = p3.subtract(p1).scale(0.5 * tension);
        double f2 = f * f, f3 = f2 * f;
        return p1.scale(2 * f3 - 3 * f2 + 1).add(m1.scale(f3 - 2 * f2 + f))
                .add(p2.scale(-2 * f3 + 3 * f2)).add(m2.scale(f3 - f2));
    }

    private static Vec3 point(Key k, boolean lens) {
        return lens ? k.pos() : k.look();
    }

    /** A loaded path, read once and kept until resources reload; null when there is none. */
    @Nullable
    public static CameraPath find(ResourceLocation id) {
        if (CACHE.containsKey(id)) return CACHE.get(id);
        return load(id);
    }

    /** Reads the path's file again; a missing or broken file gives null. */
    @Nullable
    public static CameraPath load(ResourceLocation id) {
        CameraPath path = null;
        try {
            var res = Minecraft.getInstance().getResourceManager().getResource(
                    ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "cinema/" + id.getPath() + ".json"));
            if (res.isPresent()) {
                try (var in = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
                    path = parse(id, JsonParser.parseReader(in).getAsJsonObject());
                }
            }
        } catch (Exception e) {
            Wanderers.LOGGER.error("Camera path {} failed to load", id, e);
        }
        CACHE.put(id, path);
        return path;
    }

    private static CameraPath parse(ResourceLocation id, JsonObject o) {
        List<Key> keys = keys(o.getAsJsonArray("keys"));
        if (keys.isEmpty()) throw new IllegalArgumentException("no keys");
        return new CameraPath(id,
                o.has("tension") ? o.get("tension").getAsFloat() : 1f,
                keys,
                o.has("focus") ? keys(o.getAsJsonArray("focus")) : List.of(),
                o.has("track") ? o.get("track").getAsString() : null,
                o.has("world") && o.get("world").getAsBoolean(),
                o.has("cut_out") && o.get("cut_out").getAsBoolean());
    }

    private static List<Key> keys(JsonArray a) {
        List<Key> out = new ArrayList<>();
        if (a == null) return out;
        for (var e : a) {
            JsonObject k = e.getAsJsonObject();
            Vec3 pos = vec(k.getAsJsonArray("pos"));
            out.add(new Key(k.get("t").getAsFloat(), pos,
                    k.has("look") ? vec(k.getAsJsonArray("look")) : pos,
                    k.has("fov") ? k.get("fov").getAsFloat() : -1f,
                    k.has("roll") ? k.get("roll").getAsFloat() : 0f,
                    k.has("ease") ? Ease.valueOf(k.get("ease").getAsString().toUpperCase(Locale.ROOT)) : Ease.SMOOTH,
                    k.has("cut") && k.get("cut").getAsBoolean()));
        }
        // Keys are played in time order, whatever order the file lists them in.
        out.sort((x, y) -> Float.compare(x.t(), y.t()));
        return out;
    }

    private static Vec3 vec(JsonArray a) {
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }
}
