// Stand-in for Mojang's DataFixerUpper DynamicOps, written from the mod's calls.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** Reads and builds values of one data format (JSON, NBT). Maps have string keys in the stand-in. */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number n);
    T createBoolean(boolean b);
    T createString(String s);
    T createList(List<T> values);
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);
    DataResult<Boolean> getBooleanValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<List<T>> getList(T input);
    DataResult<Map<String, T>> getMapValues(T input);
}
