package dalvelin

import kotlin.coroutines.Continuation

/**
 * A slot of [AbstractSharedFlow]; both calls run under the flow's lock.
 */
public abstract class AbstractSharedFlowSlot<F> {
    /** Takes the slot for [flow]; false when it is already taken. */
    public abstract fun allocateLocked(flow: F): Boolean

    /** Frees the slot and returns the continuations to resume. */
    public abstract fun freeLocked(flow: F): Array<Continuation<Unit>?>
}
