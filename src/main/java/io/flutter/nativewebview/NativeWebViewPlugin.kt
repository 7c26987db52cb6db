/*
 * Registers the news-detail view factory with the engine under the view type "NewsDetailsView".
 */
package io.flutter.nativewebview

import io.flutter.embedding.engine.FlutterEngine

object NativeWebViewPlugin {
    fun registerWith(engine: FlutterEngine) {
        engine.platformViewsController.registry.registerViewFactory("NewsDetailsView", NativeWebViewFactory(engine))
    }
}
