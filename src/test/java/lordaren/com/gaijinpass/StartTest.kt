/*
 * Launches MainActivity with a meta extra and checks what start-up registers on the engine:
 * exactly two method channels, two platform view types and two notification channels. It also
 * checks that the extra reaches BaseMethodHandler.pushMeta and that ActivityHolder follows pause
 * and resume, with onAwake the only message sent to Dart on the base channel.
 */
package lordaren.com.gaijinpass

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startSetsUpEngineAndHolder() {
        val meta = hashMapOf("screen_tag" to "NEWS", "news_id" to "7")
        val controller = launch(Intent(app, MainActivity::class.java).putExtra("meta", meta))
        val activity = controller.get()
        val engine = activity.flutterEngine!!

        // channels() lists every handler the stub executor holds, so an exact set means no other
        // method channel was registered.
        assertEquals(
            setOf("gaijinpass.flutter.io/baseHandler", "plugins.it_nomads.com/flutter_secure_storage"),
            engine.dartExecutor.channels()
        )
        assertEquals(setOf("NewsDetailsView", "plugins/qr_capture_view"), engine.platformViewsController.viewTypes())
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf("news", "security"), channels.toSet())
        assertEquals(meta, BaseMethodHandler.pushMeta)

        controller.pause()
        assertFalse(ActivityHolder.getInstance().isActive)
        controller.resume()
        assertTrue(ActivityHolder.getInstance().isActive)
        assertEquals(listOf("onAwake"), sent(dart(activity), "gaijinpass.flutter.io/baseHandler").map { it.first })
    }
}
