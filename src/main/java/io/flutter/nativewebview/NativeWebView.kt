/*
 * Builds a native news-detail screen for Flutter: a scroll view whose header shows a title, an
 * optional date, a project icon, platform icons and tappable tags, with a WebView below it that
 * renders the supplied HTML. The constructor builds and fills the whole view from the creation
 * map, then opens a method channel and an event channel whose names end in the view id. Dart can
 * call loadUrl on the method channel. Tag taps go back to Dart as tagButtonTapped calls, and links
 * clicked in the WebView go out as URLs on the event stream once Dart listens. dispose destroys
 * the WebView and detaches both handlers.
 */
package io.flutter.nativewebview

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.flexbox.FlexboxLayout

import lordaren.com.gaijinpass.R

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.util.HashMap
import java.util.regex.Pattern

internal class NativeWebView(context: Context, engine: FlutterEngine, id: Int, map: Map<String, Any?>?) : PlatformView, MethodChannel.MethodCallHandler {
    private val view: View
    private var channel: MethodChannel
    private var modalEvent: EventChannel
    /**
     * Assigned inside makeMainView during construction, so onMethodCall and dispose can rely on it
     * being set.
     */
    private lateinit var webView: WebView
    /**
     * Stays null until Dart listens on the event channel; link URLs clicked before then are
     * dropped.
     */
    private var openPageModally: EventChannel.EventSink? = null
    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
     * when the lookup returns id 0.
     */
    private fun calculatePaddingTop(context: Context): Int {
        var result = 0
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * The map must be non-null; tags and platforms are lists of strings, and a missing date or
     * list simply skips that part.
     */
    private fun initHeader(view: ScrollView, map: Map<String, Any?>?) {
        val title = map!![PARAMS_TITLE] as String?
        val date = map[PARAMS_DATE] as String?
        val prefix = map[PARAMS_PREFIX] as String?
        val tags = map[PARAMS_TAGS] as List<String>?
        val platformList = map[PARAMS_PLATFORM] as List<String>?
        if (date != null) {
            // The date view is made visible only when a date is given; otherwise it keeps the
            // visibility set in the layout.
            val dateTextView = view.findViewById<TextView>(R.id.news_date_tv)
            dateTextView.visibility = View.VISIBLE
            dateTextView.text = date
        }
        val titleTextView = view.findViewById<TextView>(R.id.news_title_tv)
        titleTextView.text = title
        val projectIcon = view.findViewById<ImageView>(R.id.news_project_img)
        // prefix must be one of the five keys in projects; any other value, including null, makes
        // the !! throw.
        projectIcon.setImageResource(projects[prefix]!!)
        val tagsContainer = view.findViewById<FlexboxLayout>(R.id.news_tags_container)
        // Platform icons are added before tags, so they come first in the flexbox, each group in
        // list order; each platform must be a key of availablePlatforms or the !! throws.
        if (platformList != null) {
            for (platform in platformList) {
                val tagView = LayoutInflater.from(view.context).inflate(R.layout.news_platform, null) as FrameLayout
                val iconImage = tagView.findViewById<ImageView>(R.id.platform_icon)
                tagsContainer.addView(tagView)
                iconImage.setImageResource(availablePlatforms[platform]!!)
            }
        }
        if (tags != null) {
            for (tag in tags) {
                tagsContainer.addView(makeTagView(view, tag))
            }
        }
    }

    private fun makeMainView(context: Context, map: Map<String, Any?>?): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.news, null) as ScrollView
        val container = view.findViewById<LinearLayout>(R.id.news_body)
        webView = WebView(context)
        webView.webViewClient = CustomWebViewClient()
        webView.settings.javaScriptEnabled = true
        // Mixed-content mode is only set from Lollipop on, where the setting exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webView.isScrollContainer = false
        webView.setBackgroundColor(context.resources.getColor(R.color.news_view_background))
        // Top padding equals the status bar height, so the header starts below the status bar.
        view.setPadding(0, calculatePaddingTop(context), 0, 0)
        // Every "[[[ headerHeight ]]]" placeholder in the HTML becomes "0", e.g. "margin-top:[[[
        // headerHeight ]]]px" turns into "margin-top:0px"; html must be present as a String or the
        // cast throws.
        val data = Regex("\\[\\[\\[ headerHeight ]]]").replace(map!![PARAMS_HTML] as String, "0")
        webView.loadDataWithBaseURL(null, data,
                "text/html",
                "utf-8",
                null)
        container.addView(webView)
        initHeader(view, map)
        return view
    }

    private fun makeTagView(view: ScrollView, rawTag: String): View {
        // init view
        val inflater = LayoutInflater.from(view.context)
        val tagView = inflater.inflate(R.layout.news_tag_btn, null) as FrameLayout

        // init view
        val tagLabelTextView = tagView.findViewById<TextView>(R.id.tag_tv)
        tagLabelTextView.text = rawTag

        // set on click
        tagLabelTextView.setOnClickListener { channel.invokeMethod(CHANNEL_METHOD_TAG_TAPPED, rawTag) }
        return tagView
    }

    private inner class CustomWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val urlPattern = Pattern.compile("^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")
            val matcher = urlPattern.matcher(url)
            if (matcher.matches()) {
                openPageModally?.success(url)
            }
            // Returning true for every URL stops the WebView from navigating by itself; matched
            // URLs are only forwarded to Dart.
            return true
        }
    }

    override fun getView(): View {
        return view
    }

    override fun dispose() {
        webView.destroy()
        channel.setMethodCallHandler(null)
        modalEvent.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "loadUrl") {
            // Any argument is turned into its string form and loaded as the URL; Dart gets a null
            // success right after loading starts.
            val url = call.arguments.toString()
            webView.loadUrl(url)
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    companion object {
        private val projects = object : HashMap<String, Int>() {
            init {
                put("cr", R.drawable.news_label_cr)
                put("el", R.drawable.news_label_el)
                put("sc", R.drawable.news_label_sc)
                put("wt", R.drawable.news_label_wt)
                put("xo", R.drawable.news_label_xo)
            }
        }

        private val availablePlatforms: Map<String, Int> = mapOf(
            "ps" to R.drawable.news_platform_ps,
            "xbox" to R.drawable.news_platform_xbox
        )
        private const val PARAMS_TITLE = "title"
        private const val PARAMS_DATE = "date"
        private const val PARAMS_HTML = "html"
        private const val PARAMS_PREFIX = "prefix"
        private const val PARAMS_TAGS = "tags"
        private const val PARAMS_PLATFORM = "platforms"
        private const val CHANNEL_METHOD_TAG_TAPPED = "tagButtonTapped"
    }

    /**
     * The view is built first, which sets webView; only then are the channels created and their
     * handlers attached.
     */
    init {
        view = makeMainView(context, map)
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, "gaijinpass.flutter.io/news_details_$id")
        modalEvent = EventChannel(engine.dartExecutor.binaryMessenger, "gaijinpass.flutter.io/news_details_stream_openPageModally_$id")
        modalEvent.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                openPageModally = eventSink
            }

            override fun onCancel(arguments: Any?) {}
        })
        channel.setMethodCallHandler(this)
    }
}
