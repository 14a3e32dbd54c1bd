/*
 * Exposes the Kotlin standard library's coroutine creation, interception and suspension-marker
 * helpers as plain static Java methods. Each method passes its arguments through unchanged.
 */
package coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationKt;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

/**
 * Static entry points that only forward to the Kotlin library's ContinuationKt and IntrinsicsKt and add no logic.
 */
public final class CoroutineFacade {

    /**
     * The returned continuation has not started; resuming it runs the lambda, and completion
     * receives the result.
     */
    @NotNull
    public static Continuation createCoroutine(@NotNull Function1 $this$createCoroutine, @NotNull Continuation completion) {
        return ContinuationKt.createCoroutine($this$createCoroutine, completion);
    }

    /**
     * The receiver is bound as the suspend lambda's receiver, ahead of the continuation.
     */
    @NotNull
    public static Continuation createCoroutineWithReceiver(@NotNull Function2 $this$createCoroutineWithReceiver, Object receiver, @NotNull Continuation completion) {
        return ContinuationKt.createCoroutine($this$createCoroutineWithReceiver, receiver, completion);
    }

    @NotNull
    public static Continuation intercepted(@NotNull Continuation $this$intercepted) {
        return IntrinsicsKt.intercepted($this$intercepted);
    }

    /**
     * Gives the same object as IntrinsicsKt.getCOROUTINE_SUSPENDED().
     */
    @NotNull
    public static Object getSuspended() {
        // A suspend call that returns this exact object, compared by identity, has suspended
        // instead of finishing.
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }
}
