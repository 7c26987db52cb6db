package lordaren.com.gaijinpass

import android.app.NotificationManager
import org.junit.Test

/**
 * The app's start under Robolectric (README): MainActivity through create, start and resume,
 * then what the app set up.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        val activity = launch().get()
        val engine = activity.flutterEngine!!
        println("channels with a handler: " + engine.dartExecutor.channels().sorted())
        println("view types registered: " + engine.platformViewsController.viewTypes().sorted())
        println("notification channels: " + app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.sorted())
        println("ActivityHolder holds: " + ActivityHolder.getInstance().activity)
    }
}
