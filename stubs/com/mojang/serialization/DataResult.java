// Stand-in for DataFixerUpper's DataResult (host, not rebuilt): a value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Error<R> error;

    private DataResult(R value, Error<R> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, new Error<>(message, Optional.empty()));
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(null, new Error<>(message, Optional.ofNullable(partial)));
    }

    public boolean isSuccess() { return error == null; }

    public boolean isError() { return error != null; }

    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return Optional.ofNullable(error);
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (error != null) throw exception.apply(error.message());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (error == null) return success(f.apply(value));
        return new DataResult<>(null, new Error<>(error.messageSupplier, error.partialValue().map(f)));
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        if (error == null) return f.apply(value);
        // Drops any partial value, so later steps never see it. DataFixerUpper instead applies the
        // function to a present partial value and joins both errors.
        return new DataResult<>(null, new Error<>(error.messageSupplier, Optional.empty()));
    }

    public DataResult<R> mapError(java.util.function.UnaryOperator<String> f) {
        if (error == null) return this;
        // The new message is built here at once, whereas DataFixerUpper defers the call into the
        // supplier.
        String m = f.apply(error.message());
        return new DataResult<>(null, new Error<>(() -> m, error.partialValue()));
    }

    public DataResult<R> ifSuccess(Consumer<? super R> action) {
        if (error == null) action.accept(value);
        return this;
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> action) {
        if (error != null) action.accept(error);
        return this;
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value + "]" : error.toString();
    }

    /** The error side: a lazily built message and maybe a partial value. */
    public static final class Error<R> {
        private final Supplier<String> messageSupplier;
        private final Optional<R> partial;

        Error(Supplier<String> messageSupplier, Optional<R> partial) {
            this.messageSupplier = messageSupplier;
            this.partial = partial;
        }

        public String message() { return messageSupplier.get(); }

        public Optional<R> partialValue() { return partial; }

        @Override
        public String toString() { return "DataResult.Error['" + message() + "']"; }
    }
}
