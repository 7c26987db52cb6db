/*
 * Embeds a continuously decoding barcode scanner as a Flutter platform view and connects it to
 * Dart over a method channel that belongs to this view alone. Construction wires everything: it
 * installs the call handler, creates the BarcodeView and starts it, then registers
 * application-wide activity callbacks so the camera pauses and resumes with the host activity.
 * Each decoded text goes to Dart as "onCaptured", and Dart drives the view through "resume",
 * "pause" and "setTorchMode". dispose undoes these steps: it pauses the view, drops it, clears the
 * handler and unregisters the callbacks.
 */
package app.qrcode

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import lordaren.com.gaijinpass.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

internal class QRCaptureView(
    private val activity: MainActivity,
    engine: FlutterEngine,
    viewId: Int
) : PlatformView, MethodChannel.MethodCallHandler {
    /**
     * The viewId is part of the channel name, so each view gets its own channel; viewId 3 gives
     * "plugins/qr_capture/method_3".
     */
    val channel: MethodChannel = MethodChannel(
        engine.dartExecutor,
        "plugins/qr_capture/method_$viewId"
    )

    var barcodeView: BarcodeView? = null
        private set

    /**
     * Assigned in init through also, and dispose needs it to unregister the same callback object.
     */
    private lateinit var lifecycleCallbacks: Application.ActivityLifecycleCallbacks

    private fun pauseScanner() {
        barcodeView?.pause()
    }

    private fun resumeScanner() {
        barcodeView?.resume()
    }

    init {
        channel.setMethodCallHandler(this)

        barcodeView = BarcodeView(activity).also { view ->
            view.decodeContinuous(object : BarcodeCallback {
                override fun barcodeResult(result: BarcodeResult) {
                    // decodeContinuous keeps decoding after a hit, so Dart may receive
                    // "onCaptured" many times for one code.
                    channel.invokeMethod("onCaptured", result.text)
                }

                override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {}
            })

            // Starts decoding right away, without waiting for an activity resume or a "resume"
            // call from Dart.
            view.resume()
        }

        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(current: Activity) {
                // The callbacks fire for every activity in the application, so only events from
                // the host activity act on the scanner.
                if (current == activity) {
                    barcodeView?.pause()
                }
            }

            override fun onActivityResumed(current: Activity) {
                if (current == activity) {
                    barcodeView?.resume()
                }
            }

            override fun onActivityCreated(current: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(current: Activity) {}
            override fun onActivityStopped(current: Activity) {}
            override fun onActivitySaveInstanceState(current: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(current: Activity) {}
        }.also { lifecycleCallbacks = it })
    }

    override fun dispose() {
        barcodeView?.pause()
        barcodeView = null
        channel.setMethodCallHandler(null)
        activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    override fun getView(): View {
        return barcodeView!!
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "resume") resumeScanner()
        else if (call.method == "pause") pauseScanner()
        else if (call.method == "setTorchMode") {
            // The argument is cast straight to Boolean, so Dart must send true or false.
            val torchOn = call.arguments as Boolean
            barcodeView?.setTorch(torchOn)
        } else {
            // Unknown methods return here, so each call gets exactly one reply; all three known
            // methods fall through to success(null).
            result.notImplemented()
            return
        }
        result.success(null)
    }
}
