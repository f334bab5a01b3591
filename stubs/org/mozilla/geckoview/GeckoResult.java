/*
 * Stand-in for GeckoView (not served here; the browser engine is not rebuilt): a working
 * single-value result. Callbacks run on the looper of the thread that made the result, posted as
 * the engine's are, or at once on a thread without a looper.
 */
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

public class GeckoResult<T> {
    private final Handler handler =
            Looper.myLooper() == null ? null : new Handler(Looper.myLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private boolean cancelled;
    private T value;
    private Throwable error;

    public GeckoResult() {
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static GeckoResult<AllowOrDeny> allow() {
        return fromValue(AllowOrDeny.ALLOW);
    }

    public static GeckoResult<AllowOrDeny> deny() {
        return fromValue(AllowOrDeny.DENY);
    }

    public synchronized void complete(T completed) {
        finish(completed, null);
    }

    public synchronized void completeExceptionally(Throwable failure) {
        finish(null, failure);
    }

    public void accept(Consumer<T> valueConsumer) {
        accept(valueConsumer, null);
    }

    public synchronized void accept(Consumer<T> valueConsumer, Consumer<Throwable> errorConsumer) {
        waiting.add(() -> {
            if (error == null) {
                if (valueConsumer != null) valueConsumer.accept(value);
            } else if (errorConsumer != null) {
                errorConsumer.accept(error);
            }
        });
        if (done) dispatch();
    }

    /** Ends a pending result with a CancellationException; the answer tells whether it was. */
    public synchronized GeckoResult<Boolean> cancel() {
        boolean pending = !done;
        if (pending) finish(null, new CancellationException());
        cancelled = pending;
        return fromValue(pending);
    }

    private void finish(T completed, Throwable failure) {
        // A late answer to a cancelled result is dropped; any other second answer is a fault.
        if (cancelled) return;
        if (done) throw new IllegalStateException("Result already complete");
        done = true;
        value = completed;
        error = failure;
        dispatch();
    }

    private void dispatch() {
        List<Runnable> steps = new ArrayList<>(waiting);
        waiting.clear();
        for (Runnable step : steps) {
            if (handler == null) step.run();
            else handler.post(step);
        }
    }
}
