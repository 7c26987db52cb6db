/*
 * Registers the scanner factory under "plugins/qr_capture_view" in the engine's platform view
 * registry. Dart can create that view type only after this call has run.
 */
package app.qrcode

import lordaren.com.gaijinpass.MainActivity
import io.flutter.embedding.engine.FlutterEngine

class QrcodePlugin {
    companion object {
        fun registerViews(
            flutterEngine: FlutterEngine,
            activity: MainActivity
        ) {
            flutterEngine
                .platformViewsController
                .registry
                .registerViewFactory("plugins/qr_capture_view", QRCaptureViewFactory(flutterEngine, activity))
        }
    }
}
