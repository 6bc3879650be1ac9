// Stand-in for Mojang's DataFixerUpper DataResult, written from the mod's calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value or an error message. */
public final class DataResult<R> {
    /**
     * Holds no partial result and no Lifecycle, unlike DataFixerUpper's DataResult, so map and
     * flatMap simply pass an error on unchanged.
     */
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) { this.value = value; this.error = error; }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }

    public boolean isError() { return error != null; }
    public Optional<R> result() { return Optional.ofNullable(error == null ? value : null); }
    public Optional<String> errorMessage() { return error == null ? Optional.empty() : Optional.of(error.get()); }
    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error.get());
        return value;
    }
    @SuppressWarnings("unchecked")
    public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return error != null ? (DataResult<T>) this : success(f.apply(value)); }
    @SuppressWarnings("unchecked")
    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) { return error != null ? (DataResult<T>) this : f.apply(value); }
    @Override public String toString() { return error != null ? "DataResult.Error['" + error.get() + "']" : "DataResult.Success[" + value + "]"; }
}
