package dalvelin

import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context that carries a failure [cause] and delegates all
 * context operations to the wrapped [context].
 */
internal class FailedContext(
        @JvmField val cause: Throwable,
        private val context: CoroutineContext
) : CoroutineContext {
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
            context.fold(initial, operation)

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
            context[key]

    /**
     * Returns the wrapped context combined with the argument, so the result no longer carries
     * cause.
     */
    override fun plus(context: CoroutineContext): CoroutineContext =
            this.context.plus(context)

    /**
     * Likewise returns a context without cause.
     */
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
            context.minusKey(key)
}
