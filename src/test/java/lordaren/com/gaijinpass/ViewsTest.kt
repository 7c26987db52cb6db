/*
 * Creates both platform view types through the stub controller, where the id passed to createView
 * also ends each view's channel names. NewsDetailsView is checked for its header, HTML body, tag
 * clicks, loadUrl and the links it sends on its event stream. The QR view gets a Robolectric
 * camera, generated NV21 frames, and pause, resume and torch calls from its activity and from
 * Dart. Disposing a view must remove its channel.
 */
package lordaren.com.gaijinpass

import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraManager
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

class ViewsTest : AppTest() {
    /**
     * The html placeholder must be replaced before loading, prefix picks the label drawable, and
     * the platforms, then the tags, become the tag row's four children.
     */
    private val news = mapOf(
        "html" to "<div style=\"top:[[[ headerHeight ]]]px\">Body</div>", "title" to "Update", "date" to "1 May",
        "prefix" to "wt", "tags" to listOf("a", "b"), "platforms" to listOf("ps", "xbox")
    )

    private fun iconOf(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

    @Test
    fun newsDetailsViewShowsHeaderAndBody() {
        val activity = launch().get()
        val root = activity.flutterEngine!!.platformViewsController.createView("NewsDetailsView", 1, news).view as ScrollView
        val date = root.findViewById<TextView>(R.id.news_date_tv)
        assertEquals(View.VISIBLE, date.visibility)
        assertEquals("1 May", date.text.toString())
        assertEquals("Update", root.findViewById<TextView>(R.id.news_title_tv).text.toString())
        assertEquals(R.drawable.news_label_wt, iconOf(root.findViewById(R.id.news_project_img)))
        val row = root.findViewById<FlexboxLayout>(R.id.news_tags_container)
        assertEquals(
            listOf(R.drawable.news_platform_ps, R.drawable.news_platform_xbox),
            (0..1).map { iconOf(row.getChildAt(it).findViewById(R.id.platform_icon)) }
        )
        val tags = (2..3).map { row.getChildAt(it).findViewById<TextView>(R.id.tag_tv) }
        assertEquals(listOf("a", "b"), tags.map { it.text.toString() })
        val body = root.findViewById<LinearLayout>(R.id.news_body)
        val webView = body.getChildAt(body.childCount - 1) as WebView
        // The placeholder reaches the web view as 0.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("top:0px"))

        tags[1].performClick()
        // The click sent one message, carrying the tag's text, and nothing else went to Dart on
        // this view's channel.
        assertEquals(listOf("tagButtonTapped" to "b"), sent(dart(activity), "gaijinpass.flutter.io/news_details_1"))
    }

    @Test
    fun newsDetailsChannelsLinksAndMissingDate() {
        val activity = launch().get()
        val dart = dart(activity)
        // With no date key the date view is hidden.
        val platformView = activity.flutterEngine!!.platformViewsController.createView("NewsDetailsView", 2, news - "date")
        val root = platformView.view
        assertEquals(View.GONE, root.findViewById<TextView>(R.id.news_date_tv).visibility)
        val body = root.findViewById<LinearLayout>(R.id.news_body)
        val webView = body.getChildAt(body.childCount - 1) as WebView

        val loaded = call(dart, "gaijinpass.flutter.io/news_details_2", "loadUrl", "https://example.org/page")
        // loadUrl replies success with no value and loads the page; reload is not implemented.
        assertTrue(loaded.error == null && !loaded.notImplemented && loaded.value == null)
        assertEquals("https://example.org/page", shadowOf(webView).lastLoadedUrl)
        assertTrue(call(dart, "gaijinpass.flutter.io/news_details_2", "reload").notImplemented)

        val opened = mutableListOf<Any?>()
        dart.listen("gaijinpass.flutter.io/news_details_stream_openPageModally_2", null, object : EventChannel.EventSink {
            override fun success(event: Any?) { opened.add(event) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        val client = shadowOf(webView).webViewClient
        // Every navigation is taken over, so the page stays put; a link goes out on the stream,
        // and text that is not a link does not.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/x"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "not a link"))
        assertEquals(listOf("https://example.org/x"), opened)
        assertEquals("https://example.org/page", shadowOf(webView).lastLoadedUrl)

        // Dispose removes the handler, so the call comes back not implemented.
        platformView.dispose()
        assertTrue(call(dart, "gaijinpass.flutter.io/news_details_2", "loadUrl", "https://example.org/page").notImplemented)
    }

    /**
     * The CameraManager sits in a private field of CameraInstance, so reflection reads it.
     */
    private fun camera(view: BarcodeView): CameraManager =
        CameraInstance::class.java.getDeclaredField("cameraManager").apply { isAccessible = true }
            .get(view.cameraInstance) as CameraManager

    /** An NV21 frame of the camera's natural preview size with a QR code of text at its centre. */
    private fun frame(manager: CameraManager, text: String): ByteArray {
        // NV21 is a width-by-height luma plane followed by half as many interleaved chroma bytes:
        // 640 x 480 takes 460800 bytes, 307200 of them luma.
        val size = manager.naturalPreviewSize
        // Byte -1 is 255, full luma, and -128 is 128, neutral chroma, so the frame starts white.
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        // The code takes a third of the shorter side, 160 on a 640 x 480 frame, centred by the
        // offsets below; its dark modules get luma 0.
        val side = minOf(size.width, size.height) / 3
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        val left = (size.width - side) / 2
        val top = (size.height - side) / 2
        for (y in 0 until side) for (x in 0 until side) {
            if (code[x, y]) frame[(top + y) * size.width + left + x] = 0
        }
        return frame
    }

    @Test
    fun qrScannerSendsEachScannedCode() {
        // A back camera is registered before launch so the scanner has one to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val activity = launch().get()
        val view = activity.flutterEngine!!.platformViewsController.createView("plugins/qr_capture_view", 7, null).view as BarcodeView
        activity.setContentView(view)
        idleUntil { view.width > 0 }
        val texture = (0 until view.childCount).map { view.getChildAt(it) }.single { it is TextureView } as TextureView
        // Robolectric's TextureView has no surface, so the test attaches one and calls the
        // listener itself to start the preview.
        texture.setSurfaceTexture(SurfaceTexture(0))
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(texture.surfaceTexture!!, view.width, view.height)
        idleUntil { view.isPreviewActive }

        val manager = camera(view)
        for (text in listOf("first code", "second code")) {
            val frame = frame(manager, text)
            idleUntil {
                // Feeds the frame again, with a pause, on each try until onCaptured with this text
                // reaches Dart; each of the two codes must be sent.
                shadowOf(manager.camera).invokePreviewCallback(frame)
                Thread.sleep(200)
                ("onCaptured" to text) in sent(dart(activity), "plugins/qr_capture/method_7")
            }
        }
    }

    @Test
    fun qrScannerFollowsDartAndItsActivity() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val controller = launch()
        val dart = dart(controller.get())
        val platformView = controller.get().flutterEngine!!.platformViewsController.createView("plugins/qr_capture_view", 8, null)
        val view = platformView.view as BarcodeView
        assertNotNull(view.cameraInstance)

        // Only the view's own activity pausing releases the camera, and resuming reopens it.
        controller.pause()
        assertNull(view.cameraInstance)
        controller.resume()
        assertNotNull(view.cameraInstance)
        Robolectric.buildActivity(Activity::class.java).setup().pause()
        assertNotNull(view.cameraInstance)

        // Dart can pause and resume it too; zoom is not implemented.
        assertTrue(call(dart, "plugins/qr_capture/method_8", "pause").replied)
        assertNull(view.cameraInstance)
        assertTrue(call(dart, "plugins/qr_capture/method_8", "resume").replied)
        assertTrue(call(dart, "plugins/qr_capture/method_8", "zoom").notImplemented)
        // Opening and flash changes land later, so each state is awaited.
        idleUntil { camera(view).isOpen }
        assertTrue(call(dart, "plugins/qr_capture/method_8", "setTorchMode", true).replied)
        idleUntil { camera(view).camera.parameters.flashMode == Camera.Parameters.FLASH_MODE_ON }
        call(dart, "plugins/qr_capture/method_8", "setTorchMode", false)
        idleUntil { camera(view).camera.parameters.flashMode == Camera.Parameters.FLASH_MODE_OFF }

        // Dispose releases the camera, drops the BarcodeView and removes the channel.
        platformView.dispose()
        assertNull(view.cameraInstance)
        assertNull((platformView as app.qrcode.QRCaptureView).barcodeView)
        assertTrue(call(dart, "plugins/qr_capture/method_8", "pause").notImplemented)
    }
}
