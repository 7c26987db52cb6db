package securestorage

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Dart's secure storage: "write" (key, value), "read" (key) and "delete" (key).
 */
class SecureStoragePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        MethodChannel(binding.binaryMessenger, "plugins.it_nomads.com/flutter_secure_storage").setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            val key = call.argument<String>("key")!!
            when (call.method) {
                "write" -> {
                    SecureStorageHelper.write(context, key, call.argument<String>("value")!!)
                    result.success(null)
                }
                "read" -> result.success(SecureStorageHelper.read(context, key))
                "delete" -> {
                    SecureStorageHelper.delete(context, key)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error("Exception encountered", call.method, e.toString())
        }
    }
}
