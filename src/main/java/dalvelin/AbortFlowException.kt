package dalvelin

import coroutines.DebugMode
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

// Signals that the flow was aborted because its owner needs no more elements
internal class AbortFlowException(
    @Transient
    @JvmField
    val owner: FlowCollector<*>
) : CancellationException("Flow was aborted, no more elements needed") {

    // The stack trace is only filled in debug mode
    override fun fillInStackTrace(): Throwable {
        // Thrown for control flow, so outside debug mode the costly stack capture is skipped and
        // the trace left empty.
        if (DebugMode.isEnabled()) return super.fillInStackTrace()
        stackTrace = emptyArray()
        return this
    }
}
