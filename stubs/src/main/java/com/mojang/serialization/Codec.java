// Stand-in for Mojang's DataFixerUpper Codec, written from the mod's calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Encodes a value to a data format through DynamicOps, and decodes it back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /**
     * Always gives ops.empty() as the remainder, also for codecs made by MapCodec.codec(), where
     * DataFixerUpper's map-based codecs give back the input instead.
     */
    default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return parse(ops, input).map(a -> Pair.of(a, ops.empty())); }

    Codec<Boolean> BOOL = prim((ops, v) -> ops.createBoolean(v), (ops, t) -> ops.getBooleanValue(t));
    Codec<Integer> INT = prim((ops, v) -> ops.createNumeric(v), (ops, t) -> ops.getNumberValue(t).map(Number::intValue));
    Codec<Long> LONG = prim((ops, v) -> ops.createNumeric(v), (ops, t) -> ops.getNumberValue(t).map(Number::longValue));
    Codec<Float> FLOAT = prim((ops, v) -> ops.createNumeric(v), (ops, t) -> ops.getNumberValue(t).map(Number::floatValue));
    Codec<Double> DOUBLE = prim((ops, v) -> ops.createNumeric(v), (ops, t) -> ops.getNumberValue(t).map(Number::doubleValue));
    Codec<String> STRING = prim((ops, v) -> ops.createString(v), (ops, t) -> ops.getStringValue(t));

    /** Builds a codec from format-agnostic functions (the ops are seen untyped). */
    @SuppressWarnings("unchecked")
    private static <A> Codec<A> prim(BiFunction<DynamicOps<Object>, A, Object> enc, BiFunction<DynamicOps<Object>, Object, DataResult<A>> dec) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) { return DataResult.success((T) enc.apply((DynamicOps<Object>) ops, value)); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return dec.apply((DynamicOps<Object>) ops, input); }
        };
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) { return self.encodeStart(ops, from.apply(value)); }
            @SuppressWarnings("unchecked")
            @Override public <T> DataResult<S> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a)); }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }
}
