/*
 * Creates the news-detail platform view for each Flutter request, passing on the shared engine,
 * the view id and the creation arguments. The creation arguments are decoded with the standard
 * codec and cast to a string-keyed map.
 */
package io.flutter.nativewebview

import android.content.Context

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeWebViewFactory internal constructor(private val engine: FlutterEngine) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, id: Int, args: Any?): PlatformView {
        return NativeWebView(context!!, engine, id, args as Map<String, Any?>?)
    }

}
