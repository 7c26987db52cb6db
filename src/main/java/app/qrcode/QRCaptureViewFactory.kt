/*
 * Builds a new QRCaptureView for each platform view Flutter creates, passing the engine and
 * activity it holds plus the viewId. The context and creation args are not used.
 */
package app.qrcode

import android.content.Context
import lordaren.com.gaijinpass.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class QRCaptureViewFactory(private val engine: FlutterEngine, private val activity: MainActivity) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        return QRCaptureView(
            activity,
            engine,
            viewId
        )
    }
}
