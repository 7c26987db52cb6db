package lordaren.com.gaijinpass

import android.content.Intent
import android.os.Looper
import java.time.Duration
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import keystore.AndroidKeyStoreStandIn
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Base of the app's tests: the device keystore stand-in is installed and the process-wide state
 * starts empty, as in a new process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() {
        AndroidKeyStoreStandIn.install()
        ActivityHolder.getInstance().activity = null
        ActivityHolder.getInstance().isActive = false
        BaseMethodHandler.pushMeta = null
        FirebaseMessaging.setTokenError(null)
        FirebaseDynamicLinks.setLinkError(null)
    }

    /** Launches MainActivity as Android does and waits until it has registered itself. */
    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idleUntil { ActivityHolder.getInstance().activity === controller.get() }
        return controller
    }

    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    fun dart(activity: MainActivity): DartExecutor = activity.flutterEngine!!.dartExecutor

    /** What the app sent to Dart on a channel: method to arguments, in order. */
    fun sent(dart: DartExecutor, channel: String) =
        dart.sentToDart.filter { it[0] == channel }.map { it[1] as String to it[2] }

    /** Dart's call on a channel; returns the reply. */
    fun call(dart: DartExecutor, channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { dart.invokeFromDart(channel, method, arguments, it) }

    class Reply : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
        var replied = false

        override fun success(result: Any?) {
            value = result
            replied = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            error = errorCode
            replied = true
        }

        override fun notImplemented() {
            notImplemented = true
            replied = true
        }
    }
}
