package coroutines

import kotlinx.coroutines.DEBUG_PROPERTY_NAME
import kotlinx.coroutines.DEBUG_PROPERTY_VALUE_ON

/**
 * Debug mode is on while kotlinx.coroutines' debug system property is "on".
 */
object DebugMode {
    fun isEnabled(): Boolean = System.getProperty(DEBUG_PROPERTY_NAME) == DEBUG_PROPERTY_VALUE_ON
}
