package lordaren.com.gaijinpass

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.io.IOException

class DartCallsTest : AppTest() {
    private val base = "gaijinpass.flutter.io/baseHandler"
    private val links = "com.lordaren.paijinpass/dynamicLinks"

    @Test
    fun baseHandlerAnswersDart() {
        val dart = dart(launch().get())
        val frames = listOf(
            mapOf("class" to "Home", "method" to "build", "library" to "home.dart", "line" to 12),
            mapOf("class" to "App", "method" to "run", "library" to "main.dart", "line" to 3)
        )
        call(dart, base, "report_crash", mapOf("message" to "boom", "trace" to frames))
        val crash = ShadowLog.getLogsForTag("FirebaseCrashlytics").single().throwable
        assertEquals("boom", crash.message)
        assertEquals(
            listOf("Home.build(home.dart:12)", "App.run(main.dart:3)"),
            crash.stackTrace.map { it.toString() }
        )

        val event = call(dart, base, "sendFirebaseEvent", mapOf("event" to "opened", "params" to mapOf("screen" to "home")))
        assertEquals(true, event.value)
        assertEquals("opened Bundle[{screen=home}]", ShadowLog.getLogsForTag("FirebaseAnalytics").single().msg)

        assertEquals(FirebaseMessaging.getInstance().token.result, call(dart, base, "getFirebaseToken").value)
        assertEquals(true, call(dart, base, "isSecurityChannelEnabled").value)
    }

    @Test
    fun baseHandlerErrorPaths() {
        val dart = dart(launch().get())
        call(dart, base, "report_crash", mapOf("message" to "boom"))
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").isEmpty())

        FirebaseMessaging.setTokenError(IOException("offline"))
        assertEquals("ERROR", call(dart, base, "getFirebaseToken").error)

        app.getSystemService(NotificationManager::class.java).deleteNotificationChannel("security")
        assertEquals(false, call(dart, base, "isSecurityChannelEnabled").value)

        assertEquals("NO_METHOD", call(dart, base, "nothing").error)
    }

    private fun linkLaunch(link: String) =
        sent(dart(launch(Intent(app, MainActivity::class.java).setData(Uri.parse(link))).get()), links)

    @Test
    fun dynamicLinkStartsBindingOncePerIntent() {
        val controller = launch(Intent(app, MainActivity::class.java).setData(Uri.parse("https://example.org/bind?code=ABC&expiredTime=1700000000")))
        controller.pause().resume()
        val dart = dart(controller.get())
        assertEquals(listOf("startBinding" to mapOf("code" to "ABC", "expiredTime" to "1700000000")), sent(dart, links))

        controller.pause().newIntent(Intent(app, MainActivity::class.java).setData(Uri.parse("https://example.org/bind?code=XYZ"))).resume()
        assertEquals("startBinding" to mapOf("code" to "XYZ"), sent(dart, links).drop(1).single())
    }

    @Test
    fun dynamicLinkWithoutParametersOrFailing() {
        assertEquals("startBinding" to emptyMap<String, String>(), linkLaunch("https://example.org/bind").first())

        FirebaseDynamicLinks.setLinkError(IllegalStateException("gone"))
        val error = mapOf("code" to "IllegalStateException", "message" to "gone", "details" to null)
        assertEquals("handleError" to error, linkLaunch("https://example.org/bind?code=ABC").first())
    }
}
