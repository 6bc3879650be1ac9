// Stand-in for Mojang's DataFixerUpper RecordCodecBuilder, written from the mod's calls.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record codec (its getter and map codec); group(...).apply(...) joins fields into the record's codec. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    public RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) { this.getter = getter; this.codec = codec; }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) { return builder.apply(new Instance<>()).codec; }
    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) { return mapCodec(builder).codec(); }

    /**
     * Groups of only one or two fields exist here, while DataFixerUpper's Instance.group takes up
     * to sixteen fields.
     */
    public static final class Instance<O> {
        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) { return new P1<>(f1); }
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) { return new P2<>(f1, f2); }
    }

    public record P1<O, F1>(RecordCodecBuilder<O, F1> f1) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function<F1, O> ctor) {
            return new RecordCodecBuilder<>(o -> o, new MapCodec<>() {
                @Override public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> in) { return f1.codec.decode(ops, in).map(ctor); }
                @Override public <T> DataResult<Void> encode(O v, DynamicOps<T> ops, Map<String, T> out) { return f1.codec.encode(f1.getter.apply(v), ops, out); }
            });
        }
    }

    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        public RecordCodecBuilder<O, O> apply(Instance<O> i, BiFunction<F1, F2, O> ctor) {
            return new RecordCodecBuilder<>(o -> o, new MapCodec<>() {
                @Override public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> in) {
                    return f1.codec.decode(ops, in).flatMap(a -> f2.codec.decode(ops, in).map(b -> ctor.apply(a, b)));
                }
                @Override public <T> DataResult<Void> encode(O v, DynamicOps<T> ops, Map<String, T> out) {
                    return f1.codec.encode(f1.getter.apply(v), ops, out).flatMap(x -> f2.codec.encode(f2.getter.apply(v), ops, out));
                }
            });
        }
    }
}
