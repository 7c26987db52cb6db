package coroutines

/**
 * Debug mode is on while the system property "coroutines.debug" is "on".
 */
object DebugMode {
    fun isEnabled(): Boolean = System.getProperty("coroutines.debug") == "on"
}
