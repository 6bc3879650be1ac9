// Stand-in for Mojang's DataFixerUpper JsonOps, written from the mod's calls.
package com.mojang.serialization;

import com.google.gson.*;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** DynamicOps over Gson's JsonElement. */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();
    private JsonOps() {}

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }
    @Override public JsonElement createNumeric(Number n) { return new JsonPrimitive(n); }
    @Override public JsonElement createBoolean(boolean b) { return new JsonPrimitive(b); }
    @Override public JsonElement createString(String s) { return new JsonPrimitive(s); }
    @Override public JsonElement createList(List<JsonElement> values) { JsonArray a = new JsonArray(); values.forEach(a::add); return a; }
    @Override public JsonElement createMap(Map<String, JsonElement> values) { JsonObject o = new JsonObject(); values.forEach(o::add); return o; }

    @Override public DataResult<Number> getNumberValue(JsonElement e) {
        if (e instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
        if (e instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        return DataResult.error(() -> "Not a number: " + e);
    }
    @Override public DataResult<Boolean> getBooleanValue(JsonElement e) {
        if (e instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        if (e instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber().intValue() != 0);
        return DataResult.error(() -> "Not a boolean: " + e);
    }
    @Override public DataResult<String> getStringValue(JsonElement e) {
        // Only a JSON string is accepted in this stub; DataFixerUpper's JsonOps also reads a JSON
        // number as its text.
        if (e instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + e);
    }
    @Override public DataResult<List<JsonElement>> getList(JsonElement e) {
        if (e instanceof JsonArray a) { List<JsonElement> l = new ArrayList<>(); a.forEach(l::add); return DataResult.success(l); }
        return DataResult.error(() -> "Not a json array: " + e);
    }
    @Override public DataResult<Map<String, JsonElement>> getMapValues(JsonElement e) {
        if (e instanceof JsonObject o) { Map<String, JsonElement> m = new LinkedHashMap<>(); o.entrySet().forEach(en -> m.put(en.getKey(), en.getValue())); return DataResult.success(m); }
        return DataResult.error(() -> "Not a JSON object: " + e);
    }
    @Override public String toString() { return "JSON"; }
}
