/*
 * Keeps one shared instance that holds the current MainActivity, if any, and an activity flag.
 */
package lordaren.com.gaijinpass

class ActivityHolder {
    var activity: MainActivity? = null
    var isActive = false

    companion object {
        private val instance = ActivityHolder()

        fun getInstance(): ActivityHolder {
            return instance
        }
    }
}
