/*
 * Turns an error report sent from Dart as a method call into a Java Exception carrying the Dart
 * message and stack frames, then records it with Crashlytics. A failure while building or
 * recording is printed, not rethrown, so the caller never sees an exception.
 */
package app.securestorage

import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.flutter.plugin.common.MethodCall

class CrashReporter {
    fun recordException(call: MethodCall) {
        try {
            val exception = buildException(call)
            FirebaseCrashlytics.getInstance().recordException(exception)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun buildException(call: MethodCall): Exception {
        val message = call.argument<String>("message")

        // Throws when "trace" is absent; the catch in recordException absorbs it.
        val trace: List<Map<String, Any?>> =
            call.argument<List<Map<String, Any?>>>("trace")!!

        val exc = Exception(message)
        // Turns each map in "trace" into one frame, keeping the order Dart sent.
        val elements: Array<StackTraceElement> = trace.map { el: Map<String, Any?> ->
            toStackTraceElement(el)
        }.toTypedArray()

        // Replaces the Kotlin stack captured at construction, so Crashlytics shows the Dart
        // frames.
        exc.stackTrace = elements

        return exc
    }

    private fun asStringOrEmpty(value: Any?): String {
        return (value as? String) ?: ""
    }

    /**
     * A class or method that is missing or not a String becomes an empty string, "library" fills
     * the file-name slot, and "line" must be an Int.
     */
    private fun toStackTraceElement(e: Map<String, Any?>): StackTraceElement {
        return StackTraceElement(
            asStringOrEmpty(e["class"]),
            asStringOrEmpty(e["method"]),
            e["library"] as String?,
            e["line"] as Int
        )
    }
}
