package coroutine;

import continuations.Continuation;

import functions.Function1;
import functions.Function2;

import org.jetbrains.annotations.NotNull;

/**
 * Static entry points that only forward to CoroutineIntrinsics or CoroutineBase and add no logic.
 */
public final class CoroutineFacade extends CoroutineBase {

    @NotNull
    public static Continuation createCoroutine(@NotNull Function1 $this$createCoroutine, @NotNull Continuation completion) {
        return CoroutineIntrinsics.createCoroutine($this$createCoroutine, completion);
    }

    @NotNull
    public static Continuation createCoroutineWithReceiver(@NotNull Function2 $this$createCoroutineWithReceiver, Object receiver, @NotNull Continuation completion) {
        return CoroutineIntrinsics.createCoroutineWithReceiver($this$createCoroutineWithReceiver, receiver, completion);
    }

    @NotNull
    public static Continuation intercepted(@NotNull Continuation $this$intercepted) {
        return CoroutineIntrinsics.intercepted($this$intercepted);
    }

    /**
     * Gives the same object as CoroutineBase.getSuspended().
     */
    @NotNull
    public static Object getSuspended() {
        return CoroutineBase.getSuspended();
    }
}
