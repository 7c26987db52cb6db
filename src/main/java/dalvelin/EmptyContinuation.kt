package dalvelin

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// Continuation that ignores every result it is resumed with
private object EmptyContinuation : Continuation<Any?> {
    override val context: CoroutineContext get() = EmptyCoroutineContext
    /**
     * Failures are discarded too, so an exception resumed here is never rethrown or reported.
     */
    override fun resumeWith(result: Result<Any?>) {}
}
