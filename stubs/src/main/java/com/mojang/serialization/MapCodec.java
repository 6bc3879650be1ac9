// Stand-in for Mojang's DataFixerUpper MapCodec, written from the mod's calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/** Encodes a value as entries of a map (object fields); codec() turns it into a whole-object codec. */
public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);
    /**
     * Writes into a plain map and gives a DataResult<Void>, whereas DataFixerUpper's
     * MapCodec.encode adds to a RecordBuilder and returns that builder.
     */
    public abstract <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> out);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                Map<String, T> out = new LinkedHashMap<>();
                DataResult<Void> r = self.encode(value, ops, out);
                return r.isError() ? DataResult.error(() -> r.errorMessage().orElse("")) : DataResult.success(ops.createMap(out));
            }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return ops.getMapValues(input).flatMap(m -> self.decode(ops, m)); }
        };
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) { return self.decode(ops, input).map(to); }
            @Override public <T> DataResult<Void> encode(S value, DynamicOps<T> ops, Map<String, T> out) { return self.encode(from.apply(value), ops, out); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(getter, this); }

    /** A codec of no fields that always gives the value. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(value.get()); }
            @Override public <T> DataResult<Void> encode(A v, DynamicOps<T> ops, Map<String, T> out) { return DataResult.success(null); }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T t = input.get(name);
                if (t == null) return DataResult.error(() -> "No key " + name + " in MapLike" + input.keySet());
                DataResult<A> r = codec.parse(ops, t);
                return r.isError() ? DataResult.error(() -> name + ": " + r.errorMessage().orElse("")) : r;
            }
            @Override public <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return codec.encodeStart(ops, value).map(t -> { out.put(name, t); return null; });
            }
        };
    }
}
