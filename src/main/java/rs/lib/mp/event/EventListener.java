/*
 * A single-method listener. create adapts a Kotlin function into an EventListener, discarding its
 * Unit result.
 */
package rs.lib.mp.event;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface EventListener<T> {
    void onEvent(T value);

    static <T> EventListener<T> create(Function1<? super T, Unit> f) {
        return f::invoke;
    }
}
