/*
 * Hosts the Flutter UI, wires native handlers into its engine and feeds lifecycle and intent
 * events to them. configureFlutterEngine creates BaseMethodHandler and DynamicLinksHandler on the
 * engine's messenger, and later callbacks reach them through their static instances. onResume
 * sends an awake signal and re-checks the dynamic link, and onNewIntent stores the intent's meta
 * map before reporting a push press. ActivityHolder is pointed at this activity from a coroutine
 * started in onCreate, flagged active between resume and pause, and cleared on destroy.
 */
package lordaren.com.gaijinpass

import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.qrcode.QrcodePlugin
import app.securestorage.PreferenceValidator
import securestorage.SecureStorageHelper
import securestorage.SecureStoragePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.nativewebview.NativeWebViewPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : FlutterActivity() {
    /**
     * The body runs on the main thread whatever thread calls this. It passes the response to
     * SecureStorageHelper.save, registers this activity in ActivityHolder and stores the launch
     * intent's meta.
     */
    private fun onHMSResponce(response: String?) {
        CoroutineScope(Dispatchers.Main).launch {
            SecureStorageHelper.save(this@MainActivity, response)
            ActivityHolder.getInstance().activity = this@MainActivity
            Log.d("FCM", "MainActivity created")
            storeIntentMeta(intent)
        }
    }

    private fun requestHMSToken(){
        // Started from onCreate without waiting, so the holder and meta are set only on a later
        // main-thread turn, after onCreate has returned.
        GlobalScope.launch {
            onHMSResponce(null)
        }
    }

    private fun storeIntentMeta(intent: Intent?) {
        // Intents without extras are skipped, leaving any earlier pushMeta in place.
        if (intent == null || intent.extras == null) {
            return
        }
        // When extras exist but hold no "meta" entry this yields null, which still replaces
        // pushMeta.
        val meta = intent.getSerializableExtra("meta") as HashMap<String, String>?
        Log.i("MainActivity", "set meta")
        BaseMethodHandler.pushMeta = meta
        Log.i("MainActivity", "meta = " + BaseMethodHandler.pushMeta)
    }

    /**
     * Null while no engine is attached to the activity.
     */
    val messenger: BinaryMessenger? get() {
        flutterEngine?.let {
            return it.dartExecutor.binaryMessenger
        }
        return null
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        flutterEngine.getPlugins().add(SecureStoragePlugin())
        BaseMethodHandler(messenger).initNotificationChannel(context)
        // The constructor records the handler as the static instance and reads the current
        // intent's link at once.
        DynamicLinksHandler(messenger, this)

        NativeWebViewPlugin.registerWith(flutterEngine)
        QrcodePlugin.registerViews(flutterEngine, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, which is where FlutterActivity configures the engine and its
        // plugins.
        PreferenceValidator(this).validatePreferences()
        super.onCreate(savedInstanceState)
        requestHMSToken()
    }

    override fun onDestroy() {
        // Cleared before super so that ActivityHolder stops pointing here once destruction begins.
        ActivityHolder.getInstance().activity = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        // Meta is stored before the press is reported so the handler can read the new value. The
        // intent is kept so that onResume reads its link.
        setIntent(intent)
        storeIntentMeta(intent)
        BaseMethodHandler.instance?.sendPushPressed()
        super.onNewIntent(intent)
    }

    override fun onPause() {
        ActivityHolder.getInstance().isActive = false
        Log.d("MainActivity", "activityPaused " + ActivityHolder.getInstance().activity)
        super.onPause()
    }

    override fun onResume() {
        ActivityHolder.getInstance().isActive = true
        Log.d("MainActivity", "activityResumed " + ActivityHolder.getInstance().activity)
        super.onResume()
        // Runs after super.onResume. On the first resume the link check returns at once, because
        // the constructor already read this same intent.
        BaseMethodHandler.instance?.sendAwake()
        DynamicLinksHandler.getInstance()?.subscribeToDynamicLinks()
    }
}
