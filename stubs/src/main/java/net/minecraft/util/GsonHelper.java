// Stand-in for Minecraft's GsonHelper, written from the mod's calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/** Typed reads from a JsonObject: required ones throw JsonSyntaxException, the others fall back to a default. */
public final class GsonHelper {
    private GsonHelper() {}

    private static JsonElement need(JsonObject o, String key, String what) {
        JsonElement e = o.get(key);
        if (e == null) throw new JsonSyntaxException("Missing " + key + ", expected to find " + what);
        return e;
    }
    /**
     * The message prints the element itself; Minecraft's GsonHelper names the element's type there
     * instead.
     */
    private static JsonSyntaxException wrong(String key, String what, JsonElement e) {
        return new JsonSyntaxException("Expected " + key + " to be " + what + ", was " + e);
    }
    /**
     * A key holding JSON null counts as missing here, so the getters with a default return the
     * default; Minecraft's GsonHelper checks only has(key) and then throws, because null is not
     * the expected type.
     */
    private static boolean has(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull(); }

    private static String convertToString(JsonElement e, String key) {
        if (e.isJsonPrimitive()) return e.getAsString();
        throw wrong(key, "a string", e);
    }
    public static String getAsString(JsonObject o, String key) { return convertToString(need(o, key, "a string"), key); }
    public static String getAsString(JsonObject o, String key, String def) { return has(o, key) ? convertToString(o.get(key), key) : def; }

    private static double num(JsonElement e, String key) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
        throw wrong(key, "a number", e);
    }
    public static int getAsInt(JsonObject o, String key) { return (int) num(need(o, key, "an int"), key); }
    public static int getAsInt(JsonObject o, String key, int def) { return has(o, key) ? (int) num(o.get(key), key) : def; }
    public static float getAsFloat(JsonObject o, String key) { return (float) num(need(o, key, "a float"), key); }
    public static float getAsFloat(JsonObject o, String key, float def) { return has(o, key) ? (float) num(o.get(key), key) : def; }
    public static double getAsDouble(JsonObject o, String key) { return num(need(o, key, "a double"), key); }
    public static double getAsDouble(JsonObject o, String key, double def) { return has(o, key) ? num(o.get(key), key) : def; }

    private static boolean bool(JsonElement e, String key) {
        if (e.isJsonPrimitive()) return e.getAsBoolean();
        throw wrong(key, "a boolean", e);
    }
    public static boolean getAsBoolean(JsonObject o, String key) { return bool(need(o, key, "a boolean"), key); }
    public static boolean getAsBoolean(JsonObject o, String key, boolean def) { return has(o, key) ? bool(o.get(key), key) : def; }

    public static JsonObject getAsJsonObject(JsonObject o, String key) {
        JsonElement e = need(o, key, "a JsonObject");
        if (e.isJsonObject()) return e.getAsJsonObject();
        throw wrong(key, "a JsonObject", e);
    }
    public static JsonObject getAsJsonObject(JsonObject o, String key, JsonObject def) { return has(o, key) ? getAsJsonObject(o, key) : def; }
    public static JsonArray getAsJsonArray(JsonObject o, String key) {
        JsonElement e = need(o, key, "a JsonArray");
        if (e.isJsonArray()) return e.getAsJsonArray();
        throw wrong(key, "a JsonArray", e);
    }
    public static JsonArray getAsJsonArray(JsonObject o, String key, JsonArray def) { return has(o, key) ? getAsJsonArray(o, key) : def; }
}
