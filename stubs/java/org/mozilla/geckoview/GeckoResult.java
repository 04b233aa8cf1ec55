// Stand-in for GeckoView's GeckoResult, which can't be had here: every result it makes is complete
// when made, so each listener runs at once on the caller's thread.
package org.mozilla.geckoview;

public class GeckoResult<T> {
    private final T value;
    private final Throwable exception;

    private GeckoResult(T value, Throwable exception) {
        this.value = value;
        this.exception = exception;
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        return new GeckoResult<>(value, null);
    }

    public static <U> GeckoResult<U> fromException(Throwable exception) {
        return new GeckoResult<>(null, exception);
    }

    public interface Consumer<T> {
        void accept(T t);
    }

    public interface OnValueListener<T, U> {
        GeckoResult<U> onValue(T value) throws Throwable;
    }

    public interface OnExceptionListener<V> {
        GeckoResult<V> onException(Throwable exception) throws Throwable;
    }

    public void accept(Consumer<T> valueConsumer, Consumer<Throwable> exceptionConsumer) {
        if (exception == null) {
            valueConsumer.accept(value);
        } else {
            exceptionConsumer.accept(exception);
        }
    }

    public <U> GeckoResult<U> then(OnValueListener<T, U> listener) {
        if (exception != null) {
            return fromException(exception);
        }
        try {
            GeckoResult<U> result = listener.onValue(value);
            return result == null ? fromValue(null) : result;
        } catch (Throwable t) {
            return fromException(t);
        }
    }

    @SuppressWarnings("unchecked")
    public <V> GeckoResult<V> exceptionally(OnExceptionListener<V> listener) {
        if (exception == null) {
            return (GeckoResult<V>) this;
        }
        try {
            GeckoResult<V> result = listener.onException(exception);
            return result == null ? fromValue(null) : result;
        } catch (Throwable t) {
            return fromException(t);
        }
    }
}
